package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose nested objects and arrays come back as JsonObject and JsonArray.
 */
public class JsonObject extends JSONObject {

    public JsonObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public Object get(String name) throws JSONException {
        Object value = super.get(name);
        if (value instanceof JSONObject && !(value instanceof JsonObject)) {
            value = new JsonObject(value.toString());
            put(name, value);
        }
        else if (value instanceof JSONArray && !(value instanceof JsonArray)) {
            value = new JsonArray(value.toString());
            put(name, value);
        }
        return value;
    }

    public JsonObject getJsonObject(String name) throws JSONException {
        return (JsonObject) get(name);
    }
}

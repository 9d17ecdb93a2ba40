package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON array whose objects come back as JsonObject.
 */
public class JsonArray extends JSONArray {

    public JsonArray(String json) throws JSONException {
        super(json);
    }

    @Override
    public Object get(int index) throws JSONException {
        Object value = super.get(index);
        if (value instanceof JSONObject && !(value instanceof JsonObject)) {
            value = new JsonObject(value.toString());
            put(index, value);
        }
        return value;
    }

    public JsonObject getJsonObject(int index) throws JSONException {
        return (JsonObject) get(index);
    }
}

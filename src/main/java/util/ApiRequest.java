/*
 * Sends a POST through one shared Volley queue and routes its outcome to three callbacks. The
 * queue is built lazily from the application context on the first send, so it holds no activity.
 * Each request uses the caller's params map both as the form body and as the requestData of every
 * callback, and requestCode is always 0. The status listener runs from parseNetworkResponse before
 * the success listener is delivered. The bearer header is read from ApiSession when Volley asks
 * for headers, not when send is called.
 */
package util;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import model.ApiSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts form parameters with Volley, with the session's token to the API; answers come back on
 * the main thread.
 */
public class ApiRequest {

    public interface SuccessListener {
        void onSuccess(String response, int requestCode, Object requestData);
    }

    public interface ErrorListener {
        void onError(VolleyError error, int requestCode, Object requestData);
    }

    public interface ResponseCodeListener {
        void onResponseCode(NetworkResponse networkResponse, int requestCode, Object requestData);
    }

    private static RequestQueue queue;

    public static void send(Context context, final String url, final HashMap<String, String> params,
                            final SuccessListener successListener, final ErrorListener errorListener,
                            final ResponseCodeListener responseCodeListener) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(new StringRequest(Request.Method.POST, url,
                response -> successListener.onSuccess(response, 0, params),
                error -> errorListener.onError(error, 0, params)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token goes only to URLs that begin with the API base URL; String.valueOf
                // turns a null apiUrl into the text "null" rather than throwing.
                if (ApiSession.instance.accessToken != null && url.startsWith(String.valueOf(ApiSession.instance.apiUrl))) {
                    headers.put("Authorization", "Bearer " + ApiSession.instance.accessToken);
                }
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread before the default string parse, so a listener
                // that touches views must hand work to the main thread itself.
                responseCodeListener.onResponseCode(response, 0, params);
                return super.parseNetworkResponse(response);
            }
        });
    }
}

/*
 * Sends the current session's host name to the licence portal address taken from the string
 * resources. The caller's listeners receive the answer.
 */
package app.login;

import android.content.Context;

import fournet.agileuc3.R;

import model.ApiSession;

import util.ApiRequest;

import java.util.HashMap;

/**
 * Asks the licence portal for the host config of the session's host name.
 */
public class GetMlpTask {

    public static void start(Context context, ApiRequest.SuccessListener successListener,
                             ApiRequest.ErrorListener errorListener, ApiRequest.ResponseCodeListener responseCodeListener) {
        HashMap<String, String> params = new HashMap<>();
        // This is read from ApiSession.instance at call time, so hostName must be set before start
        // is called.
        params.put("host", ApiSession.instance.hostName);
        ApiRequest.send(context, context.getString(R.string.mlp_url), params, successListener, errorListener, responseCodeListener);
    }
}

/*
 * Reports a voicemail action to the API through one shared instance. Both public calls build the
 * same request, and forward adds the target number. Results are only logged, so no local voicemail
 * list is changed here.
 */
package api;

import android.content.Context;

import logging.AppLogger;

import model.ApiSession;
import model.Voicemail;

import util.ApiRequest;

import java.util.HashMap;

/**
 * Tells the API what is done with a voicemail: saved ("update"), deleted or forwarded.
 */
public class VoicemailService {

    private static final VoicemailService instance = new VoicemailService();

    public static VoicemailService getInstance() {
        return instance;
    }

    public void updateStatus(Context context, Voicemail voicemail, String action, String folder) {
        send(context, voicemail, action, folder, null);
    }

    public void forward(Context context, Voicemail voicemail, String number, String folder) {
        send(context, voicemail, "forward", folder, number);
    }

    /**
     * Each request carries object voicemail, the action, the voicemail's id and its folder.
     * forward_to is added only when a target is given; for example, forward(ctx, vm, "200",
     * "vmail/new") sends action forward with forward_to 200.
     */
    private void send(Context context, Voicemail voicemail, String action, String folder, String forwardTo) {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "voicemail");
        params.put("action", action);
        params.put("id", voicemail.id);
        params.put("folder", folder);
        if (forwardTo != null) {
            params.put("forward_to", forwardTo);
        }
        ApiRequest.send(context, ApiSession.getBaseUrl(), params,
                (response, requestCode, requestData) -> AppLogger.debug("VoicemailService", action + ": " + response),
                (error, requestCode, requestData) -> AppLogger.warn("VoicemailService", action + " failed: " + error),
                (networkResponse, requestCode, requestData) -> { });
    }
}

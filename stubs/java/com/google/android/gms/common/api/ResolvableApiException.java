// Stand-in for Google Play services' ResolvableApiException: the resolution is an activity that
// the given intent starts for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    private final Intent resolution;

    public ResolvableApiException(int statusCode, Intent resolution) {
        super(statusCode);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Starts a plain intent, where Play services start the IntentSender of a PendingIntent.
        activity.startActivityForResult(resolution, requestCode);
    }
}

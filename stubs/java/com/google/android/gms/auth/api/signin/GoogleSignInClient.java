// Stand-in for Google sign-in's client (a sign-in service, not served here): the sign-in intent
// is answered by the account chooser of the device, and a silent sign-in gives back the account
// that signed in last.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
    }

    /**
     * Gives back the same account without refreshing its id token, whereas Google sign-in may
     * fetch a fresh token.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.lastAccount == null) {
            return new Task<>(null, new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return new Task<>(GoogleSignIn.lastAccount, null);
    }
}

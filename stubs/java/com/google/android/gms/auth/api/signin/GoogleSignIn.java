// Stand-in for Google sign-in (a sign-in service, not served here): it signs in the account that
// the sign-in result carries (its id token under EXTRA_ID_TOKEN) and fails without one.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static final String EXTRA_ID_TOKEN = "idToken";

    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = (data == null) ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return new Task<>(null, new ApiException(CommonStatusCodes.CANCELED));
        }
        lastAccount = new GoogleSignInAccount(idToken);
        return new Task<>(lastAccount, null);
    }

    /**
     * Ignores the context and keeps the account only in memory for this process; Google sign-in
     * stores it on the device.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }
}

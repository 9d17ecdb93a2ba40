// Stand-in for the Credentials (Smart Lock) API's client (a sign-in service, not served here):
// it keeps saved credentials in a private preference file on the device, gives back the one that
// was saved last, and asks for sign-in when nothing was saved.
package com.google.android.gms.auth.api.credentials;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class CredentialsClient {

    private final SharedPreferences store;

    CredentialsClient(Context context) {
        store = context.getSharedPreferences("smart_lock_credentials", Context.MODE_PRIVATE);
    }

    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        String id = store.getString("id", null);
        if (id == null || !request.passwordLoginSupported) {
            return new Task<>(null, new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return new Task<>(new CredentialRequestResponse(new Credential(id, store.getString("password", null))), null);
    }

    /**
     * Always succeeds and overwrites the single saved credential, whereas the Credentials API's
     * save may need the user to confirm first.
     */
    public Task<Void> save(Credential credential) {
        store.edit().putString("id", credential.getId()).putString("password", credential.getPassword()).apply();
        return new Task<>(null, null);
    }
}

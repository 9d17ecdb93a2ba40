// Stand-in for MSAL (a sign-in service, not rebuilt here). It reads the client id from the config
// resource and signs in the account that is signed in on the device (deviceAccountToken, the
// access token that Microsoft's sign-in page would hand back); with no account it reports an error.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    public static String deviceAccountToken;

    private String account;

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            ISingleAccountApplicationCreatedListener listener) {
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            // Checks only that client_id is present and not empty, where MSAL validates the whole
            // configuration.
            String clientId = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("client_id");
            if (clientId.isEmpty()) {
                throw new IllegalArgumentException("client_id");
            }
            listener.onCreated(new PublicClientApplication());
        }
        catch (Exception e) {
            listener.onError(new MsalException("invalid_configuration: " + e.getMessage()));
        }
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        // Never opens a sign-in page or calls onCancel, whereas MSAL shows an interactive page the
        // user can cancel.
        if (deviceAccountToken == null) {
            callback.onError(new MsalException("no_account"));
            return;
        }
        account = deviceAccountToken;
        callback.onSuccess(() -> account);
    }

    @Override
    public void signOut(SignOutCallback callback) {
        account = null;
        callback.onSignOut();
    }
}

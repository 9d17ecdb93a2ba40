/*
 * Receives the MSAL authentication result for Microsoft sign-in and acts on the login fragment
 * through the listener: a success stores the access token, records the "accessedSSO" time and
 * exchanges the token with the server. The first failure signs out and retries, later failures
 * show an error, and a cancel is only logged.
 */
package app.login;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import fournet.agileuc3.R;

import logging.AppLogger;

class MsalAuthCallback implements AuthenticationCallback {

    /**
     * Gives access to the login fragment and to the signedOut flag that chooses between retrying
     * and showing the error.
     */
    final OfficeSignInListener listener;

    MsalAuthCallback(OfficeSignInListener currentListener) {
        listener = currentListener;
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {
        AppLogger.debug("Authentication callback", "Successfully authenticated");
        listener.fragment.accessToken = authenticationResult.getAccessToken();
        listener.fragment.prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
        // false selects the "office" grant type in the server token exchange.
        listener.fragment.exchangeToken(false, authenticationResult.getAccessToken());
    }

    /* On the first failure, sign out and retry; after that, show an error. */
    @Override
    public void onError(MsalException exception) {
        AppLogger.debug("Authentication callback", "Authentication failed: " + exception.toString());
        if (!listener.signedOut) {
            listener.fragment.signOutOffice();
        }
        else {
            listener.fragment.showErrorSnackbar(listener.fragment.getString(R.string.office_sso_auth_failed));
        }
    }
    @Override
    public void onCancel() {
        AppLogger.debug("Authentication callback", "User cancelled login.");
    }
}

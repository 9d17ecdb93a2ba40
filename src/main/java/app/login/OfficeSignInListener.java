/*
 * Receives the MSAL single-account client once it is created, keeps it on the login fragment, and
 * starts an interactive sign-in whose result goes to MsalAuthCallback. If creation fails, an error
 * snackbar is shown instead.
 */
package app.login;

import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import fournet.agileuc3.R;

/**
 * Keeps the created Office client in the login screen and signs in with it.
 */
class OfficeSignInListener implements IPublicClientApplication.ISingleAccountApplicationCreatedListener {

    final LoginFragment fragment;
    final boolean signedOut;

    OfficeSignInListener(LoginFragment fragment, boolean signedOut) {
        this.fragment = fragment;
        this.signedOut = signedOut;
    }

    @Override
    public void onCreated(ISingleAccountPublicClientApplication application) {
        // The client is stored before signing in, so the fragment holds it for later calls.
        fragment.msalClient = application;
        application.signIn(fragment.getActivity(), null, LoginFragment.scopes, new MsalAuthCallback(this));
    }

    @Override
    public void onError(MsalException exception) {
        fragment.showErrorSnackbar(fragment.getString(R.string.office_sso_auth_failed));
    }
}

// Stand-in for MSAL's sign-in callback (a sign-in service, not rebuilt here).
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}

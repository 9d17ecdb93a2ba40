// Stand-in for MSAL's sign-in result (a sign-in service, not rebuilt here).
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();
}

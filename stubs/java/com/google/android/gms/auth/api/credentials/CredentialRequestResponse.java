// Stand-in for the Credentials (Smart Lock) API's response (a sign-in service, not served here).
package com.google.android.gms.auth.api.credentials;

public class CredentialRequestResponse {

    private final Credential credential;

    CredentialRequestResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}

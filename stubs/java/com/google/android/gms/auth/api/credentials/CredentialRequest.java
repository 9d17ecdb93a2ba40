// Stand-in for the Credentials (Smart Lock) API's request (a sign-in service, not served here).
package com.google.android.gms.auth.api.credentials;

/**
 * Keeps only the password flag, not the account types.
 */
public class CredentialRequest {

    final boolean passwordLoginSupported;

    CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public static class Builder {
        private boolean passwordLoginSupported;

        public Builder setPasswordLoginSupported(boolean supported) {
            passwordLoginSupported = supported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}

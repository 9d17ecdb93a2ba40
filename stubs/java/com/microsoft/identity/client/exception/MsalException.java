// Stand-in for MSAL's exception (a sign-in service, not rebuilt here).
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {

    public MsalException(String errorCode) {
        super(errorCode);
    }
}

// Stand-in for the Credentials (Smart Lock) API's entry point (a sign-in service, not served here).
package com.google.android.gms.auth.api.credentials;

import android.content.Context;

public class Credentials {

    public static CredentialsClient getClient(Context context) {
        return new CredentialsClient(context.getApplicationContext());
    }
}

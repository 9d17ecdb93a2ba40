// Stand-in for the in-call screen of the SIP layer (not rebuilt here): it keeps only whether the
// main activity was started from a call.
package org.linphone.call;

public class CallActivity {

    public static boolean launchedFromCall;
}

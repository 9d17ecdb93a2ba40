// Stand-in for the SIP service of the app (the SIP network is not rebuilt here): it keeps
// whether the app's window has focus, which the service uses to decide on notifications.
package org.linphone;

public class LinphoneService {

    public static boolean windowFocus;

    public static void setWindowFocus(boolean hasFocus) {
        windowFocus = hasFocus;
    }
}

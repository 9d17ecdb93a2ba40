/*
 * Wraps SharedPreferences reads so that a null preferences object yields the caller's default, and
 * writes the API's UI config into the private "secure_preferences" file. The typed getters
 * delegate to SharedPreferences, which also returns the default for a missing key.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads preferences with defaults for a missing file or key, and keeps the API's UI config.
 */
public class PreferenceReader {

    /**
     * The app's private preference file for credentials and tokens.
     */
    public static SharedPreferences getSecurePreferences(Context context) {
        return context.getSharedPreferences("secure_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(SharedPreferences prefs, String key, String defaultValue) {
        return (prefs == null) ? defaultValue : prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(SharedPreferences prefs, String key, boolean defaultValue) {
        return (prefs == null) ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    public static int getInt(SharedPreferences prefs, String key, int defaultValue) {
        return (prefs == null) ? defaultValue : prefs.getInt(key, defaultValue);
    }

    /**
     * Keeps the raw UI config answer of the API, read back by the session settings.
     */
    public static void saveUiConfig(String response, Context context) {
        if (context != null && response != null) {
            // apply() writes to disk asynchronously while updating memory at once, so a read right
            // after sees the new value; a null response or context leaves any older config in
            // place.
            getSecurePreferences(context).edit().putString("ui_config", response).apply();
        }
    }
}

/*
 * Logs through Android's Log and keeps the last 500 lines in memory, each with its level letter
 * and tag, such as "W/VoicemailStore: ...". sendLogs turns the kept lines into the text of a share
 * intent. Access to the kept lines is synchronized on the list, so several threads may log at
 * once.
 */
package logging;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Writes to the Android log and keeps the recent lines, so that they can be sent from the app.
 */
public class AppLogger {

    private static final int MAX_LINES = 500;
    private static final java.util.LinkedList<String> recent = new java.util.LinkedList<>();

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into "null".
        Log.d(tag, String.valueOf(message));
        keep("D", tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        keep("I", tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        keep("W", tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        keep("E", tag, message + ": " + throwable);
    }

    public static void log(String message) {
        debug("App", message);
    }

    /**
     * Hands the kept lines to an app that sends them, with the subject given.
     */
    public static void sendLogs(Activity activity, String subject) {
        if (activity == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // The lines are copied under the lock, so logging from other threads cannot change the
        // list while it is read.
        synchronized (recent) {
            for (String line : recent) {
                text.append(line).append('\n');
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    private static void keep(String level, String tag, String message) {
        synchronized (recent) {
            recent.add(level + "/" + tag + ": " + message);
            // Dropping the oldest line after each add keeps at most 500; for example, adding the
            // 501st line removes the first.
            if (recent.size() > MAX_LINES) {
                recent.removeFirst();
            }
        }
    }
}

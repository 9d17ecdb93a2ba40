// Stand-in for the device that hosts the app: starts the stand-in servers of stubs/ on this
// machine, launches the manifest's launcher activity under Robolectric as a new user would,
// prints what each screen shows and saves a screenshot of it to target/.
// Run: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        LicensePortal portal = new LicensePortal(8091, 403);
        ApiServer api = new ApiServer();
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class), launcher).setup().get();
            show("first start", activity, "target/screen-1.png");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Unlike a user, who may decline, this always presses the positive button of the
            // latest dialog.
            if (dialog != null && dialog.isShowing()) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
            long deadline = System.currentTimeMillis() + 10_000;
            while (portal.requests == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            show("after the licence check", activity, "target/screen-2.png");
        }
        finally {
            portal.stop();
            api.stop();
        }
    }

    private static void show(String title, Activity activity, String screenshot) throws Exception {
        System.out.println("== " + title + ": " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = activity.getWindow().getDecorView();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
            root = dialog.getWindow().getDecorView();
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + screenshot);
        }
        catch (Throwable e) {
            System.out.println("  no screenshot: " + e);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = (view instanceof Button) ? "button" : (view instanceof EditText) ? "field" : "text";
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : (text.getHint() != null ? "(" + text.getHint() + ")" : "");
            if (!shown.isEmpty()) {
                System.out.println(indent + kind + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

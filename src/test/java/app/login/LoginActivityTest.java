/*
 * Drives LoginActivity under Robolectric, against a stub ApiServer and a stub LicensePortal that
 * answers licence checks with a chosen status. A test starts the activity through start or
 * startBehindLicence, hands it a host config that points at the stub, fills or clicks the form,
 * and waits with waitFor for snackbars, dialogs or the start of LinphoneActivity.
 * ApiSession.instance, the static LoginFragment fields and the shared preferences carry state from
 * one start to the next, which the multi-start tests rely on and which restart partly resets. The
 * static helpers, such as logIn, waitFor, snackbarText and resetSnackbars, are also used by other
 * test classes to reach a logged-in state.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.netsapiens.snapmobileandroid.login.LoginActivity;

import fournet.agileuc3.R;

import org.json.JSONArray;
import org.json.JSONObject;

import model.ApiSession;
import model.Friend;

import org.junit.After;
import android.app.Activity;
import android.widget.ListView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.microsoft.identity.client.PublicClientApplication;
import org.robolectric.shadows.ShadowActivity;
import subscribers.SubscriberListFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.ApiServer;
import stubs.LicensePortal;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A new stub API server for each test, stopped in tearDown.
     */
    private ApiServer api;
    /**
     * Set by start and stopped by restart or tearDown; logIn makes and stops its own portal
     * instead.
     */
    private LicensePortal portal;
    /**
     * Controller of the newest LoginActivity built by start; restart takes it through pause, stop
     * and destroy.
     */
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        resetSnackbars();
        api = new ApiServer();
        // The flag is static and a test may leave it set, so it is cleared before each test.
        LoginFragment.credentialRequestActive = false;
    }

    /**
     * Material's SnackbarManager outlives a test, and a snackbar that an earlier test left current
     * would hold back the snackbars of this one, so a new manager is made. A spoken-feedback
     * service is listed as on, so that snackbars come and go without animations, which wait on
     * the paused clock.
     */
    public static void resetSnackbars() throws ReflectiveOperationException {
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
        AccessibilityManager accessibility = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabledAccessibilityServiceList(Collections.singletonList(new AccessibilityServiceInfo()));
    }

    @After
    public void tearDown() {
        api.stop();
        if (portal != null) {
            portal.stop();
        }
    }

    /**
     * Polls the condition every 10 ms for up to ten seconds, and fails with "timed out" once the
     * deadline passes. Each pass drains the main looper, because the stubs answer on other threads
     * and their results reach the UI only through posted work, which the paused looper runs only
     * when idled. The last idle runs whatever the final answer posted, so callers can assert on it
     * at once.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The plain preferences file "user_preferences", which holds flags such as
     * accepted_mlp_dialog, the login type and the API hostname.
     */
    static SharedPreferences userPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Read as a plain SharedPreferences file named "secure_preferences"; the tests look up the
     * tokens, password and ui_config there.
     */
    static SharedPreferences securePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("secure_preferences", Context.MODE_PRIVATE);
    }

    /** The text of the newest snackbar on screen, or null. */
    public static String snackbarText(android.app.Activity activity) {
        TextView text = snackbar(activity);
        return text == null ? null : text.getText().toString();
    }

    /** The text view of the newest snackbar on screen, or null. */
    static TextView snackbar(android.app.Activity activity) {
        // Children are searched from last to first, so the most recently added snackbar is found
        // before older ones still attached.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View text = content.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null) {
                return (TextView) text;
            }
        }
        return null;
    }

    /**
     * Starts a portal that answers every licence check with the given status and builds the
     * activity through setup, so onCreate, onStart and onResume have all run. A status of 403 ends
     * on the form with "Invalid host", and 503 brings up the retry dialog.
     */
    LoginActivity start(int licenceStatus) throws Exception {
        portal = new LicensePortal(8091, licenceStatus);
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    /** Starts behind the licence check, with the MLP accepted, and hands a host config that points at the API replacement. */
    LoginActivity startBehindLicence(String srvRecord) throws Exception {
        // With the flag already set, no dialog is shown and the licence check runs at once.
        userPrefs().edit().putBoolean("accepted_mlp_dialog", true).apply();
        LoginActivity activity = start(403);
        // The refusal snackbar marks the end of the start-up check; the host config is handed over
        // only after that, so the start-up does not overwrite it.
        waitFor(() -> snackbarText(activity) != null);
        activity.loginFragment.handleHostConfig(new JSONObject(hostConfig(srvRecord)));
        return activity;
    }

    String hostConfig(String srvRecord) throws Exception {
        return hostConfig(api, srvRecord);
    }

    static String hostConfig(ApiServer api, String srvRecord) throws Exception {
        // Builds the server object that handleHostConfig reads: client id and secret, the stub's
        // hostname, and the srv record, given either as host alone or as host:port.
        return new JSONObject().put("server", new JSONObject().put("client_id", "uc3-client")
                .put("client_secret", "uc3-secret").put("ns_api_hostname", api.hostname()).put("srv_record", srvRecord)).toString();
    }

    static void waitForLinphone(LoginActivity activity) throws InterruptedException {
        waitFor(() -> startedLinphone(activity));
    }

    /** Logs in with the password from the launcher, as a user would, and waits for the session's data. */
    public static void logIn(ApiServer api, String user, String password) throws Exception {
        // This portal is stopped in the finally block, even when the login fails, so a later start
        // can use the same port again.
        LicensePortal portal = new LicensePortal(8091, 403);
        try {
            LoginFragment.credentialRequestActive = false;
            // Both lists are static and emptied here, so the wait below sees the data of this
            // login and not of an earlier one.
            Friend.allFriends = new java.util.ArrayList<>();
            ApiSession.config.getSmsNumbers().clear();
            userPrefs().edit().putBoolean("accepted_mlp_dialog", true).apply();
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity activity = controller.get();
            waitFor(() -> snackbarText(activity) != null);
            activity.loginFragment.handleHostConfig(new JSONObject(hostConfig(api, "sip.uc3.test")));
            // The SSO button appears once the ui config from the stub has been applied, which
            // shows the host config has been handled before the form is filled.
            waitFor(() -> activity.findViewById(R.id.googleSSOButton).getVisibility() == View.VISIBLE);
            ((EditText) activity.findViewById(R.id.UserNameEditText)).setText(user);
            ((EditText) activity.findViewById(R.id.PasswordEditText)).setText(password);
            clickGo(activity);
            waitForLinphone(activity);
            // Both the contacts and the sms numbers load after LinphoneActivity starts; callers
            // such as VoicemailDetailsTest need them in place.
            waitFor(() -> !Friend.allFriends.isEmpty() && !ApiSession.config.getSmsNumbers().isEmpty());
            // The login activity is torn down, while the session and the stored data stay for the
            // calling test.
            controller.pause().stop().destroy();
        }
        finally {
            portal.stop();
        }
    }

    static boolean startedLinphone(LoginActivity activity) {
        // Takes intents off the shadow's started-activity queue until one is for LinphoneActivity.
        // Every intent it reads is removed from the queue, so a later call sees only activities
        // started after this one.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(LinphoneActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startEndsOnTheFormWithInvalidHostWhenTheLicenceIsRefused() throws Exception {
        userPrefs().edit().putBoolean("accepted_mlp_dialog", true).apply();
        LoginActivity activity = start(403);
        waitFor(() -> snackbarText(activity) != null);
        // The licence portal was asked at least once before the form appeared.
        assertTrue(portal.requests > 0);
        assertEquals("Invalid host", snackbarText(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splash_image).getVisibility());
    }

    @Test
    public void mlpDialogDeclineComesBackAndAcceptFetchesTheLicence() throws Exception {
        LoginActivity activity = start(403);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining leaves the acceptance flag unset and does not contact the licence portal.
        assertFalse(userPrefs().contains("accepted_mlp_dialog"));
        assertEquals(0, portal.requests);

        // Pausing and resuming shows the dialog again, because the flag is still unset.
        controller.pause().resume();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> snackbarText(activity) != null);
        assertTrue(userPrefs().getBoolean("accepted_mlp_dialog", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_reset_layout).getVisibility());
        assertTrue(portal.requests > 0);
    }

    @Test
    public void hostConfigKeepsTheClientAndServerAndShowsTheSsoButtonsOfTheUiConfig() throws Exception {
        LoginActivity activity = startBehindLicence("sip.uc3.test:5061");
        waitFor(() -> activity.findViewById(R.id.googleSSOButton).getVisibility() == View.VISIBLE);
        assertEquals("uc3-client", LoginFragment.clientId);
        assertEquals("uc3-secret", userPrefs().getString("client_secret", null));
        assertEquals("uc3-client", ApiSession.instance.clientId);
        assertEquals("https://" + api.hostname() + "/ns-api/", userPrefs().getString("api_hostname", null));
        // "sip.uc3.test:5061" is split at the colon into host and port.
        assertEquals("sip.uc3.test", ApiSession.instance.srvHost);
        assertEquals("5061", ApiSession.instance.srvPort);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.microsoftSSOButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.or_login).getVisibility());
        assertEquals("https://localhost", ApiSession.instance.socketUrl);
        assertNotNull(securePrefs().getString("ui_config", null));

        // The log line is made from a copy: the config keeps its client. Without a colon the srv
        // record is all host, and the port keeps its value.
        JSONObject config = new JSONObject(hostConfig("sip.other.test"));
        activity.loginFragment.handleHostConfig(config);
        assertEquals("uc3-client", config.getJSONObject("server").getString("client_id"));
        assertEquals("sip.other.test", ApiSession.instance.srvHost);
        assertEquals("5061", ApiSession.instance.srvPort);
    }

    @Test
    public void passwordLoginOpensLinphoneActivityAndSavedLoginsLogInAgain() throws Exception {
        LoginActivity activity = startBehindLicence("sip.uc3.test");
        ((EditText) activity.findViewById(R.id.UserNameEditText)).setText("1001@uc3.test");
        ((EditText) activity.findViewById(R.id.PasswordEditText)).setText("ana-pass-1");
        clickGo(activity);
        waitForLinphone(activity);
        assertEquals("1001@uc3.test", ApiSession.instance.user);
        // The refresh token saved by the password login; the second start below must replace it.
        String refreshToken = securePrefs().getString("refreshtoken", null);
        assertNotNull(refreshToken);
        controller.pause().stop().destroy();
        portal.stop();

        // A new start with the saved tokens logs in with them.
        LoginActivity tokenStart = startBehindLicence("sip.uc3.test");
        waitForLinphone(tokenStart);
        // The token start refreshes its tokens, so a different refresh token is stored.
        assertFalse(refreshToken.equals(securePrefs().getString("refreshtoken", null)));
        controller.pause().stop().destroy();
        portal.stop();

        // Without tokens, the saved user and password log in quickly.
        securePrefs().edit().remove("accesstoken").remove("refreshtoken").apply();
        LoginActivity quickStart = startBehindLicence("sip.uc3.test");
        waitForLinphone(quickStart);
    }

    static void clickGo(LoginActivity activity) {
        // The go button is found as the Button with no id among the form's direct children, and
        // every such button is clicked.
        ViewGroup form = activity.findViewById(R.id.loginLayout);
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Button && form.getChildAt(i).getId() == View.NO_ID) {
                form.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void wrongPasswordOrEmptyFieldEndsOnTheFormWithAMessage() throws Exception {
        LoginActivity activity = startBehindLicence("sip.uc3.test");
        ((EditText) activity.findViewById(R.id.UserNameEditText)).setText("1001@uc3.test");
        clickGo(activity);
        // Clicking with an empty password gives a message without calling the server.
        waitFor(() -> "Enter your username and password".equals(snackbarText(activity)));

        ((EditText) activity.findViewById(R.id.PasswordEditText)).setText("wrong");
        clickGo(activity);
        waitFor(() -> "Wrong username or password".equals(snackbarText(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());
        assertFalse(startedLinphone(activity));
    }

    @Test
    public void serverErrorGivesTheRetryDialogWithSendLogs() throws Exception {
        userPrefs().edit().putBoolean("accepted_mlp_dialog", true).apply();
        LoginActivity activity = start(503);
        // With a 503 from the portal, start-up ends in a dialog rather than a snackbar.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        // Exactly one RelativeSizeSpan covers the portal detail, and it follows a fixed first
        // sentence.
        RelativeSizeSpan[] spans = text.getSpans(0, text.length(), RelativeSizeSpan.class);
        assertEquals(1, spans.length);
        assertEquals("The licence portal did not answer.", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertTrue(text.toString().startsWith("The server could not be reached."));

        // Retry checks the licence again, which makes the portal's second request.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> portal.requests == 2);

        // A failed retry opens a new dialog, and its neutral button sends the logs through a
        // chooser around an ACTION_SEND intent.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void goingOfflineShowsTheSettingsSnackbarAndComingOnlineDismissesIt() throws Exception {
        LoginActivity activity = startBehindLicence("sip.uc3.test");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first registered network callback is driven by hand to go offline and online.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onLost(null);
        waitFor(() -> "No internet connection".equals(snackbarText(activity)));
        // The snackbar's action button is searched for in the whole window.
        Button action = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Settings", action.getText().toString());
        callback.onAvailable(null);
        waitFor(() -> !"No internet connection".equals(snackbarText(activity)));
    }

    @Test
    public void isDarkColorIsTrueForLightColours() {
        LoginFragment fragment = new LoginFragment();
        assertTrue(fragment.isDarkColor(Color.WHITE));
        assertFalse(fragment.isDarkColor(Color.BLACK));
        // A colour given in hex, with the answer the method gives for it.
        assertFalse(fragment.isDarkColor(Color.parseColor("#17406D")));
    }

    @Test
    public void applyRemoteConfigShowsOnlyWhatIsEnabledAndToleratesNull() throws Exception {
        LoginActivity other = start(403);
        // A null config changes nothing, so the Google button stays hidden.
        other.loginFragment.applyRemoteConfig(null);
        assertEquals(View.GONE, other.findViewById(R.id.googleSSOButton).getVisibility());
        // The office entry is given in lower case and still takes effect, while the Google entry
        // set to "no" keeps its button hidden.
        other.loginFragment.applyRemoteConfig(new JSONArray("[{\"config_name\":\"mobile_android_office_sso_enabled\",\"config_value\":\"yes\"},"
                + "{\"config_name\":\"MOBILE_ANDROID_GOOGLE_SSO_ENABLED\",\"config_value\":\"no\"}]"));
        assertEquals(View.GONE, other.findViewById(R.id.googleSSOButton).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.microsoftSSOButton).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.left_line_sso).getVisibility());
    }

    /** Presses the Google button and answers the sign-in intent with the id token given, or cancels it. */
    static void signInWithGoogle(LoginActivity activity, String idToken) {
        activity.findViewById(R.id.googleSSOButton).performClick();
        // The button starts the sign-in intent for a result, which is answered by hand below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());
        // With a null token the result is RESULT_CANCELED with no data, and the form should stay
        // unchanged.
        Intent result = (idToken == null) ? null : new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken);
        shadowOf(activity).receiveResult(request.intent, idToken == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    LoginActivity startWithSso() throws Exception {
        // Waits until the ui config has shown the SSO buttons, so they can be clicked.
        LoginActivity activity = startBehindLicence("sip.uc3.test");
        waitFor(() -> activity.findViewById(R.id.googleSSOButton).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void googleSignInWithOneSubscriberLogsIn() throws Exception {
        LoginActivity activity = startWithSso();
        signInWithGoogle(activity, "google-id-ana");
        waitForLinphone(activity);
        assertEquals("1001@uc3.test", ApiSession.instance.user);
        // A Google login is saved as login type "google", together with a refresh token.
        assertEquals("google", userPrefs().getString("login_type", null));
        assertNotNull(securePrefs().getString("refreshtoken", null));
    }

    @Test
    public void googleSignInWithSeveralSubscribersLetsThemPickOne() throws Exception {
        LoginActivity activity = startWithSso();
        signInWithGoogle(activity, "google-id-both");
        // With more than one subscriber the login container shows a SubscriberListFragment, whose
        // ListView lists the logins.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof SubscriberListFragment);
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.login_container).getView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1002@uc3.test", list.getAdapter().getItem(1));
        TextView refusal = snackbar(activity);
        // Clicks position 1, the second subscriber.
        list.performItemClick(null, 1, 1);
        waitForLinphone(activity);
        assertEquals("1002@uc3.test", ApiSession.instance.user);

        // The login screen checks its licence again once the list is gone. That refusal is
        // awaited, so that its snackbar does not take the place of the next screen's.
        waitFor(() -> snackbar(activity) != null && snackbar(activity) != refusal);
        restart();
        // The refresh on the next start asks for the subscriber that was picked.
        waitForLinphone(startBehindLicence("sip.uc3.test"));
        assertEquals("1002@uc3.test", ApiSession.instance.user);
    }

    @Test
    public void googleSignInWithoutSubscriberOrExchangeOrResultSaysSo() throws Exception {
        LoginActivity activity = startWithSso();
        signInWithGoogle(activity, "google-id-nobody");
        // Each token stands for a different answer from the stub, and each gives its own message.
        waitFor(() -> "This account has no subscriber".equals(snackbarText(activity)));

        signInWithGoogle(activity, "google-id-unknown");
        waitFor(() -> "No subscriber was found for this account".equals(snackbarText(activity)));

        signInWithGoogle(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled sign-in leaves the earlier message in place and does not leave the form.
        assertEquals("No subscriber was found for this account", snackbarText(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());
        assertFalse(startedLinphone(activity));

        // An answer without a scope is only logged.
        activity.loginFragment.handleSsoSubscribers(new JSONObject("{\"login\":\"x\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No subscriber was found for this account", snackbarText(activity));
    }

    @Test
    public void officeSignInLogsInAndRetriesOnceAfterSigningOut() throws Exception {
        LoginActivity activity = startWithSso();
        // With no device token the Office flow fails with a snackbar, yet the office login type is
        // already saved.
        PublicClientApplication.deviceAccountToken = null;
        activity.findViewById(R.id.microsoftSSOButton).performClick();
        waitFor(() -> "Office sign-in failed".equals(snackbarText(activity)));
        assertEquals("office", userPrefs().getString("login_type", null));

        // A cancel from the MSAL callback does not start LinphoneActivity.
        new MsalAuthCallback(new OfficeSignInListener(activity.loginFragment, false)).onCancel();
        assertFalse(startedLinphone(activity));

        PublicClientApplication.deviceAccountToken = "office-token-ana";
        activity.findViewById(R.id.microsoftSSOButton).performClick();
        waitForLinphone(activity);
        // The token from the device is kept as the fragment's access token.
        assertEquals("office-token-ana", activity.loginFragment.accessToken);
        assertEquals("1001@uc3.test", ApiSession.instance.user);
    }

    @Test
    public void savedCredentialsFillTheFormAndTypedOnesAreSaved() throws Exception {
        LoginActivity activity = startWithSso();
        assertEquals("", ((EditText) activity.findViewById(R.id.UserNameEditText)).getText().toString());
        ((EditText) activity.findViewById(R.id.UserNameEditText)).setText("1001@uc3.test");
        // With only a username typed, nothing is saved under "id" in the smart_lock_credentials
        // preferences.
        activity.loginFragment.saveCredentials();
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("smart_lock_credentials", Context.MODE_PRIVATE).contains("id"));

        ((EditText) activity.findViewById(R.id.PasswordEditText)).setText("ana-pass-1");
        activity.loginFragment.saveCredentials();
        restart();
        // The saved username and password are removed from the app's preferences, so the filled
        // form on the next start must come from the saved credentials.
        userPrefs().edit().remove("username").apply();
        securePrefs().edit().remove("password").apply();

        LoginActivity next = startWithSso();
        assertEquals("1001@uc3.test", ((EditText) next.findViewById(R.id.UserNameEditText)).getText().toString());
        assertEquals("ana-pass-1", ((EditText) next.findViewById(R.id.PasswordEditText)).getText().toString());
    }

    @Test
    public void googleTokenIsRefreshedSilentlyOnTheNextStart() throws Exception {
        LoginActivity activity = startWithSso();
        signInWithGoogle(activity, "google-id-ana");
        waitForLinphone(activity);
        restart();
        LoginActivity refreshed = startBehindLicence("sip.uc3.test");
        waitForLinphone(refreshed);
        assertEquals("1001@uc3.test", ApiSession.instance.user);

        // An answer without a uid, or an error, ends on the form with the session-expired message.
        for (String idToken : new String[] {"google-id-nobody", "google-id-unknown"}) {
            restart();
            userPrefs().edit().remove("login_type").apply();
            LoginActivity signIn = startWithSso();
            signInWithGoogle(signIn, idToken);
            // Both sign-ins end with a message that mentions a subscriber, and no login takes
            // place.
            waitFor(() -> snackbarText(signIn).contains("subscriber"));
            restart();
            LoginActivity expired = startBehindLicence("sip.uc3.test");
            // The next start ends on the form with the session-expired message.
            waitFor(() -> "Your session has expired, please log in again".equals(snackbarText(expired)));
            assertEquals(View.VISIBLE, expired.findViewById(R.id.loginLayout).getVisibility());
        }
    }

    void restart() {
        // The next start opens a new portal on the same port, so this one is stopped first, and
        // the static request flag is cleared as setUp does.
        controller.pause().stop().destroy();
        portal.stop();
        LoginFragment.credentialRequestActive = false;
    }
}

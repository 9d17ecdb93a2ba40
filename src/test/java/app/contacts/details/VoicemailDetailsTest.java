/*
 * Drives the voicemail details screen of LinphoneActivity under Robolectric, against a stub
 * ApiServer that a real password login fills with data. setUp logs in through
 * LoginActivityTest.logIn and waits until the store's new-folder list holds two voicemails. The
 * tests open those voicemails by index through stored and open, click the screen's rows, and check
 * the views, the sessions that CallHistoryDetailsTest.lastSession reports, the store's folder
 * lists and the stub's mailbox JSON. VoicemailStore.currentFolder and
 * ApiSession.SessionConfig.forwardDisabled are static and some tests change them, so setUp sets
 * them back before every test.
 */
package app.contacts.details;

import static app.contacts.details.CallHistoryDetailsTest.idle;
import static app.contacts.details.CallHistoryDetailsTest.lastSession;
import static app.contacts.details.CallHistoryDetailsTest.text;
import static app.login.LoginActivityTest.logIn;
import static app.login.LoginActivityTest.resetSnackbars;
import static app.login.LoginActivityTest.snackbarText;
import static app.login.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiConfig;

import db.VoicemailStore;

import fournet.agileuc3.R;

import model.ApiSession;
import model.Voicemail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VoicemailDetailsTest {

    /**
     * Stub API server, started fresh in setUp and stopped in tearDown; its data field holds the
     * mailboxes that the save, forward and delete tests read back.
     */
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        resetSnackbars();
        // The store is a singleton that outlives a test, so its new-folder list is emptied first;
        // otherwise the wait below could pass on voicemails left by an earlier test instead of
        // those loaded by this login.
        VoicemailStore.getInstance().newAdapter.setValue(new java.util.ArrayList<>());
        api = new ApiServer();
        logIn(api, "1001@uc3.test", "ana-pass-1");
        // The login loads two voicemails for this user; stored(0) is the one from a known contact
        // and stored(1) the one from an unknown number, and every test depends on that order.
        waitFor(() -> VoicemailStore.getInstance().newAdapter.getValue().size() == 2);
        // Tests change the current folder and the forward switch, and both are static, so they are
        // set back here before each test runs.
        VoicemailStore.currentFolder = "vmail/new";
        ApiSession.SessionConfig.forwardDisabled = false;
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Returns the voicemail at the given index of the store's new-folder list, as loaded by setUp;
     * index 0 or 1.
     */
    static Voicemail stored(int index) {
        return VoicemailStore.getInstance().newAdapter.getValue().get(index);
    }

    /**
     * Builds and runs LinphoneActivity through setup with the voicemail as the "voicemail" extra,
     * then idles the main looper so the details screen is drawn before any assertion.
     */
    static LinphoneActivity open(Voicemail voicemail) {
        LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class,
                new Intent().putExtra("voicemail", voicemail)).setup().get();
        idle();
        return activity;
    }

    /**
     * Builds a Voicemail straight from JSON, without the server, so the tests can choose the
     * caller name and the duration; duration is a count of seconds given as a string.
     */
    static Voicemail voicemail(String number, String callerName, String duration) throws Exception {
        return new Voicemail(new JSONObject().put("id", "t").put("number", number).put("caller_name", callerName).put("duration", duration));
    }

    @Test
    public void voicemailFromAContactShowsItAndCallsAndTextsBack() {
        LinphoneActivity activity = open(stored(0));
        assertEquals("Dana Reyes", text(activity, R.id.voicemail_details_name));
        assertEquals("(555) 123-4567", text(activity, R.id.voicemail_details_number));
        assertEquals("Cell", text(activity, R.id.voicemail_details_number_type));
        assertEquals("\u00b7", text(activity, R.id.dot_separator));
        assertEquals("DR", text(activity, R.id.voicemail_details_image_initials));
        assertEquals("2:05", text(activity, R.id.voicemail_details_duration));
        assertEquals("2026-12-01 09:30", text(activity, R.id.voicemail_details_date));
        assertEquals("Hi, call me back about the order.", text(activity, R.id.voicemail_details_transcription));
        assertEquals("Call Dana", text(activity, R.id.voicemail_details_callback_title));
        assertEquals("Send chat message", text(activity, R.id.send_message_text_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voicemail_details_contact_layout).getVisibility());

        // The callback row starts a call to the digits of the number, without formatting, and
        // names the session after the contact.
        activity.findViewById(R.id.voicemail_details_callback_layout).performClick();
        assertEquals("5551234567", lastSession().address);
        assertEquals("Dana Reyes", lastSession().name);

        activity.findViewById(R.id.voicemail_details_sms_layout).performClick();
        // The sms row opens a chat session, whose name is compared with the hash that
        // ApiConfig.hash gives for a fixed string.
        assertTrue(lastSession().chat);
        assertEquals(ApiConfig.hash("1001@uc3.test1555010010015551234567uc3.test"), lastSession().name);

        // Only a voicemail from a contact shows the contact row; clicking it adds the contact
        // details fragment under the tag "contact_details", and the idle lets the fragment
        // transaction run.
        activity.findViewById(R.id.voicemail_details_contact_layout).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("contact_details"));
    }

    @Test
    public void voicemailFromAnUnknownNumberShowsTheNumberAndHidesWhatNeedsAContact() throws Exception {
        LinphoneActivity activity = open(stored(1));
        // With no contact, the name view shows the formatted number and the callback title uses it
        // as well.
        assertEquals("(555) 000-9999", text(activity, R.id.voicemail_details_name));
        assertEquals("0:00", text(activity, R.id.voicemail_details_duration));
        assertEquals("Call (555) 000-9999", text(activity, R.id.voicemail_details_callback_title));
        assertEquals(View.GONE, activity.findViewById(R.id.voicemail_details_image_initials).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.voicemail_details_contact_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.border_circle).getVisibility());

        // Initials take the first letter and the one after the first space; the callback names the first name.
        LinphoneActivity named = open(voicemail("5550001234", "Ana Lopez", "600"));
        assertEquals("AL", text(named, R.id.voicemail_details_image_initials));
        assertEquals("Call Ana", text(named, R.id.voicemail_details_callback_title));
        // 600 seconds is shown as 10:00, which means minutes are not padded and seconds always
        // take two digits.
        assertEquals("10:00", text(named, R.id.voicemail_details_duration));
        LinphoneActivity trailing = open(voicemail("5550001234", "Ana ", "61"));
        // With "Ana " there is nothing after the space, so only one initial is shown. The callback
        // title keeps the whole name with its trailing space, and 61 seconds is shown as 1:01.
        assertEquals("A", text(trailing, R.id.voicemail_details_image_initials));
        assertEquals("Call Ana ", text(trailing, R.id.voicemail_details_callback_title));
        assertEquals("1:01", text(trailing, R.id.voicemail_details_duration));
    }

    @Test
    public void rowsFollowTheFolderAndTheSessionSettings() throws Exception {
        // In the saved folder the save row is hidden. The forward row follows the session's
        // forward switch, and the sms row follows MOBILE_SMS_ENABLED in the ui_config stored in
        // the secure preferences.
        VoicemailStore.currentFolder = "vmail/save";
        ApiSession.SessionConfig.forwardDisabled = true;
        android.content.SharedPreferences prefs = util.PreferenceReader.getSecurePreferences(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.edit().putString("ui_config", "[{\"config_name\":\"MOBILE_SMS_ENABLED\",\"config_value\":\"no\"}]").apply();
        // Each open builds a new activity, so the rows show the folder and settings as they are at
        // that moment.
        LinphoneActivity saved = open(stored(0));
        assertEquals(View.GONE, saved.findViewById(R.id.voicemail_details_save_layout).getVisibility());
        assertEquals(View.GONE, saved.findViewById(R.id.voicemail_details_sms_layout).getVisibility());
        assertEquals(View.GONE, saved.findViewById(R.id.voicemail_details_forward_layout).getVisibility());
        assertEquals(View.VISIBLE, saved.findViewById(R.id.voicemail_details_delete_layout).getVisibility());

        // In the trash the delete row is hidden and save is offered again.
        VoicemailStore.currentFolder = "trash";
        LinphoneActivity trash = open(stored(0));
        assertEquals(View.GONE, trash.findViewById(R.id.voicemail_details_delete_layout).getVisibility());
        assertEquals(View.VISIBLE, trash.findViewById(R.id.voicemail_details_save_layout).getVisibility());
    }

    /** The voicemails that the API replacement keeps for the login. */
    JSONArray mailbox(String login) {
        // The stub keeps its data as JSON, voicemail keyed by login, and each entry has a folder
        // field that the server-side moves change.
        return api.data.optJSONObject("voicemail").optJSONArray(login);
    }

    @Test
    public void saveMovesItToTheSavedFolder() throws Exception {
        Voicemail voicemail = stored(0);
        LinphoneActivity activity = open(voicemail);
        activity.findViewById(R.id.voicemail_details_save_layout).performClick();
        // Saving closes the screen and moves the voicemail between the store's lists at once; the
        // server's copy changes later, so it is awaited below.
        assertTrue(activity.isFinishing());
        assertTrue(VoicemailStore.getInstance().savedAdapter.getValue().contains(voicemail));
        assertFalse(VoicemailStore.getInstance().newAdapter.getValue().contains(voicemail));
        waitFor(() -> "vmail/save".equals(mailboxFolder(0)));
        // The snackbar is posted after the server answers, so the looper is drained once more
        // before its text is read.
        idle();
        assertEquals("Voicemail saved", snackbarText(activity));
    }

    String mailboxFolder(int index) {
        // Reads the folder of the entry at the given index in this user's mailbox, as the stub
        // holds it.
        return mailbox("1001@uc3.test").optJSONObject(index).optString("folder");
    }

    @Test
    public void forwardNeedsAPickedContactAndSendsItToTheirMailbox() throws Exception {
        LinphoneActivity activity = open(stored(0));
        activity.findViewById(R.id.voicemail_details_forward_layout).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.contact_data_forward_voicemail);
        // The forward dialog lists three contacts before any search.
        assertEquals(3, list.getAdapter().getItemCount());

        // Pressing forward without a chosen contact keeps the dialog open and only shows a
        // snackbar.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals("Choose a contact to forward to", snackbarText(activity));

        SearchView search = dialog.findViewById(R.id.forwardVoicemailSearch);
        search.setQuery("ben", true);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The dialog's list is not laid out under Robolectric, so it is measured and laid out by
        // hand; without this no view holder exists to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Choosing a contact hides the search view.
        assertEquals(View.GONE, search.getVisibility());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        waitFor(() -> mailbox("1002@uc3.test").length() == 1);
        assertEquals("vmail/new", mailbox("1002@uc3.test").getJSONObject(0).getString("folder"));
        assertEquals("Voicemail forwarded", snackbarText(activity));

        // Cancel clears the filter.
        activity.findViewById(R.id.voicemail_details_forward_layout).performClick();
        idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView againList = again.findViewById(R.id.contact_data_forward_voicemail);
        ((SearchView) again.findViewById(R.id.forwardVoicemailSearch)).setQuery("chen", true);
        idle();
        assertEquals(1, againList.getAdapter().getItemCount());
        // Cancel closes the dialog and clears the filter, so the same adapter counts all three
        // contacts again.
        again.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, againList.getAdapter().getItemCount());
    }

    @Test
    public void deleteAsksThenMovesItToTheTrash() throws Exception {
        Voicemail voicemail = stored(1);
        LinphoneActivity activity = open(voicemail);
        activity.findViewById(R.id.voicemail_details_delete_layout).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the confirmation leaves the voicemail in the list and the screen open.
        confirm.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(VoicemailStore.getInstance().newAdapter.getValue().contains(voicemail));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.voicemail_details_delete_layout).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(VoicemailStore.getInstance().newAdapter.getValue().contains(voicemail));
        assertTrue(activity.isFinishing());
        // The server-side move happens later, so the entry at index 1 of the stub's mailbox is
        // polled until its folder is trash.
        waitFor(() -> "trash".equals(mailboxFolder(1)));
        assertEquals("Voicemail deleted", snackbarText(activity));
    }
}

package app.contacts.details;

import static app.login.LoginActivityTest.logIn;
import static app.login.LoginActivityTest.resetSnackbars;
import static app.login.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiConfig;

import fournet.agileuc3.R;

import messaging.MessageManager;

import model.CallHistory;
import model.Contact;
import model.Friend;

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
public class CallHistoryDetailsTest {

    /**
     * A new server per test, stopped in tearDown, so no test sees another's saved changes.
     */
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        // Runs before the login so that snackbars from an earlier test cannot be read as this
        // test's.
        resetSnackbars();
        api = new ApiServer();
        // The friend() lookups and the screens below depend on the lists this login fills.
        logIn(api, "1001@uc3.test", "ana-pass-1");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    static void idle() {
        // Runs every task posted to the main looper, so fragment transactions, dialogs and posted
        // updates settle before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LinphoneActivity open(CallHistory entry) {
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // built before idle() flushes what it posted.
        LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class,
                new Intent().putExtra("call_history", entry)).setup().get();
        idle();
        return activity;
    }

    static Contact friend(String extension) {
        for (Contact contact : Friend.allFriends) {
            // Matches on extension or on id, so friend("1002") and friend("c1") both work; no
            // match fails the test with the key as message.
            if (contact.getExtension().equals(extension) || contact.id.equals(extension)) {
                return contact;
            }
        }
        throw new AssertionError(extension);
    }

    static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The option row with the title given, or null. */
    static View row(LinphoneActivity activity, String title) {
        // Only direct children of OptionsLayout are searched, and hidden rows still match, which
        // lets tests assert that a row is GONE.
        ViewGroup options = activity.findViewById(R.id.OptionsLayout);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if (text(row, R.id.call_history_details_item_title).equals(title)) {
                return row;
            }
        }
        return null;
    }

    static MessageManager.Session lastSession() {
        // The newest session is the last in the list, so each click must be checked before the
        // next click adds another.
        return MessageManager.getInstance().sessions.get(MessageManager.getInstance().sessions.size() - 1);
    }

    @Test
    public void entryWithAFriendShowsTheContactAndCallsTheEntrysAddress() {
        // 125 seconds shows as "2 min 5 sec" (2 × 60 + 5), and the last argument becomes the "
        // via Sales" queue text.
        CallHistory entry = new CallHistory("1002", "Ben O.", CallHistory.MADE, 125, 0, "Sales");
        // With the contact set, the screen shows the friend's full name, while the call still goes
        // to the entry's own address and name.
        entry.contact = friend("1002");
        LinphoneActivity activity = open(entry);
        assertEquals("Ben Okafor", text(activity, R.id.call_history_details_name));
        assertEquals("1002", text(activity, R.id.call_history_details_number));
        assertEquals("BO", text(activity, R.id.call_history_details_image_initials));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.border_circle).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_history_chat_availability).getVisibility());
        assertEquals("2 min 5 sec", text(activity, R.id.call_history_details_call_duration));
        assertEquals("Outgoing call", text(activity, R.id.call_history_details_call_type_text));
        // An outgoing call sets exactly this SRC_ATOP colour filter on its type icon; the two
        // filters are compared with equals.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#43A047"), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(R.id.call_history_details_call_type_image)).getColorFilter());
        assertEquals("  via Sales", text(activity, R.id.call_queue_information));
        // The add row exists but is hidden when the entry already has a contact.
        assertEquals(View.GONE, row(activity, "Add as new contact").getVisibility());

        row(activity, "Call Ben Okafor").performClick();
        assertEquals("1002", lastSession().address);
        assertEquals("Ben O.", lastSession().name);
        // A call session has chat false, and its name comes from the entry, "Ben O.", not from the
        // contact.
        assertFalse(lastSession().chat);

        // A Friend call chats under the key of the domain, the user and the peer, in sorted order.
        row(activity, "Send chat message").performClick();
        assertTrue(lastSession().chat);
        assertEquals(ApiConfig.hash("1001@uc3.test1002@uc3.testuc3.test"), lastSession().name);

        row(activity, "View contact information").performClick();
        idle();
        // The sheet is found by its "contact_details" tag only after idle() lets the fragment
        // transaction commit.
        ContactDetailsBottomSheet sheet = (ContactDetailsBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("contact_details");
        assertEquals(friend("1002"), sheet.requireArguments().getSerializable("contact"));
        // The test checks only that the "FromCallHistory" flag is set in the sheet's arguments.
        assertTrue(sheet.requireArguments().getBoolean("FromCallHistory"));
    }

    @Test
    public void entryWithoutAContactForAFriendsNumberShowsTheFriend() {
        // With no contact set, the entry's number is matched to a friend, so Ben's name, initials
        // and chat rows still appear.
        LinphoneActivity activity = open(new CallHistory("1002", "1002", CallHistory.RECEIVED, 0, 0, null));
        assertEquals("Ben Okafor", text(activity, R.id.call_history_details_name));
        assertEquals("BO", text(activity, R.id.call_history_details_image_initials));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_history_chat_availability).getVisibility());
        assertEquals(View.VISIBLE, row(activity, "Send chat message").getVisibility());
        assertEquals(View.VISIBLE, row(activity, "View contact information").getVisibility());
    }

    @Test
    public void entryWithoutAContactShowsTheNumberAndAddsItAsANewContact() {
        LinphoneActivity activity = open(new CallHistory("5550009999", "5550009999", CallHistory.MISSED, 0, 0, null));
        // An unknown ten-digit number is formatted for the name line, and the number line reads
        // "unknown".
        assertEquals("(555) 000-9999", text(activity, R.id.call_history_details_name));
        assertEquals("unknown", text(activity, R.id.call_history_details_number));
        // No avatar is shown, and a null queue hides the "via" line.
        assertEquals(View.GONE, activity.findViewById(R.id.call_history_details_circle_image_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.call_queue_information).getVisibility());
        assertEquals("Missed call", text(activity, R.id.call_history_details_call_type_text));
        assertEquals(View.GONE, row(activity, "View contact information").getVisibility());

        // A second screen for another entry leaves this one acting on its own entry.
        open(new CallHistory("1002", "1002", CallHistory.RECEIVED, 0, 0, null));
        // The row title shows the formatted number, while the session gets the raw digits of this
        // screen's own entry.
        row(activity, "Call (555) 000-9999").performClick();
        assertEquals("5550009999", lastSession().address);

        row(activity, "Add as new contact").performClick();
        // Robolectric records started intents instead of running them; getNextStartedActivity
        // takes the oldest one not yet read.
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The raw number, not the formatted one, goes into the address book insert.
        assertEquals("5550009999", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // A phone number sends SMS under the key of the number with a leading 1, the saved SMS
        // number, the user and the domain.
        row(activity, "Send SMS").performClick();
        assertEquals(ApiConfig.hash("1001@uc3.test1555000999915550100100uc3.test"), lastSession().name);
    }

    @Test
    public void displayNameShowsOverTheNumberAndMessagesNeedAFriendOrAnSmsNumber() {
        // With the saved SMS numbers cleared and a number that is no friend's, no message row can
        // apply, so Send SMS must be hidden.
        model.ApiSession.config.getSmsNumbers().clear();
        // The display name differs from the number, so it takes the name line and the formatted
        // number moves to the second line.
        LinphoneActivity activity = open(new CallHistory("5550009999", "Pizza Place", CallHistory.RECEIVED, 0, 0, ""));
        assertEquals("Pizza Place", text(activity, R.id.call_history_details_name));
        assertEquals("(555) 000-9999", text(activity, R.id.call_history_details_number));
        assertEquals(View.GONE, row(activity, "Send SMS").getVisibility());
    }

    static RecyclerView sheetList(Dialog sheet) {
        RecyclerView list = sheet.findViewById(R.id.contacts_recycler_view);
        // Measuring and laying out by hand, at 480 by 2000 pixels, creates view holders so that
        // findViewHolderForAdapterPosition can find them; item counts come from the adapter either
        // way.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly so that the list switches at once, without waiting for
        // the spinner's own callback; the position doubles as the id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void addToExistingContactListsFiltersAndSavesTheNumber() throws Exception {
        LinphoneActivity activity = open(new CallHistory("5550009999", "5550009999", CallHistory.RECEIVED, 0, 0, null));
        row(activity, "Add to existing contact").performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        Spinner spinner = sheet.findViewById(R.id.bottom_sheet_nav_spinner);
        // Three filter choices; positions 0, 1 and 2 list 5, 3 and 2 contacts with the login's
        // data.
        assertEquals(3, spinner.getAdapter().getCount());
        select(spinner, 0);
        assertEquals(5, sheetList(sheet).getAdapter().getItemCount());
        select(spinner, 1);
        assertEquals(3, sheetList(sheet).getAdapter().getItemCount());
        select(spinner, 2);
        assertEquals(2, sheetList(sheet).getAdapter().getItemCount());

        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) sheet.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.bottom_sheet_search).getActionView();
        // Submitting "eli" narrows the current list to one match, and the query stays applied when
        // the spinner moves on, which empties list 1.
        search.setQuery("eli", true);
        idle();
        assertEquals(1, sheetList(sheet).getAdapter().getItemCount());
        select(spinner, 1);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.contact_empty_view).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.contacts_recycler_view).getVisibility());
        // Back to list 2, where the query still leaves Eli at position 0.
        select(spinner, 2);

        // Eli has no work number: it is added at once, saved through the API, and shown.
        sheetList(sheet).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The chooser dialog's work_number choice writes into the work slot.
        ShadowDialog.getLatestDialog().findViewById(R.id.work_number).performClick();
        idle();
        Contact eli = friend("c2");
        assertEquals("5550009999", eli.getWorkNumber());
        // The save runs off the main thread; the contact's version reaching 2 marks it done before
        // the server data is read.
        waitFor(() -> eli.getVersion() == 2);
        assertEquals("5550009999", api.data.getJSONObject("contacts").getJSONArray("1001@uc3.test").getJSONObject(1).getString("work_phone"));
        // The screen now matches the entry's number to Eli, so the name and the contact row
        // change.
        assertEquals("Eli Moss", text(activity, R.id.call_history_details_name));
        assertEquals(View.VISIBLE, row(activity, "View contact information").getVisibility());
    }

    @Test
    public void sipOnlyAddToExistingContactOffersMyContacts() throws Exception {
        // Sets the sixth UI config entry to "yes" on the server, then logs in again so that the
        // app reads the changed config.
        api.data.getJSONArray("uiconfig").getJSONObject(5).put("config_value", "yes");
        logIn(api, "1001@uc3.test", "ana-pass-1");
        LinphoneActivity activity = open(new CallHistory("5550009999", "5550009999", CallHistory.RECEIVED, 0, 0, null));
        row(activity, "Add to existing contact").performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        Spinner spinner = sheet.findViewById(R.id.bottom_sheet_nav_spinner);
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals("My contacts", spinner.getAdapter().getItem(0));
        // Its one choice lists the SIP contacts.
        assertEquals(3, sheetList(sheet).getAdapter().getItemCount());
    }

    @Test
    public void aTypeThatHasANumberAsksBeforeReplacingIt() throws Exception {
        LinphoneActivity activity = open(new CallHistory("5550009999", "5550009999", CallHistory.RECEIVED, 0, 0, null));
        row(activity, "Add to existing contact").performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Position 0 of list 2 is Dana, c1, who already has a cell number.
        select(sheet.findViewById(R.id.bottom_sheet_nav_spinner), 2);
        sheetList(sheet).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Picking a filled slot opens a confirm dialog instead of saving at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.mobile_number).performClick();
        idle();
        Dialog replace = ShadowDialog.getLatestDialog();
        assertEquals("Replace cell number?", ((TextView) replace.findViewById(R.id.dialog_title)).getText().toString());
        // Both numbers in the message are formatted for display.
        assertEquals("This contact already has a cell number, (555) 123-4567. Replace it with (555) 000-9999?",
                ((TextView) replace.findViewById(R.id.dialog_message)).getText().toString());
        Contact dana = friend("c1");
        // Nothing changes before the user accepts.
        assertEquals("5551234567", dana.getCellNumber());
        replace.findViewById(R.id.dialog_accept).performClick();
        idle();
        // Accepting replaces the number locally first; the API save follows, with the version
        // reaching 2.
        assertEquals("5550009999", dana.getCellNumber());
        waitFor(() -> dana.getVersion() == 2);
        assertFalse(replace.isShowing());
    }
}

/*
 * Robolectric tests of ContactDetailsBottomSheet, the sheet that LinphoneActivity shows for a
 * Friend or a PhoneContact. Each test puts Fay Ng into an AddressBook installed by the test, logs
 * in against a fresh ApiServer so that she is read along with the friends, then builds the
 * activity. open() passes the contact and an is_phone_contact flag in a Bundle to
 * showContactDetails and finds the sheet by its tag, and rows() turns a section into "label=value"
 * strings. The tests cover rendering, favourite and delete syncing with the server, row actions,
 * reload on resume and a contact that cannot be loaded.
 */
package app.contacts.details;

import static app.contacts.details.CallHistoryDetailsTest.friend;
import static app.contacts.details.CallHistoryDetailsTest.idle;
import static app.contacts.details.CallHistoryDetailsTest.lastSession;
import static app.contacts.details.CallHistoryDetailsTest.text;
import static app.login.LoginActivityTest.logIn;
import static app.login.LoginActivityTest.resetSnackbars;
import static app.login.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import api.ApiConfig;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import db.ChatRepository;

import fournet.agileuc3.R;

import model.CallHistory;
import model.Contact;
import model.Friend;
import model.PhoneContact;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AddressBook;
import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

    private ApiServer api;
    private ActivityController<LinphoneActivity> controller;
    private LinphoneActivity activity;

    @Before
    public void setUp() throws Exception {
        resetSnackbars();
        api = new ApiServer();
        // The address book must be filled before logIn, since the login is when phone contacts are
        // read.
        addFayToTheAddressBook();
        logIn(api, "1001@uc3.test", "ana-pass-1");
        // The controller is kept so that later tests can pause and resume the same activity.
        controller = Robolectric.buildActivity(LinphoneActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    ContactDetailsBottomSheet open(Contact contact) {
        Bundle bundle = new Bundle();
        // The flag is derived from the contact's class, so the two never disagree.
        bundle.putBoolean("is_phone_contact", contact instanceof PhoneContact);
        bundle.putSerializable("contact", contact);
        // showContactDetails adds the sheet; idle() lets it commit and bind before the tag lookup.
        activity.showContactDetails(bundle);
        idle();
        return (ContactDetailsBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("contact_details");
    }

    /** The shown rows of a section, as "label=value", the first with its icon marked by "*". */
    static List<String> rows(ContactDetailsBottomSheet sheet, int layoutId) {
        ViewGroup layout = sheet.requireView().findViewById(layoutId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            // Any visible icon earns a "*", so a section where a later row also shows its icon
            // yields two marks, as the resume test expects.
            if (row.getVisibility() == View.VISIBLE) {
                rows.add((row.findViewById(R.id.contact_item_icon).getVisibility() == View.VISIBLE ? "*" : "")
                        + ((TextView) row.findViewById(R.id.contact_item_label)).getText() + "="
                        + ((TextView) row.findViewById(R.id.contact_item_value)).getText());
            }
        }
        return rows;
    }

    static View row(ContactDetailsBottomSheet sheet, int layoutId, int index) {
        // Counts every child, hidden ones too, so an index follows the layout's order rather than
        // the list from rows().
        return ((ViewGroup) sheet.requireView().findViewById(layoutId)).getChildAt(index);
    }

    /** Fay Ng in the device's address book, as data rows of her kinds: DATA1 to DATA4. */
    static void addFayToTheAddressBook() {
        // Each inner array is a mime type then DATA1 to DATA4. For phones DATA2 is the
        // ContactsContract type: 1, 0 with the DATA3 label "Boat", 7 and 12 show as Home, Boat,
        // Other and Main; for addresses 2 and 1 show as Work address and Home address.
        String[][] rows = {
                {StructuredName.CONTENT_ITEM_TYPE, null, "Fay", "Ng", null},
                {Phone.CONTENT_ITEM_TYPE, "5553334444", "1", null, null},
                {Phone.CONTENT_ITEM_TYPE, "5551110000", "0", "Boat", null},
                {Phone.CONTENT_ITEM_TYPE, "5552220000", "7", null, null},
                {Phone.CONTENT_ITEM_TYPE, "5553330000", "12", null, null},
                {StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St", "2", null, null},
                {StructuredPostal.CONTENT_ITEM_TYPE, "2 Side Rd", "1", null, null},
                {Website.CONTENT_ITEM_TYPE, "example.test", null, null, null},
                {Website.CONTENT_ITEM_TYPE, "www.fay.test", null, null, null},
                {Email.CONTENT_ITEM_TYPE, "fay@example.test", null, null, null},
                {Organization.CONTENT_ITEM_TYPE, "Acme", null, null, null}};
        AddressBook addressBook = AddressBook.install();
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            // Every row shares contact id 7, so they all belong to one contact.
            values.put(Data.CONTACT_ID, "7");
            values.put(Data.MIMETYPE, row[0]);
            for (int i = 1; i < row.length; i++) {
                // Index i fills the column "data" + i, the names behind Data.DATA1 onward; null
                // cells are stored as null.
                values.put("data" + i, row[i]);
            }
            addressBook.insert(Data.CONTENT_URI, values);
        }
    }

    /** Fay Ng, as the login read her from the address book. */
    static PhoneContact phoneContact() {
        // Fay is the only phone contact, so she is at index 0.
        return (PhoneContact) PhoneContact.allContacts.get(0);
    }

    @Test
    public void friendSheetShowsItsRowsAndIsEditable() {
        ContactDetailsBottomSheet sheet = open(friend("c1"));
        // Work is listed before Cell, both formatted, and only the first row shows the icon.
        assertEquals(Arrays.asList("*Work=(555) 765-4321", "Cell=(555) 123-4567"), rows(sheet, R.id.contact_details_number_layout));
        assertEquals(Arrays.asList("*Email=dana@example.test"), rows(sheet, R.id.contact_details_email_layout));
        // The email section's line is INVISIBLE, keeping its space, not GONE.
        assertEquals(View.INVISIBLE, sheet.requireView().findViewById(R.id.email_layout_line).getVisibility());
        assertEquals(Arrays.asList("*Dana Reyes=Edit contact"), rows(sheet, R.id.contact_details_extras_layout));
        assertEquals(Arrays.asList("*Dana Reyes=Delete contact"), rows(sheet, R.id.contact_details_delete_layout));
        // The favourite button shows for a friend; the phone contact test checks that it is GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contact_details_fab).getVisibility());
        assertEquals("Dana Reyes", ((Toolbar) sheet.requireView().findViewById(R.id.toolbar)).getTitle());
        assertEquals("Dana Reyes", activity.getSupportActionBar().getTitle());

        View bottomSheet = sheet.requireDialog().findViewById(R.id.design_bottom_sheet);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(bottomSheet).getState());
        // The sheet opens expanded, with its height set to the full display height in pixels.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, bottomSheet.getLayoutParams().height);
    }

    @Test
    public void extensionRowShowsPresenceAndStatusAndNoEditRows() {
        ContactDetailsBottomSheet sheet = open(friend("1002"));
        // Ben's extension row comes first, ahead of his work number.
        assertEquals(Arrays.asList("*Extension=1002", "Work=(555) 010-2002"), rows(sheet, R.id.contact_details_number_layout));
        View extension = row(sheet, R.id.contact_details_number_layout, 0);
        assertEquals(View.VISIBLE, extension.findViewById(R.id.contact_item_presence).getVisibility());
        assertEquals(View.VISIBLE, extension.findViewById(R.id.contact_item_status).getVisibility());
        // Only the extension row shows a status.
        assertEquals(View.GONE, row(sheet, R.id.contact_details_number_layout, 1).findViewById(R.id.contact_item_status).getVisibility());
        // Unlike Dana, Ben gets no delete row.
        assertTrue(rows(sheet, R.id.contact_details_delete_layout).isEmpty());
    }

    @Test
    public void phoneContactSheetShowsAddressesWebsitesCompanyAndCustomNumbers() {
        ContactDetailsBottomSheet sheet = open(phoneContact());
        // The custom type 0 shows its own label, Boat; the others show the standard type names.
        assertEquals(Arrays.asList("*Home=(555) 333-4444", "Boat=(555) 111-0000", "Other=(555) 222-0000", "Main=(555) 333-0000"),
                rows(sheet, R.id.contact_details_number_layout));
        assertEquals(Arrays.asList("*Email=fay@example.test"), rows(sheet, R.id.contact_details_email_layout));
        assertEquals(Arrays.asList("*Work address=1 Main St", "Home address=2 Side Rd"), rows(sheet, R.id.contact_details_address_layout));
        // Website rows show no icon, so neither is marked.
        assertEquals(Arrays.asList("Website=example.test", "Website=www.fay.test"), rows(sheet, R.id.contact_details_web_layout));
        // With no title set, the company row is labelled Company.
        assertEquals(Arrays.asList("Company=Acme"), rows(sheet, R.id.contact_details_extras_layout));
        assertEquals(View.GONE, activity.findViewById(R.id.contact_details_fab).getVisibility());

        // A changed title shows only on a new sheet: the old one is dismissed and idle() lets it
        // go before the next open.
        phoneContact().companyTitle = "Manager";
        sheet.dismiss();
        idle();
        assertEquals(Arrays.asList("Manager=Acme"), rows(open(phoneContact()), R.id.contact_details_extras_layout));
    }

    @Test
    public void favouriteTogglesTheStarRewritesTheTagsAndSyncs() throws Exception {
        Contact dana = friend("c1");
        open(dana);
        View star = activity.findViewById(R.id.contact_details_fab);
        // Dana starts as a favourite, so the first tap clears it.
        star.performClick();
        assertFalse(dana.favorite);
        assertEquals("ext", dana.tags);
        // The test polls this same object, so the server's saves must land in it.
        JSONObject saved = api.data.getJSONObject("contacts").getJSONArray("1001@uc3.test").getJSONObject(0);
        // The save is asynchronous, so the test waits for the tags instead of checking at once.
        waitFor(() -> "ext".equals(saved.optString("tags")));
        assertFalse(saved.getBoolean("favorite"));

        star.performClick();
        assertTrue(dana.favorite);
        // Favouriting appends ", fav" to the tags.
        assertEquals("ext, fav", dana.tags);
        waitFor(() -> saved.optBoolean("favorite"));

        // Unfavouriting leaves an "ext" tag even when there was none.
        Contact eli = friend("c2");
        eli.favorite = true;
        eli.tags = "fav";
        open(eli);
        star.performClick();
        assertEquals("ext", eli.tags);
    }

    @Test
    public void deleteAsksThenRemovesSyncsAndGoesBack() throws Exception {
        Contact dana = friend("c1");
        ContactDetailsBottomSheet sheet = open(dana);
        row(sheet, R.id.contact_details_delete_layout, 0).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete this contact?", ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        confirm.findViewById(R.id.dialog_cancel).performClick();
        // Cancel closes the dialog and leaves Dana in the list.
        assertFalse(confirm.isShowing());
        assertTrue(Friend.allFriends.contains(dana));

        // A chat that the messaging layer has, so that the refresh of the chats is seen.
        ChatRepository.instance.chats = new ArrayList<>();
        messaging.MessageManager.getInstance().sessions.clear();
        messaging.MessageManager.getInstance().startSession("1002", "key", true);
        row(sheet, R.id.contact_details_delete_layout, 0).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
        // Accepting deletes and then finishes the activity; the wait covers the asynchronous
        // delete.
        waitFor(activity::isFinishing);
        assertFalse(Friend.allFriends.contains(dana));
        assertEquals(1, ChatRepository.instance.chats.size());
        assertEquals("Contact deleted", app.login.LoginActivityTest.snackbarText(activity));
        // The server is left with one contact for this user.
        waitFor(() -> api.data.optJSONObject("contacts").optJSONArray("1001@uc3.test").length() == 1);
    }

    @Test
    public void rowTapsCallChatMailOpenAndEdit() {
        ContactDetailsBottomSheet sheet = open(friend("c1"));
        row(sheet, R.id.contact_details_number_layout, 0).findViewById(R.id.contact_item_chat).performClick();
        assertTrue(lastSession().chat);
        // Unlike the call history screen, the key here starts with the number as displayed, "(555)
        // 765-4321".
        assertEquals(ApiConfig.hash("(555) 765-43211001@uc3.test15550100100uc3.test"), lastSession().name);

        row(sheet, R.id.contact_details_email_layout, 0).performClick();
        // The email row starts an intent whose data's scheme-specific part is the address.
        assertEquals("dana@example.test", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());

        row(sheet, R.id.contact_details_extras_layout, 0).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // Edit starts an intent with the custom action "edit_contact_from_call", carrying the
        // contact and its first number unformatted.
        assertEquals("edit_contact_from_call", edit.getAction());
        assertEquals(friend("c1"), edit.getSerializableExtra("contact"));
        assertEquals("5557654321", edit.getStringExtra("contact_number"));

        row(sheet, R.id.contact_details_number_layout, 0).performClick();
        idle();
        assertEquals("(555) 765-4321", lastSession().address);
        assertFalse(lastSession().chat);
        // Calling closes the sheet, and the session address is the formatted number as shown.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("contact_details"));

        ContactDetailsBottomSheet ben = open(friend("1002"));
        row(ben, R.id.contact_details_number_layout, 0).findViewById(R.id.contact_item_chat).performClick();
        // An extension chats under the same key as from the call history screen.
        assertEquals(ApiConfig.hash("1001@uc3.test1002@uc3.testuc3.test"), lastSession().name);
        // The sheet is dismissed before another open, so the tag lookup finds the new sheet.
        ben.dismiss();
        idle();

        ContactDetailsBottomSheet fay = open(phoneContact());
        row(fay, R.id.contact_details_address_layout, 0).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The address is URL-encoded into a geo query with 0,0 coordinates.
        assertEquals("geo:0,0?q=1%20Main%20St", map.getDataString());
        row(fay, R.id.contact_details_web_layout, 0).performClick();
        assertEquals("http://example.test", shadowOf(activity).getNextStartedActivity().getDataString());
        row(fay, R.id.contact_details_web_layout, 1).performClick();
        assertEquals("http://www.fay.test", shadowOf(activity).getNextStartedActivity().getDataString());
        row(fay, R.id.contact_details_email_layout, 0).performClick();
        assertEquals("fay@example.test", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void aNumberOfTheAddressBookShowsItsContactOnVoicemailAndCallHistory() throws Exception {
        // 5553334444 is Fay's home number, so the voicemail screen finds her and labels the number
        // Home.
        LinphoneActivity voicemail = VoicemailDetailsTest.open(VoicemailDetailsTest.voicemail("5553334444", "Fay Ng", "5"));
        assertEquals("Fay Ng", text(voicemail, R.id.voicemail_details_name));
        assertEquals("Home", text(voicemail, R.id.voicemail_details_number_type));
        assertEquals("FN", text(voicemail, R.id.voicemail_details_image_initials));
        voicemail.findViewById(R.id.voicemail_details_contact_layout).performClick();
        idle();
        ContactDetailsBottomSheet sheet = (ContactDetailsBottomSheet) voicemail.getSupportFragmentManager().findFragmentByTag("contact_details");
        // Only Fay's sheet has a Company row, which shows that the phone contact was passed on.
        assertEquals(Arrays.asList("Company=Acme"), rows(sheet, R.id.contact_details_extras_layout));

        // The call history screen finds her from the raw number as well.
        LinphoneActivity history = CallHistoryDetailsTest.open(new CallHistory("5553334444", "5553334444", CallHistory.RECEIVED, 0, 0, null));
        assertEquals("Fay Ng", text(history, R.id.call_history_details_name));
        CallHistoryDetailsTest.row(history, "View contact information").performClick();
        idle();
        sheet = (ContactDetailsBottomSheet) history.getSupportFragmentManager().findFragmentByTag("contact_details");
        assertEquals(Arrays.asList("*Work address=1 Main St", "Home address=2 Side Rd"), rows(sheet, R.id.contact_details_address_layout));
    }

    @Test
    public void withoutThePermissionTheLoginListsNoPhoneContact() throws Exception {
        // With READ_CONTACTS denied, logging in again lists no phone contact even though Fay is in
        // the address book.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        logIn(api, "1001@uc3.test", "ana-pass-1");
        assertTrue(PhoneContact.allContacts.isEmpty());
    }

    @Test
    public void resumeAfterAChangeLoadsTheContactAgain() throws Exception {
        Contact dana = friend("c1");
        ContactDetailsBottomSheet sheet = open(dana);
        // The changed friend adds a home number, blanks the cell and has two emails, at version 2.
        JSONObject changed = new JSONObject().put("id", "c1").put("first_name", "Dana").put("last_name", "Reyes")
                .put("work_phone", "5557654321").put("home_phone", "5558887777").put("cell_phone", "")
                .put("emails", new org.json.JSONArray().put("new@example.test").put("second@example.test"))
                .put("status", -1).put("version", 2);
        sheet.requireArguments().putSerializable("contact", new Friend(changed));
        // The sheet reads this static flag on resume and clears it after reloading from its
        // arguments.
        ContactDetailsBottomSheet.needsReload = true;
        controller.pause().resume();
        idle();
        // The row that appears starts its section again, as the resume before it cleared the icon flags.
        assertEquals(Arrays.asList("*Work=(555) 765-4321", "*Home=(555) 888-7777"), rows(sheet, R.id.contact_details_number_layout));
        assertEquals(Arrays.asList("*Email=new@example.test", "Email=second@example.test"), rows(sheet, R.id.contact_details_email_layout));
        assertFalse(ContactDetailsBottomSheet.needsReload);

        // The same numbers under a new name: the edit and delete rows follow the name.
        sheet.requireArguments().putSerializable("contact", new Friend(changed.put("first_name", "Dee")));
        ContactDetailsBottomSheet.needsReload = true;
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("*Dee Reyes=Edit contact"), rows(sheet, R.id.contact_details_extras_layout));
        assertEquals(Arrays.asList("*Dee Reyes=Delete contact"), rows(sheet, R.id.contact_details_delete_layout));

        // Without a reload nothing changes.
        controller.pause().resume();
        idle();
        // needsReload was cleared by the last reload, so the name stays Dee.
        assertEquals(Arrays.asList("*Dee Reyes=Edit contact"), rows(sheet, R.id.contact_details_extras_layout));
    }

    @Test
    public void aContactThatCannotBeLoadedShowsAnErrorAndGoesBack() {
        // A bundle without "contact" is the case that cannot be loaded.
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_phone_contact", false);
        activity.showContactDetails(bundle);
        idle();
        // The failure finishes the activity and shows the snackbar message.
        assertTrue(activity.isFinishing());
        assertEquals("The contact could not be loaded", app.login.LoginActivityTest.snackbarText(activity));
    }
}

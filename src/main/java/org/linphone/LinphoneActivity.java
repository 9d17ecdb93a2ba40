/*
 * Hosts the main screen and routes intents and fragment requests to the right place. Each
 * launching or new intent is checked for four independent cases: a call history entry or a
 * voicemail opens its detail fragment, an edit action opens the device's contacts editor, and a
 * chat address starts a chat session. Public methods give fragments one place to start calls and
 * chats, show messages and contact details, and adjust the toolbar.
 */
package org.linphone;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.contacts.details.CallHistoryDetailsFragment;
import app.contacts.details.ContactDetailsBottomSheet;
import app.contacts.details.VoicemailDetailsFragment;

import com.google.android.material.snackbar.Snackbar;

import fournet.agileuc3.R;

import messaging.MessageManager;

import model.CallHistory;
import model.Contact;
import model.Friend;

import utils.ContactLookup;

import viewmodel.ContactViewModel;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main activity that a login reaches. Started with a "call_history" or "voicemail" extra it
 * opens that entry's detail screen. Calls and chats go to the messaging layer, and new or edited
 * phone contacts to the device's contacts app.
 */
public class LinphoneActivity extends AppCompatActivity {

    /**
     * Runs submitted tasks one at a time, in the order they are submitted, on one thread reachable
     * from anywhere in the app.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // On recreation the fragment manager restores the shown screen, and handling the intent
        // again would repeat its actions, such as reopening the contacts editor.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent still returns the old intent, so the new one is handled directly.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        CallHistory callHistory = (CallHistory) intent.getSerializableExtra("call_history");
        if (callHistory != null) {
            // The entry's own contact is preferred; otherwise the contact is looked up by the
            // call's address. The result reaches the detail screen through the activity-scoped
            // view model.
            new ViewModelProvider(this).get(ContactViewModel.class).setContact(callHistory.contact != null
                    ? callHistory.contact : ContactLookup.findByNumber(callHistory.address));
            showScreen(new CallHistoryDetailsFragment(), "call_history", callHistory);
        }
        // The checks are not exclusive: an intent carrying both entries ends up showing the
        // voicemail, because its replace runs last.
        Serializable voicemail = intent.getSerializableExtra("voicemail");
        if (voicemail != null) {
            showScreen(new VoicemailDetailsFragment(), "voicemail", voicemail);
        }
        if ("edit_contact_from_call".equals(intent.getAction())) {
            startActivity(contactEditor(intent.getStringExtra("contact_number")));
        }
        String chatAddress = intent.getStringExtra("display_chat_from_call");
        if (chatAddress != null) {
            showChat(chatAddress, null, chatAddress);
        }
    }

    /** The device's contacts app, to add the number to a contact or edit it. */
    private static Intent contactEditor(String number) {
        return new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                .putExtra(ContactsContract.Intents.Insert.PHONE, number);
    }

    private void showScreen(Fragment screen, String key, Serializable entry) {
        Bundle args = new Bundle();
        args.putSerializable(key, entry);
        screen.setArguments(args);
        // replace swaps out whatever sits in the container, and the transaction is not added to
        // the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, screen).commit();
    }

    public void placeCall(String address, String displayName) {
        MessageManager.getInstance().startSession(address, displayName, false);
    }

    public void showChat(String address, String name, String sessionKey) {
        // Passing true marks a chat session, where placeCall passes false.
        MessageManager.getInstance().startSession(address, sessionKey, true);
    }

    /** The duration is a Snackbar length. */
    public void showMessage(String text, int duration) {
        Snackbar.make(findViewById(R.id.main_container), text, duration).show();
    }

    public void showContactDetails(Bundle bundle) {
        ContactDetailsBottomSheet sheet = new ContactDetailsBottomSheet();
        sheet.setArguments(bundle);
        sheet.show(getSupportFragmentManager(), "contact_details");
    }

    public void refreshNavigation() {
        invalidateOptionsMenu();
    }

    public void setNavigationVisible(boolean visible) {
        findViewById(R.id.nav_spinner).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateToolbarMenu(boolean shown) {
        toolbar.getMenu().setGroupVisible(Menu.NONE, shown);
    }

    public void addNewContact(String address) {
        startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.PHONE, address));
    }

    /**
     * Sets the number of the type (1 work, 2 mobile, 3 home) on the contact and saves it: a
     * Friend through the API, a phone contact in the device's contacts app. The contact then
     * becomes the selected one.
     */
    public void addNumberToContact(Contact contact, int type, String number) {
        // Type 2 sets the cell number, 3 the home number, and 1 or any other value the work
        // number.
        if (type == 2) {
            contact.setCellNumber(number);
        }
        else if (type == 3) {
            contact.setHomeNumber(number);
        }
        else {
            contact.setWorkNumber(number);
        }
        if (contact instanceof Friend) {
            // Friends are saved to the API asynchronously. Other contacts open the device's editor
            // with the number and name filled in, for the user to confirm.
            Friend.sync(this, "update", (Friend) contact, "");
        }
        else {
            startActivity(contactEditor(number).putExtra(ContactsContract.Intents.Insert.NAME, contact.getDisplayName(this)));
        }
        // The contact becomes selected right away, before the API answers or the editor returns.
        new ViewModelProvider(this).get(ContactViewModel.class).setContact(contact);
    }
}

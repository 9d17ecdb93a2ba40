/*
 * Shows one contact's details in a full-height bottom sheet, with a data-bound row for each
 * extension, phone number, custom number, email, address, website and company, plus edit and
 * delete rows when the contact can be edited. onCreate reads the serialized contact and the
 * is_phone_contact flag from the arguments. onCreateView then inflates rows into per-section
 * layouts, and shared flags give the section icon to only the first row of each section. onResume
 * reloads the contact when the static needsReload flag is set and updates the existing rows in
 * place. The inner ContactActions object is bound to the rows and starts calls, chats, emails,
 * maps, web pages, editing and deletion.
 */
package app.contacts.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.netsapiens.snapmobileandroid.utilities.uicomponents.CustomSpinner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

import api.ApiConfig;
import bindings.CompanyItemBinding;
import bindings.ContactItemBinding;
import db.ChatRepository;
import fournet.agileuc3.R;
import items.ContactSheetListener;
import items.DetailItem;
import logging.AppLogger;
import messaging.MessageManager;
import model.ApiSession;
import model.Contact;
import model.Friend;
import model.PhoneContact;
import model.SavedNumber;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;

import util.PhoneNumberFormatter;
import util.PreferenceReader;
import viewmodel.ContactViewModel;

public class ContactDetailsBottomSheet extends BottomSheetDialogFragment implements ContactSheetListener {

    /**
     * Set to the sheet in every onResume, and created lazily by getInstance. Because it is static
     * it still refers to the last resumed sheet after that sheet is gone.
     */
    private static ContactDetailsBottomSheet currentInstance;

    /**
     * Scoped to this fragment. It receives the current contact from loadContact and again at the
     * end of onCreate.
     */
    private ContactViewModel viewModel;
    /**
     * The parent passed to onCreateView, kept so every row inflated later is inflated against it
     * (attach false) and gets matching layout params.
     */
    private ViewGroup container;
    private View rootView;
    private FloatingActionButton favoriteButton;
    private Toolbar toolbar;
    private ContactActions actions;
    private SharedPreferences preferences;

    /**
     * Each flag is set by the first row built in its section, which then carries the section icon
     * and section-start styling. onResume clears the call and email flags again.
     */
    private boolean callIconShown;
    private boolean emailIconShown;
    private boolean addressIconShown;

    private LinearLayout numbersLayout;
    private LinearLayout emailsLayout;

    /**
     * Every custom-number row is kept here so a later reload can hide them all when the contact's
     * other numbers change.
     */
    private ArrayList<DetailItem> customNumberItems = new ArrayList<>();

    /**
     * Read from the arguments in onCreate. loadContact sets canEdit to its negation, so only
     * non-phone contacts (Friends) get the favorite button and the edit and delete rows.
     */
    private boolean isPhoneContact = false;
    private boolean canEdit;

    /**
     * Set from outside the sheet. onResume reloads the contact from the arguments when it is true
     * and always clears it afterwards.
     */
    public static boolean needsReload = false;

    // items for updating any field
    private DetailItem
            extensionItem,
            workNumberItem,
            cellNumberItem,
            homeNumberItem,
            emailItem,
            workAddressItem,
            homeAddressItem,
            websiteItem,
            companyItem,
            editItem,
            deleteItem;

    /**
     * A PhoneContact when isPhoneContact is true, otherwise a Friend. Several methods cast it to
     * one of those types on that basis.
     */
    private Contact contact;

    /**
     * Forwards the sheet window's focus to LinphoneService. It is added in onCreateView and
     * onResume and removed in onPause, onDismiss and onDestroy.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            AppLogger.debug("ContactDetailsFragment", "hasFocus: " + hasFocus);
            LinphoneService.setWindowFocus(hasFocus);
        }
    };

    /**
     * Adds a row for a number that appeared after the sheet was built: 1 is work, 2 is cell and 3
     * is home, and any other value adds nothing. Each case first checks that the number is
     * non-empty, and it uses the fragment's own inflater because no inflater is passed in.
     */
    private void addNumberItem(int type) {
        switch (type) {
            case 1:
                if (!"".equals(contact.getWorkNumber())) {
                    ContactItemBinding binding = DataBindingUtil.inflate(getLayoutInflater(),
                            R.layout.item_contact_details_bottom_sheet, container, false);
                    binding.setActions(actions);

                    workNumberItem = new DetailItem();
                    workNumberItem.setCallable(true);
                    if (ApiSession.isMessagingEnabled(getContext())) {
                        workNumberItem.setMessageable(true);
                    }
                    // The shared flag decides whether this row opens the numbers section with the
                    // call icon. Whichever number row is built first takes the icon.
                    if (!callIconShown) {
                        callIconShown = true;
                        workNumberItem.setIconShown(true);
                        workNumberItem.setSectionStart(true);
                        workNumberItem.setIcon(R.drawable.ic_call_white_36dp);
                    }
                    workNumberItem.setValue(PhoneNumberFormatter.format(contact.getWorkNumber()));
                    workNumberItem.setLabel(getResources().getString(R.string.work_number));
                    binding.setItem(workNumberItem);

                    numbersLayout.addView(binding.getRoot());
                }
                break;

            case 2:
                if (!"".equals(contact.getCellNumber())) {
                    ContactItemBinding binding = DataBindingUtil.inflate(getLayoutInflater(),
                            R.layout.item_contact_details_bottom_sheet, container, false);
                    binding.setActions(actions);

                    cellNumberItem = new DetailItem();
                    cellNumberItem.setCallable(true);
                    if (ApiSession.isMessagingEnabled(getContext())) {
                        cellNumberItem.setMessageable(true);
                    }
                    if (!callIconShown) {
                        callIconShown = true;
                        cellNumberItem.setIconShown(true);
                        cellNumberItem.setSectionStart(true);
                        cellNumberItem.setIcon(R.drawable.ic_call_white_36dp);
                    }
                    cellNumberItem.setValue(PhoneNumberFormatter.format(contact.getCellNumber()));
                    cellNumberItem.setLabel(getResources().getString(R.string.cell_number));
                    binding.setItem(cellNumberItem);

                    numbersLayout.addView(binding.getRoot());
                }
                break;

            case 3:
                if (!"".equals(contact.getHomeNumber())) {
                    ContactItemBinding binding = DataBindingUtil.inflate(getLayoutInflater(),
                            R.layout.item_contact_details_bottom_sheet, container, false);
                    binding.setActions(actions);

                    homeNumberItem = new DetailItem();
                    homeNumberItem.setCallable(true);
                    if (ApiSession.isMessagingEnabled(getContext())) {
                        homeNumberItem.setMessageable(true);
                    }
                    if (!callIconShown) {
                        callIconShown = true;
                        homeNumberItem.setIconShown(true);
                        homeNumberItem.setSectionStart(true);
                        homeNumberItem.setIcon(R.drawable.ic_call_white_36dp);
                    }
                    homeNumberItem.setValue(PhoneNumberFormatter.format(contact.getHomeNumber()));
                    homeNumberItem.setLabel(getResources().getString(R.string.home_number));
                    binding.setItem(homeNumberItem);

                    numbersLayout.addView(binding.getRoot());
                }
                break;

        }
    }

    /**
     * Builds the cell-number row while the view is first created. The caller has already checked
     * that the number is non-empty, so this method does not check it again.
     */
    private void addCellNumber(LayoutInflater inflater) {
        ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);

        cellNumberItem = new DetailItem();
        cellNumberItem.setCallable(true);
        if (ApiSession.isMessagingEnabled(getContext())) {
            cellNumberItem.setMessageable(true);
        }
        if (!callIconShown) {
            callIconShown = true;
            cellNumberItem.setIconShown(true);
            cellNumberItem.setSectionStart(true);
            cellNumberItem.setIcon(R.drawable.ic_call_white_36dp);
        }
        cellNumberItem.setValue(PhoneNumberFormatter.format(contact.getCellNumber()));
        cellNumberItem.setLabel(getResources().getString(R.string.cell_number));
        binding.setItem(cellNumberItem);

        numbersLayout.addView(binding.getRoot());
    }

    /**
     * Uses CompanyItemBinding on the shared row layout and sets no actions, so the company row
     * only displays text. The PhoneContact casts limit it to phone contacts, which onCreateView
     * ensures through !canEdit.
     */
    private void addCompany(LayoutInflater inflater, LinearLayout layout) {
        rootView.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
        companyItem = new DetailItem();
        CompanyItemBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_contact_details_bottom_sheet, container, false);
        companyItem.setValue(((PhoneContact) contact).getCompany());
        // The company title serves as the label when it is non-empty; otherwise the generic
        // company-name string is used.
        if (!"".equals(((PhoneContact) contact).getCompanyTitle())) {
            companyItem.setLabel(((PhoneContact) contact).getCompanyTitle());
        } else {
            companyItem.setLabel(getResources().getString(R.string.company_name));
        }
        binding.setItem(companyItem);
        layout.addView(binding.getRoot());
    }

    /**
     * customNumbers holds ';'-separated "label:phone" entries. For example,
     * "Office:5551234567;:5559876543" yields an Office row and a row with the default label.
     * Entries with an empty phone part are skipped. Each entry must contain a colon, because
     * indexOf returns -1 otherwise and substring(0, -1) throws.
     */
    private void addCustomNumbers(LayoutInflater inflater) {
        ArrayList<String> numbers = new ArrayList<>(Arrays.asList(contact.customNumbers.split(";")));
        for (String number : numbers) {
            String label = number.substring(0, number.indexOf(":"));
            String phone = number.substring(number.indexOf(":") + 1);
            if (phone.equals("")) {
                continue;
            }
            // Both an empty label and the literal text "null" fall back to the default contact
            // label.
            if (label.equals("") || label.equals("null")) {
                label = getString(R.string.default_contact_label);
            }
            ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                    R.layout.item_contact_details_bottom_sheet, container, false);
            DetailItem item = new DetailItem();
            binding.setActions(actions);

            item.setCallable(true);
            if (ApiSession.isMessagingEnabled(getContext())) {
                item.setMessageable(true);
            }
            if (!callIconShown) {
                callIconShown = true;
                item.setIconShown(true);
                item.setSectionStart(true);
                item.setIcon(R.drawable.ic_call_white_36dp);
            }
            item.setValue(PhoneNumberFormatter.format(phone));
            item.setLabel(label);
            binding.setItem(item);
            // Recorded so hasContactChanged and updateNumberItems can hide these rows later. The
            // list is never cleared, so rows from earlier builds stay in it.
            customNumberItems.add(item);
            numbersLayout.addView(binding.getRoot());
        }
    }

    /**
     * Type 5 marks this as the delete row for the row's bound actions. onCreateView adds it only
     * for editable contacts whose status is -1.
     */
    private void addDeleteItem(LayoutInflater inflater, LinearLayout layout) {
        deleteItem = new DetailItem();
        ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);

        deleteItem.setOpenable(true);
        deleteItem.setType(5);
        // Reveals the divider above the delete section, which stays hidden unless this row exists.
        rootView.findViewById(R.id.contact_details_delete_line).setVisibility(View.VISIBLE);
        deleteItem.setIconShown(true);
        deleteItem.setSectionStart(true);
        deleteItem.setIcon(R.drawable.baseline_delete_white_36);
        deleteItem.setValue(getResources().getString(R.string.delete_contact));
        deleteItem.setLabel(contact.getDisplayName(getContext()));
        binding.setItem(deleteItem);

        layout.addView(binding.getRoot());


    }

    /**
     * Type 4 marks this as the edit row. It always opens its section with the edit icon, and its
     * label is the contact's display name, which updateItemSubtitles keeps current.
     */
    private void addEditItem(LayoutInflater inflater, LinearLayout layout) {
        editItem = new DetailItem();
        ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);

        editItem.setOpenable(true);
        editItem.setType(4);
        rootView.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
        editItem.setIconShown(true);
        editItem.setSectionStart(true);
        editItem.setIcon(R.drawable.baseline_edit_white_36);
        editItem.setValue(getResources().getString(R.string.edit_contact));
        editItem.setLabel(contact.getDisplayName(getContext()));
        binding.setItem(editItem);

        layout.addView(binding.getRoot());
    }

    /**
     * Builds one row per entry in contact.emails, with type 1 so the row's action opens an email.
     * An empty entry still gets a row, but that row is made invisible.
     */
    private void addEmails(LayoutInflater inflater) {
        for (int i = 0; i < contact.emails.size(); i++) {
            ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                    R.layout.item_contact_details_bottom_sheet, container, false);
            emailItem = new DetailItem();
            binding.setActions(actions);
            emailItem.setType(1);
            emailItem.setOpenable(true);
            binding.setActions(actions);
            if (!emailIconShown) {
                emailIconShown = true;
                emailItem.setIconShown(true);
                emailItem.setSectionStart(true);
                emailItem.setIcon(R.drawable.baseline_email_white_36);
            }
            // Every iteration sets the email divider, so the last entry decides the result: a list
            // ending in "" leaves the divider invisible even if earlier entries were shown.
            if (contact.emails.get(i).equals("")) {
                emailItem.setVisible(false);
                rootView.findViewById(R.id.email_layout_line).setVisibility(View.INVISIBLE);
            } else {
                rootView.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
                emailItem.setValue(contact.emails.get(i));
                emailItem.setLabel(getResources().getString(R.string.email));
            }
            binding.setItem(emailItem);

            emailsLayout.addView(binding.getRoot());
        }
    }

    /**
     * The extension row is callable, can be messaged when messaging is enabled, and is the only
     * row that shows presence and status.
     */
    private void addExtensionItem(LayoutInflater inflater) {
        ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);

        extensionItem = new DetailItem();
        extensionItem.setCallable(true);
        if (ApiSession.isMessagingEnabled(getContext())) {
            extensionItem.setMessageable(true);
        }
        if (!callIconShown) {
            callIconShown = true;
            extensionItem.setIconShown(true);
            extensionItem.setSectionStart(true);
            extensionItem.setIcon(R.drawable.ic_call_white_36dp);
        }
        extensionItem.setValue(PhoneNumberFormatter.format(contact.getExtension()));
        extensionItem.setLabel(getResources().getString(R.string.extension));

        // negative states show no presence
        if (contact.status >= 0) {
            // Maps status to a presence state: 0 stays 0, 2 stays 2, and any other non-negative
            // value becomes 1. For example, status 5 shows state 1, while status -1 skips this
            // block and shows no presence.
            switch (contact.status) {
                case 0:
                    extensionItem.setPresenceState(0);
                    extensionItem.setPresenceShown(true);
                    extensionItem.setPresenceEnabled(true);
                    break;

                case 2:
                    extensionItem.setPresenceState(2);
                    extensionItem.setPresenceShown(true);
                    extensionItem.setPresenceEnabled(true);
                    break;

                default:
                    extensionItem.setPresenceState(1);
                    extensionItem.setPresenceShown(true);
                    extensionItem.setPresenceEnabled(true);
                    break;
            }
        }

        // The status indicator is shown and enabled only when the contact reports a status for
        // this context.
        if (contact.hasStatus(getContext())) {
            extensionItem.setStatusShown(true);
            extensionItem.setStatusEnabled(true);
        }

        binding.setItem(extensionItem);

        numbersLayout.addView(binding.getRoot());
    }

    /**
     * Home and work address rows share type 2 and the address-section flag, so whichever is built
     * first shows the place icon and reveals the address divider.
     */
    private void addHomeAddress(LayoutInflater inflater, LinearLayout layout) {
        homeAddressItem = new DetailItem();
        ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);

        homeAddressItem.setOpenable(true);
        homeAddressItem.setType(2);
        if (!addressIconShown) {
            addressIconShown = true;
            rootView.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
            homeAddressItem.setIconShown(true);
            homeAddressItem.setSectionStart(true);
            homeAddressItem.setIcon(R.drawable.baseline_place_white_36);
        }
        homeAddressItem.setValue(((PhoneContact) contact).getHomeAddress());
        homeAddressItem.setLabel(getResources().getString(R.string.home_address));
        binding.setItem(homeAddressItem);
        layout.addView(binding.getRoot());
    }

    private void addHomeNumber(LayoutInflater inflater) {
        ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_contact_details_bottom_sheet, container, false);
        homeNumberItem = new DetailItem();
        binding.setActions(actions);

        homeNumberItem.setCallable(true);
        if (ApiSession.isMessagingEnabled(getContext())) {
            homeNumberItem.setMessageable(true);
        }
        if (!callIconShown) {
            callIconShown = true;
            homeNumberItem.setIconShown(true);
            homeNumberItem.setSectionStart(true);
            homeNumberItem.setIcon(R.drawable.ic_call_white_36dp);
        }
        homeNumberItem.setValue(PhoneNumberFormatter.format(contact.getHomeNumber()));
        homeNumberItem.setLabel(getResources().getString(R.string.home_number));
        binding.setItem(homeNumberItem);

        numbersLayout.addView(binding.getRoot());
    }

    /**
     * Builds one openable type-3 row per website. The web divider is set visible on every pass,
     * which is harmless because the result is the same each time.
     */
    private void addWebsites(LayoutInflater inflater, LinearLayout layout) {
        for (int i = 0; i < ((PhoneContact) contact).websites.size(); i++) {
            rootView.findViewById(R.id.contact_details_web_line).setVisibility(View.VISIBLE);
            websiteItem = new DetailItem();
            ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                    R.layout.item_contact_details_bottom_sheet, container, false);
            binding.setActions(actions);
            websiteItem.setOpenable(true);
            websiteItem.setType(3);
            websiteItem.setValue(((PhoneContact) contact).websites.get(i));
            websiteItem.setLabel(getResources().getString(R.string.any_website));
            binding.setItem(websiteItem);

            layout.addView(binding.getRoot());
        }
    }

    private void addWorkAddress(LayoutInflater inflater, LinearLayout layout) {
        workAddressItem = new DetailItem();
        ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);
        workAddressItem.setOpenable(true);
        workAddressItem.setType(2);
        if (!addressIconShown) {
            addressIconShown = true;
            rootView.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
            workAddressItem.setIconShown(true);
            workAddressItem.setSectionStart(true);
            workAddressItem.setIcon(R.drawable.baseline_place_white_36);

        }
        workAddressItem.setValue(((PhoneContact) contact).getWorkAddress());
        workAddressItem.setLabel(getResources().getString(R.string.work_address));
        binding.setItem(workAddressItem);
        layout.addView(binding.getRoot());
    }

    private void addWorkNumber(LayoutInflater inflater) {
        ContactItemBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);

        workNumberItem = new DetailItem();
        workNumberItem.setCallable(true);
        if (ApiSession.isMessagingEnabled(getContext())) {
            workNumberItem.setMessageable(true);
        }
        if (!callIconShown) {
            callIconShown = true;
            workNumberItem.setIconShown(true);
            workNumberItem.setSectionStart(true);
            workNumberItem.setIcon(R.drawable.ic_call_white_36dp);
        }
        workNumberItem.setValue(PhoneNumberFormatter.format(contact.getWorkNumber()));
        workNumberItem.setLabel(getResources().getString(R.string.work_number));
        binding.setItem(workNumberItem);

        numbersLayout.addView(binding.getRoot());
    }

    /**
     * Returns true when the extension, any number, the email count, any email at the same
     * position, or the display name differs. A null on either side skips that field's comparison,
     * and a null contact returns false. When the names match, it updates rows directly and returns
     * false. For example, if only the other numbers differ, the custom rows are hidden and false
     * is returned.
     */
    private boolean hasContactChanged(Contact oldContact, Contact newContact) {
        if (oldContact == null) {
            return false;
        }
        else if (newContact == null) {
            return false;
        }
        else if (oldContact.getExtension() != null && newContact.getExtension() != null && !oldContact.getExtension().equals(newContact.getExtension())) {
            return true;
        }
        else if (oldContact.getWorkNumber() != null && newContact.getWorkNumber() != null && !oldContact.getWorkNumber().equals(newContact.getWorkNumber())) {
            return true;
        }
        else if (oldContact.getCellNumber() != null && newContact.getCellNumber() != null && !oldContact.getCellNumber().equals(newContact.getCellNumber())) {
            return true;
        }
        else if (oldContact.getHomeNumber() != null && newContact.getHomeNumber() != null && !oldContact.getHomeNumber().equals(newContact.getHomeNumber())) {
            return true;
        }
        else if (oldContact.emails.size() != newContact.emails.size()) {
            return true;
        }

        // The count check above has already returned when the sizes differ, so index i is valid in
        // the old list too.
        for (int i = 0; i < newContact.getEmails().size(); i++) {
            if (oldContact.getEmails().get(i) != null && newContact.getEmails().get(i) != null && !oldContact.getEmails().get(i).equals(newContact.getEmails().get(i))) {
                return true;
            }
        }

        if (oldContact.getDisplayName(getContext()) != null && newContact.getDisplayName(getContext()) != null) {
            if (!oldContact.getDisplayName(getContext()).equals(newContact.getDisplayName(getContext()))) {
                return true;
            }
            else {
                // add item as needed if contact has updated
                if (oldContact.getCellNumber().equals("") && !newContact.getCellNumber().equals("")) {
                    addNumberItem(2);
                }
                if (oldContact.getHomeNumber().equals("") && !newContact.getHomeNumber().equals("")) {
                    addNumberItem(3);
                }
                if (!oldContact.getWorkNumber().equals("") && newContact.getWorkNumber().equals("")) {
                    hideItem(workNumberItem);
                }
                if (!oldContact.getCellNumber().equals("") && newContact.getCellNumber().equals("")) {
                    hideItem(cellNumberItem);
                }
                if (!oldContact.getHomeNumber().equals("") && newContact.getHomeNumber().equals("")) {
                    hideItem(homeNumberItem);
                }
                // Custom rows are hidden unless both contacts are PhoneContacts with equal
                // otherNumbers. A Friend on either side therefore always hides them.
                if (!(oldContact instanceof PhoneContact) || !(newContact instanceof PhoneContact)
                        || !((PhoneContact) oldContact).otherNumbers.equals(((PhoneContact) newContact).otherNumbers)) {

                    for (DetailItem item : customNumberItems) {
                        hideItem(item);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tolerates null because each item field is assigned only when its row was actually built.
     */
    private void hideItem(DetailItem item) {
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Replaces the serialized copy with the entry in PhoneContact.allContacts that has the same
     * display name; with duplicate names, the first match wins. It falls back to the argument
     * itself when nothing matches or when the list is modified during the loop. Both paths cast to
     * PhoneContact, so the argument must be one.
     */
    private PhoneContact findExistingContact(Contact selectedContact) {
        try {
            for (Contact c : PhoneContact.allContacts) {
                if (c.getDisplayName(getContext()).equals(selectedContact.getDisplayName(getContext()))) {
                    return (PhoneContact) c;
                }
            }
            return (PhoneContact) selectedContact;
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            return (PhoneContact) selectedContact;
        }
    }

    /**
     * A new instance made here has no arguments. Those must be set before the sheet is shown,
     * because onCreate reads them without a null check.
     */
    public static ContactDetailsBottomSheet getInstance() {
        if (currentInstance == null) {
            currentInstance = new ContactDetailsBottomSheet();
        }
        return currentInstance;
    }

    /**
     * Requires the fragment's context to be an Activity, since the display metrics come from that
     * activity's window manager.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Returns true when the part before any '@' is at least ten characters long. For example,
     * "5551234567@host" gives true, "201@domain" gives false, and null or "" gives false.
     */
    private boolean isPhoneNumber(String sipAddress) {
        if (sipAddress != null && !sipAddress.equals("")) {
            String sip = sipAddress;
            if (sipAddress.contains("@")) {
                sip = sipAddress.substring(0, sipAddress.indexOf("@"));
            }
            if (sip.length() >= 10) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Collects participant ids, sorts them, concatenates them, removes commas and hashes the
     * result, so the id does not depend on the order the ids were added in. For a non-phone
     * address it uses the domain, user@domain and recipient@domain. For a phone number it uses the
     * recipient, the saved SMS number, user@domain and the domain.
     */
    private String buildSessionId(String addressOfRecipient) {
        ArrayList<String> ids = new ArrayList<String>();

        if (!isPhoneNumber(addressOfRecipient)) {
            ids.add(ApiSession.getDomain());
            ids.add(ApiSession.getUser() + "@" + ApiSession.getDomain());
            ids.add(addressOfRecipient + "@" + ApiSession.getDomain());
        } else {
            SavedNumber savedNumber = null;
            // The saved SMS number is picked by the index stored under "Saved SMS Number" (default
            // 0). That index must be within the configured list, or get throws.
            if (ApiSession.config.getSmsNumbers() != null && !ApiSession.config.getSmsNumbers().isEmpty()) {
                savedNumber = ApiSession.config.getSmsNumbers().get(PreferenceReader.getInt(preferences,
                        "Saved SMS Number", 0));
            }
            // A ten-character address gets a leading 1. For example, 5551234567 becomes
            // 15551234567, so it matches the 11-digit form used in the id.
            if (addressOfRecipient.length() == 10) {
                addressOfRecipient = "1" + addressOfRecipient;
            }
            ids.add(addressOfRecipient);
            if (savedNumber != null) {
                ids.add(savedNumber.getNumber());
            }
            ids.add(ApiSession.getUser() + "@" + ApiSession.getDomain());
            ids.add(ApiSession.getDomain());
        }
        // Natural String order, comparing character by character. For example, "15551234567" sorts
        // before any id that starts with a letter.
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        String concatenatedDids = "";
        for (int i = 0; i < ids.size(); i++) {
            concatenatedDids += ids.get(i);
        }
        // Commas are stripped only after concatenation, so a comma inside any single id is removed
        // as well.
        String cleanedDids = concatenatedDids.replaceAll(",", "");
        AppLogger.debug("Session id before hash", cleanedDids);
        return ApiConfig.hash(cleanedDids);
    }

    /**
     * Must run after isPhoneContact is read, because that flag decides both canEdit and how the
     * "contact" argument is resolved. Phone contacts are swapped for their current copy, and other
     * contacts are cast to Friend.
     */
    private void loadContact() {
        canEdit = !isPhoneContact;
        if (isPhoneContact) {
            contact = findExistingContact((Contact) getArguments().getSerializable("contact"));
        } else {
            contact = (Friend) getArguments().getSerializable("contact");
        }

        // A null contact shows an error and leaves the sheet. The code after this block still
        // runs, so the view model receives null.
        if (contact == null) {
            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.error_retrieving_contact), Snackbar.LENGTH_LONG);
            // Posted: a back press while the sheet's own transaction runs would throw.
            getActivity().getWindow().getDecorView().post(getActivity()::onBackPressed);
        }

        viewModel.setContact(contact);
    }

    /**
     * Takes the Material sheet frame, disables dragging, sets its height to the full screen height
     * and expands it. It runs from onShow because the frame is looked up in the shown dialog; if
     * it is not found, nothing changes.
     */
    private void setSheetFullHeight(final BottomSheetDialog dialog) {
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

            behavior.setDraggable(false);
            int height = getScreenHeight();
            // The layout params are set back even when they were null, which leaves the frame's
            // height unchanged in that case.
            if (layoutParams != null) {
                layoutParams.height= height;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    // update item subtitle (contact name)
    private void updateItemSubtitles() {
        // Uses the same condition as onCreateView for creating the delete row, so only a row that
        // exists gets relabeled. The edit row's field is null unless it was built, which the null
        // check covers.
        if(contact != null) {
            if (canEdit && contact.status == -1) {
                if (deleteItem != null) {
                    deleteItem.setLabel(contact.getDisplayName(getContext()));
                }
            }
            if (editItem != null) {
                editItem.setLabel(contact.getDisplayName(getContext()));
            }
        }
    }


    /**
     * When the version differs, it adds rows for numbers that appeared and hides rows for numbers
     * that were cleared. It then rewrites the value and label of each non-empty number. That step
     * needs the item field to exist for every such number, which onCreateView and the add calls
     * provide.
     */
    private void updateNumberItems(Contact oldContact) {
        if (oldContact.getVersion() != contact.getVersion()) {
            if (oldContact.getWorkNumber().equals("") && !contact.getWorkNumber().equals("")) {
                addNumberItem(1);
            }
            if (oldContact.getCellNumber().equals("") && !contact.getCellNumber().equals("")) {
                addNumberItem(2);
            }
            if (oldContact.getHomeNumber().equals("") && !contact.getHomeNumber().equals("")) {
                addNumberItem(3);
            }
            if (!oldContact.getWorkNumber().equals("") && contact.getWorkNumber().equals("")) {
                hideItem(workNumberItem);
            }
            if (!oldContact.getCellNumber().equals("") && contact.getCellNumber().equals("")) {
                hideItem(cellNumberItem);
            }
            if (!oldContact.getHomeNumber().equals("") && contact.getHomeNumber().equals("")) {
                hideItem(homeNumberItem);
            }
            // Same rule as in hasContactChanged: custom rows stay only when both contacts are
            // PhoneContacts with equal otherNumbers.
            if (!(oldContact instanceof PhoneContact) || !(contact instanceof PhoneContact)
                    || !((PhoneContact) oldContact).otherNumbers.equals(((PhoneContact) contact).otherNumbers)) {

                for (DetailItem item : customNumberItems) {
                    hideItem(item);
                }
            }
        }

        if (!"".equals(contact.getWorkNumber())) {
            workNumberItem.setValue(PhoneNumberFormatter.format(contact.getWorkNumber()));
            workNumberItem.setLabel(getResources().getString(R.string.work_number));
        }
        if (!"".equals(contact.getCellNumber())) {
            cellNumberItem.setValue(PhoneNumberFormatter.format(contact.getCellNumber()));
            cellNumberItem.setLabel(getResources().getString(R.string.cell_number));
        }
        if (!"".equals(contact.getHomeNumber())) {
            homeNumberItem.setValue(PhoneNumberFormatter.format(contact.getHomeNumber()));
            homeNumberItem.setLabel(getResources().getString(R.string.home_number));
        }

    }

    /**
     * Rebuilds every email row from the new contact instead of diffing. Null email lists on either
     * side are treated as empty.
     */
    private void updateEmailItems(Contact oldContact) {
        ArrayList<String> oldEmails = new ArrayList<>();
        ArrayList<String> newEmails = new ArrayList<>();

        if (oldContact.getEmails() != null) {
            oldEmails = oldContact.getEmails();
        }
        if (contact.getEmails() != null) {
            newEmails = contact.getEmails();
        }

        if (oldEmails.size() == 0) {
            rootView.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
        } else if (newEmails.size() == 0) {
            rootView.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
        }

        // clear the container, as we will be adding all of them back again
        emailIconShown = false;
        emailsLayout.removeAllViews();
        if (contact.emails.size() > 0) {
            for (int i = 0; i < contact.emails.size(); i++) {
                ContactItemBinding binding = DataBindingUtil.inflate(getLayoutInflater(),
                        R.layout.item_contact_details_bottom_sheet, container, false);
                emailItem = new DetailItem();
                binding.setActions(actions);
                emailItem.setType(1);
                emailItem.setOpenable(true);
                binding.setActions(actions);
                if (!emailIconShown) {
                    emailIconShown = true;
                    emailItem.setIconShown(true);
                    emailItem.setSectionStart(true);
                    emailItem.setIcon(R.drawable.baseline_email_white_36);
                }
                // Blank or whitespace-only entries still get a row, but an invisible one, so rows
                // stay in step with list positions.
                if (contact == null || contact.getEmails().get(i).trim().equals("")) {
                    emailItem.setVisible(false);
                } else {
                    emailItem.setValue(contact.getEmails().get(i));
                    emailItem.setLabel(getResources().getString(R.string.email));
                }
                binding.setItem(emailItem);
                emailsLayout.addView(binding.getRoot());
            }
        } else {
            // With no emails left, both the email section and its divider are removed from the
            // layout.
            rootView.findViewById(R.id.contact_details_email_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
        }

    }

    /**
     * Subtitles run first, then numbers, then emails. Each step reads the reloaded contact field
     * and compares it against the copy passed in.
     */
    private void refreshItems(Contact oldContact) {

        updateItemSubtitles();
        updateNumberItems(oldContact);
        updateEmailItems(oldContact);
    }

     // ---------------------------------- //
    // ---------- Override methods ------- //
   // ---------------------------------- //
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The sheet is sized in the show listener rather than here, because its frame is looked up
        // in the dialog once the dialog is shown.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // full screen height
                setSheetFullHeight((BottomSheetDialog) dialog);
            }
        });
        return dialog;
    }

    /**
     * Order matters here: the preferences (used by buildSessionId) and isPhoneContact must be set
     * before loadContact, and ContactActions is created after the contact is resolved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(this).get(ContactViewModel.class);

        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        // A missing flag reads as false, which treats the contact as a Friend.
        isPhoneContact = getArguments().getBoolean("is_phone_contact");

        loadContact();
        actions = new ContactActions(getContext(), this);
        viewModel.setContact(contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so the row-building methods can inflate rows against the same parent.
        this.container = container;
        rootView = inflater.inflate(R.layout.fragment_contact_details_bottom_sheet, container,
                false);

        numbersLayout = rootView.findViewById(R.id.contact_details_number_layout);
        emailsLayout = rootView.findViewById(R.id.contact_details_email_layout);
        LinearLayout contactAddressLayout = rootView.findViewById(R.id.contact_details_address_layout);
        LinearLayout contactWebLayout = rootView.findViewById(R.id.contact_details_web_layout);
        LinearLayout contactExtrasLayout = rootView.findViewById(R.id.contact_details_extras_layout);
        LinearLayout contactDeleteLayout = rootView.findViewById(R.id.contact_details_delete_layout);

        // The favorite button lives in the activity's layout, not in the sheet. That is why
        // onDestroy and most of the actions hide it again when the sheet closes or hands off to
        // another screen.
        favoriteButton = getActivity().findViewById(R.id.contact_details_fab);
        toolbar = rootView.findViewById(R.id.toolbar);
        // Only editable contacts show the button, and bringToFront keeps it above the sheet's
        // views.
        if (canEdit && favoriteButton != null) {
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.bringToFront();
        } else {
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
        }

        // The star icon reflects the current favorite flag. Without a contact, the button is
        // hidden.
        if (contact != null && favoriteButton != null) {
            if (contact.favorite) {
                favoriteButton.setImageResource(R.drawable.ic_star_white_24dp);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_star_border_white_24dp);
            }
        } else if (favoriteButton != null) {
            favoriteButton.setVisibility(View.GONE);
        }


        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tags are a comma-separated string. Unfavoriting removes "fav" and makes sure
                    // "ext" is present, while favoriting appends "fav". For example, "ext" becomes
                    // "ext, fav", and unfavoriting that splits to ["ext", " fav"], drops " fav"
                    // and leaves "ext". The updated Friend is then synced with "update".
                    boolean containsExternalTag = false;
                    ArrayList<String> tags = new ArrayList<String>();
                    tags.addAll(Arrays.asList(contact.tags.split(",")));
                    if (contact.favorite) {
                        contact.favorite = false;
                        favoriteButton.setImageResource(R.drawable.ic_star_border_white_24dp);
                        for (int i = 0; i < tags.size(); i++) {
                            // trim is needed because tags rejoined from List.toString are
                            // separated by ", ", which leaves a leading space on each tag after
                            // the first once the string is split again.
                            if (tags.get(i).trim().equals("fav")) {
                                tags.remove(i);
                            }
                        }
                        for (int i = 0; i < tags.size(); i++) {
                            if (tags.get(i).trim().equals("ext")) {
                                containsExternalTag = true;
                            }
                        }
                        if (!containsExternalTag) {
                            tags.add("ext");
                        }
                        if (tags.size() > 0) {
                            // List.toString gives "[a, b]", and the substring removes the brackets
                            // to leave "a, b".
                            contact.setTags(tags.toString().substring(1, tags.toString().length() - 1));
                        }

                    } else {
                        contact.favorite = true;
                        favoriteButton.setImageResource(R.drawable.ic_star_white_24dp);
                        tags.add("fav");
                        contact.setTags(tags.toString().substring(1, tags.toString().length() - 1));
                    }
                    // The Friend cast holds because the button is visible only when canEdit is
                    // true, which means the contact is not a phone contact.
                    Friend.sync(getContext(), "update", (Friend) contact, "");
                }
            });
        }

        // Number rows are added in the order extension, work, cell, home, custom. The call icon
        // therefore goes to the first of these that is present.
        if (contact != null) {
            if (!"".equals(contact.getExtension())) {
                addExtensionItem(inflater);
            }
            if (!"".equals(contact.getWorkNumber())) {
                addWorkNumber(inflater);
            }
            if (!"".equals(contact.getCellNumber())) {
                addCellNumber(inflater);
            }
            if (!"".equals(contact.getHomeNumber())) {
                addHomeNumber(inflater);
            }
            if (contact != null) {
                if (!contact.customNumbers.isEmpty()) {
                    addCustomNumbers(inflater);
                }
            }
            if (contact.emails != null && contact.emails.size() > 0) {
                addEmails(inflater);
            }

            // Addresses, websites and company exist only on PhoneContact. The !canEdit branch
            // means this is a phone contact, which makes the casts valid.
            if (!canEdit) {
                if (!"".equals(((PhoneContact) contact).getWorkAddress())) {
                    addWorkAddress(inflater, contactAddressLayout);
                }
                if (!"".equals(((PhoneContact) contact).getHomeAddress())) {
                    addHomeAddress(inflater, contactAddressLayout);
                }
                if (((PhoneContact) contact).websites != null && ((PhoneContact) contact).websites.size() > 0) {
                    addWebsites(inflater, contactWebLayout);
                }
                if (!"".equals(((PhoneContact) contact).getCompany())) {
                    addCompany(inflater, contactExtrasLayout);
                }
            }
            if (canEdit) {
                addEditItem(inflater, contactExtrasLayout);
            }
            // Delete is offered only for editable contacts whose status is -1. updateItemSubtitles
            // uses the same test.
            if (canEdit && contact.status == -1) {
                addDeleteItem(inflater, contactDeleteLayout);
            }
        }

        if (contact != null) {
            // The display name is passed through the number formatter, so a contact named only by
            // a number is shown formatted.
            toolbar.setTitle(PhoneNumberFormatter.format(contact.getDisplayName(getContext())));
        }

        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // rootView is null if onCreateView never ran; the catch keeps that case from stopping
        // onDestroy.
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // Hidden after super.onDestroy because the button belongs to the activity and would
        // otherwise stay on screen.
        if (favoriteButton != null) {
            favoriteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the focus listener and reports lost focus to LinphoneService. After super.onDismiss,
     * it passes the dismissal on to the hosting activity when that activity listens for
     * dismissals.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinphoneService.setWindowFocus(false);
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Re-registers focus tracking and records this sheet as the current instance. It reloads the
     * contact when needsReload is set and refreshes rows that changed. It then restores the
     * activity's action bar, hides the navigation spinner and fixes the favorite button's
     * visibility.
     */
    @Override
    public void onResume() {
        currentInstance = this;
        // onPause removed the focus listener; it is removed first so that it is never added twice.
        rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        AppLogger.debug("ContactDetailsFragment", "onResume: ");
        // Captured before any reload so the comparisons see the previous copy. Without a reload,
        // both sides are the same object and nothing changes.
        final Contact oldContact = contact;
        if (needsReload) {
            loadContact();
        }
        needsReload = false;
        // update dynamic subtitles for contact items if the contact has changed
        if (hasContactChanged(oldContact, contact)) {
            refreshItems(oldContact);
        }
        // Failures while updating the host's action bar are caught and printed, so a host that is
        // not a LinphoneActivity does not interrupt onResume.
        try {
            ((LinphoneActivity) getActivity()).getSupportActionBar().show();
            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(PhoneNumberFormatter.format(contact.getDisplayName(getContext())));
            ((LinphoneActivity) getActivity()).setNavigationVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CustomSpinner spinner = getActivity().findViewById(R.id.nav_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        // Cleared after the refresh, so the next row added to either section is treated as the
        // start of its section.
        emailIconShown = false;
        callIconShown = false;

        if (canEdit && favoriteButton != null) {
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.bringToFront();
        } else {
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
        }
        super.onResume();
    }

    @Override
    public void dismissSheet() {
        this.dismiss();
    }

    /**
     * One instance is bound to every row binding, and the rows call these methods. The listener is
     * the sheet itself, which placeCall uses to close it.
     */
    public class ContactActions {
        final ContactSheetListener listener;
        public ContactActions(Context context, ContactSheetListener l) {
            listener = l;
        }

        private void deleteContact(final Dialog dialog, View view) {
            // The removal and sync run on the shared executor. The button is hidden and the dialog
            // closed right away, without waiting for them.
            // Taken now, as the sheet may be detached before the sync runs.
            final Context context = getContext();
            LinphoneActivity.executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The contact is removed from all three in-memory Friend lists before the
                    // delete is synced, and the chat repository is refreshed afterwards when it
                    // exists.
                    Friend.allFriends.remove(contact);
                    Friend.favoriteFriends.remove(contact);
                    Friend.recentFriends.remove(contact);
                    Friend.sync(context, "delete", (Friend) contact, "notUpdating");
                    ChatRepository rep = ChatRepository.instance;
                    if (rep != null) {
                        rep.refresh();
                    }
                    // The sheet may already be detached when the background work ends, or before
                    // the posted message runs. In that case no message is shown and no back
                    // navigation happens.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (isAdded()) {
                                ((LinphoneActivity) activity).showMessage(getString(R.string.contact_deleted), Snackbar.LENGTH_LONG);
                                activity.onBackPressed();
                            }
                        });
                    }
                }
            });
            // Runs right after the task is submitted, usually before the background removal has
            // finished.
            favoriteButton.setVisibility(View.GONE);
            dialog.dismiss();
        }

        /**
         * Closes the confirmation dialog without changing anything. The view argument is not used.
         */
        private static void dismissDialog(Dialog dialog, View v) {
            dialog.dismiss();
        }

        /**
         * The address goes into the geo query encoded. The intent is limited to one maps package.
         */
        public void openMap(String address) {
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Uri.encode escapes the address for the query. For example, "12 Main St" becomes
            // geo:0,0?q=12%20Main%20St.
            intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(address)));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        }

        /**
         * Inside a LinphoneActivity, the chat opens directly with the session id from
         * buildSessionId. Any other host starts LinphoneActivity with the address in the
         * "display_chat_from_call" extra, after setting CallActivity.launchedFromCall.
         */
        public void openChat(String address) {
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
            if (getActivity() != null && getActivity() instanceof LinphoneActivity) {
                ((LinphoneActivity) getActivity()).showChat(address, null, buildSessionId(address));
            } else {
                CallActivity.launchedFromCall = true;
                Intent intent = new Intent(getContext(), LinphoneActivity.class);
                intent.putExtra("display_chat_from_call", address);
                startActivity(intent);
            }
        }

        /**
         * Builds a confirmation dialog from the custom alert layout with a transparent window
         * background. Accept runs deleteContact and cancel only closes the dialog.
         */
        public void promptDeleteContact() {
            AppLogger.info("ContactDetailsFragment", "Prompting to Delete Contact");
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.custom_alert_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(R.string.delete_contact);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(R.string.delete_contact_message);
            ((TextView) dialog.findViewById(R.id.dialog_accept)).setText(R.string.delete);

            dialog.findViewById(R.id.dialog_accept).setOnClickListener(view -> deleteContact(dialog, view));

            dialog.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dismissDialog(dialog, v));

            dialog.show();
        }

        /**
         * Calls the address, which also stands as the display name, then closes the sheet if a
         * listener is set.
         */
        public void placeCall(String address) {
            // The address is passed twice, once as the target and once as the display name. The
            // session itself is started by MessageManager.
            MessageManager.getInstance().startSession(address, address, false);
            if (listener != null) {
                listener.dismissSheet();
            }
        }

        /**
         * Starts LinphoneActivity with the "edit_contact_from_call" action and passes the
         * serialized contact, its contact number and a validity flag.
         * CallActivity.launchedFromCall is set first.
         */
        public void editContact() {
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
            AppLogger.debug("ContactDetailsFragment", "Editing Contact");
            CallActivity.launchedFromCall = true;
            Intent intent = new Intent(getContext(), LinphoneActivity.class);
            intent.setAction("edit_contact_from_call");
            intent.putExtra("contact", (Serializable) contact);
            intent.putExtra("contact_number", contact.getContactNumber());
            intent.putExtra("Is valid contact", true);
            startActivity(intent);
        }


        /**
         * Uri.fromParts builds a mailto URI from the address, and ACTION_SENDTO passes it to an
         * email app.
         */
        public void sendEmail(String emailAddr) {
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", emailAddr, null));
            startActivity(intent);
        }

        public void openWebsite(String website) {
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
            String url = website;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                } else {
                    url = "http://www." + url;
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

    }
}

/*
 * Shows one call-history entry: the caller's avatar, presence and name, or the bare address when
 * no contact is known, plus the call's duration, date and direction, and a column of action rows
 * below. onCreate reads the entry from the arguments, and onCreateView subscribes to the
 * activity-scoped ContactViewModel. populateDetails is called only from that observer, so every
 * emitted contact rebuilds the whole screen. Adding the caller's number to an existing contact
 * goes through a contacts bottom sheet, then a number-type sheet, then an optional replace dialog,
 * and ends in LinphoneActivity.addNumberToContact. The chat action passes a hashed session key
 * built by buildSessionId.
 */
package app.contacts.details;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import adapters.ContactSearchAdapter;

import fournet.agileuc3.R;

import api.ApiConfig;

import helpers.ContactSorter;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import listeners.ContactClickListener;

import logging.AppLogger;

import model.ApiSession;
import model.CallHistory;
import model.Contact;
import model.Friend;
import model.PhoneContact;
import model.SavedNumber;

import org.linphone.LinphoneActivity;

import utils.ContactLookup;
import utils.ImageLoader;

import util.PhoneNumberFormatter;
import util.PreferenceReader;

import viewmodel.ContactViewModel;

/**
 * Every action and the toolbar calls cast getActivity() to LinphoneActivity, so the fragment only
 * works inside that activity. The entry must arrive as a Serializable CallHistory under the
 * "call_history" argument.
 */
public class CallHistoryDetailsFragment extends Fragment {
    /**
     * This fragment's own entry, from its "call_history" argument.
     */
    private CallHistory callHistory;

    private View rootView;
    /**
     * Opened in onCreate from the user preferences file. buildSessionId reads the saved SMS number
     * index from it.
     */
    private SharedPreferences preferences;
    private CircleImageView avatarImage;
    /**
     * The rows added by populateDetails. The ContactViewModel observer uses them to take the
     * previous rows out of OptionsLayout before building new ones.
     */
    private View callItemView, sendMessageItemView, viewContactItemView, addContactItemView, addToExistingItemView;
    /**
     * The parent ViewGroup passed to onCreateView. New rows are inflated against it for their
     * layout params, but they are added to OptionsLayout, not to this group.
     */
    private ViewGroup container;
    private boolean isInitial = true;
    /**
     * Rows added during the last populateDetails pass. It is cleared at the start of each pass.
     */
    private final ArrayList<View> optionViews = new ArrayList<>();
    /**
     * Kept so a finished number assignment, from onNumberTypeChosen or the replace dialog, can
     * close the contacts picker.
     */
    private BottomSheetDialog contactsBottomSheet;
    private BottomSheetDialog numberTypeBottomSheet;
    /**
     * Rebuilt each time the contacts sheet opens. They hold the combined list, the Friend.friends
     * list and the SIP-contacts list, and the search box filters all three together.
     */
    private ContactSearchAdapter contactsAdapter, friendsAdapter, sipContactsAdapter;
    /**
     * Held in a field because its own button listeners dismiss it. Each call to
     * showReplaceNumberDialog overwrites it.
     */
    private Dialog replaceNumberDialog;

    private void populateDetails(LayoutInflater inflater) {
        // Takes the rows tracked from the previous pass out of the parent container before new
        // rows are created. The list is then emptied so it only tracks this pass.
        if (container != null) {
            for (View v : optionViews) {
                container.removeView(v);
            }
        }
        optionViews.clear();

        // With no contact the avatar block is hidden. The name line shows displayName only when it
        // is present and differs from the address. For example, displayName "Alice" with address
        // "1001" shows "Alice" over the formatted "1001". A null displayName, or one equal to the
        // address, shows the formatted address as the name and the "unknown" string as the number.
        if (callHistory.contact == null) {
            rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
            if (callHistory.displayName != null && callHistory.address != null && !callHistory.address.equals(callHistory.displayName)) {
                ((TextView) rootView.findViewById(R.id.call_history_details_name)).setText(callHistory.displayName);
                ((TextView) rootView.findViewById(R.id.call_history_details_number)).setText(PhoneNumberFormatter.format(callHistory.address));
            } else {
                ((TextView) rootView.findViewById(R.id.call_history_details_name)).setText(PhoneNumberFormatter.format(callHistory.address));
                ((TextView) rootView.findViewById(R.id.call_history_details_number)).setText(getString(R.string.unknown));
            }
        } else {
            rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.VISIBLE);
            // loadAvatar throws on a null image URL, and any exception skips updateAvailability.
            // It is only printed, so the rest of the screen still fills in.
            try {
                loadAvatar(rootView, callHistory.contact);
                updateAvailability(rootView, callHistory.contact);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Presence exists only for Friend contacts. Other contacts have the availability dot
            // and border ring hidden.
            if (callHistory.contact instanceof Friend) {
                updatePresence();
            } else {
                rootView.findViewById(R.id.call_history_details_availability_circle).setVisibility(View.GONE);
                rootView.findViewById(R.id.border_circle).setVisibility(View.GONE);
            }
            // A null or empty contact name falls back to the formatted address, so the name line
            // is never blank for a known contact.
            String name = (callHistory.contact.getDisplayName(getContext()) == null || callHistory.contact.getDisplayName(getContext()).equals("")) ? PhoneNumberFormatter.format(callHistory.address) : callHistory.contact.getDisplayName(getContext());
            ((TextView) rootView.findViewById(R.id.call_history_details_name)).setText(name);
            ((TextView) rootView.findViewById(R.id.call_history_details_number)).setText(PhoneNumberFormatter.format(callHistory.address));
        }
        // Queue calls get an extra line with a headset icon and the queue name, built by
        // buildViaLabel. The view is only made visible here, never hidden again.
        if (callHistory.isQueueCall()) {
            TextView viaInfo = rootView.findViewById(R.id.call_queue_information);
            viaInfo.setVisibility(View.VISIBLE);
            viaInfo.setText(buildViaLabel(callHistory.getQueueName()));
        }
        updateCallInfo();


        // This local group shadows the container field. Rows are inflated with the field as
        // parent, for layout params only (attach is false), and then added here.
        ViewGroup container = rootView.findViewById(R.id.OptionsLayout);
        View view = inflater.inflate(R.layout.item_call_history_details, this.container, false);
        TextView titleView = view.findViewById(R.id.call_history_details_item_title);
        ImageView imageView = view.findViewById(R.id.call_history_details_item_image);
        View layout = view.findViewById(R.id.call_history_details_item_layout);
        // Uses the contact name when it is non-null, else the address. Both go through
        // PhoneNumberFormatter.
        titleView.setText(getString(R.string.call) + " "
                + PhoneNumberFormatter.format((callHistory.contact != null && callHistory.contact.getDisplayName(getContext()) != null) ? callHistory.contact.getDisplayName(getContext()) : callHistory.address));
        imageView.setImageResource(R.drawable.ic_baseline_call_gray);
        // Dials the raw address, not the formatted text shown, and passes displayName along.
        layout.setOnClickListener(v -> ((LinphoneActivity) getActivity()).placeCall(callHistory.address, callHistory.displayName));
        callItemView = view;
        container.addView(view);
        if (!optionViews.contains(view)) {
            optionViews.add(view);
        }

        View createNewView = inflater.inflate(R.layout.item_call_history_details, this.container, false);
        titleView = createNewView.findViewById(R.id.call_history_details_item_title);
        imageView = createNewView.findViewById(R.id.call_history_details_item_image);
        layout = createNewView.findViewById(R.id.call_history_details_item_layout);
        titleView.setText(getString(R.string.add_as_new_contact));
        imageView.setImageResource(R.drawable.ic_baseline_person_add_gray);
        // Creating a new contact starts from the call's raw address.
        layout.setOnClickListener(v -> ((LinphoneActivity) getActivity()).addNewContact(callHistory.address));
        addContactItemView = createNewView;
        container.addView(createNewView);
        if (!optionViews.contains(createNewView)) {
            optionViews.add(createNewView);
        }

        View addToExistingView = inflater.inflate(R.layout.item_call_history_details, this.container, false);
        titleView = addToExistingView.findViewById(R.id.call_history_details_item_title);
        imageView = addToExistingView.findViewById(R.id.call_history_details_item_image);
        layout = addToExistingView.findViewById(R.id.call_history_details_item_layout);
        titleView.setText(getString(R.string.add_to_existing_contact));
        imageView.setImageResource(R.drawable.ic_baseline_person_gray);
        // Opens the contacts picker. Choosing a contact there leads on to showNumberTypeDialog.
        layout.setOnClickListener(v -> openContactsSheet());
        addToExistingItemView = addToExistingView;
        container.addView(addToExistingView);
        if (!optionViews.contains(addToExistingView)) {
            optionViews.add(addToExistingView);
        }
        // For a contact with a non-empty name, this sets the call row's title again from the
        // formatted contact name.
        if (callHistory.contact != null && callHistory.contact.getDisplayName(getContext()) != null && !callHistory.contact.getDisplayName(getContext()).equals("")) {
            TextView title = callItemView.findViewById(R.id.call_history_details_item_title);
            title.setText(getString(R.string.call) + " " + PhoneNumberFormatter.format(callHistory.contact.getDisplayName(getContext())));
        }

        // Send message item (chat or SMS)
        if (ApiSession.isMessagingEnabled(getContext())) {
            // A call from a Friend whose SIP address equals the call address exactly is offered as
            // chat. Any other call is offered as SMS.
            boolean isChat = isFriendCall();
            String label = getString(isChat ? R.string.send_chat_message : R.string.send_sms);
            View sView = inflater.inflate(R.layout.item_call_history_details, this.container, false);
            TextView sTitle = sView.findViewById(R.id.call_history_details_item_title);
            ImageView sImageView = sView.findViewById(R.id.call_history_details_item_image);
            View sLayout = sView.findViewById(R.id.call_history_details_item_layout);
            sTitle.setText(label);
            sImageView.setImageResource(R.drawable.ic_baseline_chat_gray);
            // The last argument is the order-independent hash key from buildSessionId, not a
            // dialable address.
            sLayout.setOnClickListener(v -> ((LinphoneActivity) getActivity())
                    .showChat(callHistory.address, null, buildSessionId(callHistory.address)));

            sendMessageItemView = sView;
            // The row is still added when no message can be sent, but it stays hidden. It is
            // visible for friend calls, or when at least one SMS number is configured.
            sView.setVisibility(canSendMessage() ? View.VISIBLE : View.GONE);
            container.addView(sView);
            if (!optionViews.contains(sView)) {
                optionViews.add(sView);
            }
        }

        View viewContactView = inflater.inflate(R.layout.item_call_history_details, this.container, false);
        titleView = viewContactView.findViewById(R.id.call_history_details_item_title);
        imageView = viewContactView.findViewById(R.id.call_history_details_item_image);
        View viewLayout = viewContactView.findViewById(R.id.call_history_details_item_layout);
        titleView.setText(getString(R.string.view_contact_information));
        imageView.setImageResource(R.drawable.ic_baseline_person_gray);
        // The activity is captured when the rows are built. The click handler uses this reference,
        // not a fresh getActivity() call.
        LinphoneActivity activity = (LinphoneActivity) getActivity();
        viewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The contact details screen gets the contact as a Serializable, a flag saying
                // whether it is a PhoneContact, and FromCallHistory set to true.
                bundle.putBoolean("is_phone_contact", callHistory.contact instanceof PhoneContact);
                bundle.putSerializable("contact", (Serializable) callHistory.contact);
                bundle.putBoolean("FromCallHistory", true);
                activity.showContactDetails(bundle);
            }
        });
        viewContactItemView = viewContactView;
        container.addView(viewContactView);
        if (!optionViews.contains(viewContactView)) {
            optionViews.add(viewContactView);
        }

        // Known and unknown callers get opposite rows. With no contact only "view contact" is
        // hidden. With a contact both "add" rows are hidden. Call and message rows are unaffected.
        if (callHistory.contact == null) {
            if (viewContactItemView != null) {
                viewContactItemView.setVisibility(View.GONE);
            }
        } else {
            addToExistingItemView.setVisibility(View.GONE);
            addContactItemView.setVisibility(View.GONE);
        }
        // A failure here, for example from a host that is not a LinphoneActivity, is only printed,
        // and the rows built above stay in place.
        try {
            ((LinphoneActivity) getActivity()).updateToolbarMenu(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes three new lists from the static Friend lists, so sorting them does not reorder the
     * shared ones. The first list joins Friend.friends and Friend.sipContacts and backs
     * contactsAdapter. Friend.friends alone backs friendsAdapter, and the SIP contacts back
     * sipContactsAdapter.
     */
    private void createContactAdapters() {
        ArrayList<Contact> friends = new ArrayList<>(Friend.friends);
        friends.addAll(Friend.sipContacts);
        ArrayList<Contact> phoneContacts = new ArrayList<>(Friend.friends);
        ArrayList<Contact> sipContacts = new ArrayList<>(Friend.sipContacts);
        // If any sort throws, the error is logged and the lists that were not yet sorted keep
        // their source order. The adapters are still created.
        try {
            friends.sort(new ContactSorter(1, true));
            phoneContacts.sort(new ContactSorter(1, true));
            sipContacts.sort(new ContactSorter(1, true));
            AppLogger.debug("CHDetailsFragment", "Sorting completed");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error("CHDetailsFragment", "Sorting failed", e);
        }

        // One listener serves all three adapters. Picking any contact opens the number-type sheet
        // for it.
        ContactClickListener contactClickListener = new ContactClickListener() {
            @Override
            public void onContactPicked(Contact contact) {
                showNumberTypeDialog(contact);
            }
        };

        contactsAdapter = new ContactSearchAdapter(friends, contactClickListener, null);
        friendsAdapter = new ContactSearchAdapter(phoneContacts, contactClickListener, null);
        sipContactsAdapter = new ContactSearchAdapter(sipContacts, contactClickListener, null);
    }

    /**
     * Without a context nothing is built. The adapters are made fresh on each call, so contacts
     * added since the last opening show up.
     */
    private void showContactsBottomSheet() {
        if (getContext() == null) return;
        View view = getLayoutInflater().inflate(R.layout.contacts_bottom_sheet_toolbar, null);
        RecyclerView recyclerView = view.findViewById(R.id.contacts_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        createContactAdapters();

        BottomSheetDialog bottomSheet = new BottomSheetDialog(getContext());
        // The zero expanded offset and fitToContents off let the sheet take the full height when
        // expanded. The state is set again after setContentView below.
        bottomSheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheet.getBehavior().setExpandedOffset(0);
        bottomSheet.getBehavior().setFitToContents(false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.search_menu);
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = toolbar.getMenu().findItem(R.id.bottom_sheet_search);
        SearchView searchView = null;
        if (searchMenuItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        // Filtering happens only on submit, and it covers all three adapters, so switching the
        // spinner afterwards keeps the same filter. Typing without submitting changes nothing.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                friendsAdapter.getFilter().filter(query);
                contactsAdapter.getFilter().filter(query);
                sipContactsAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        };

        if (searchView != null) {
            searchView.setOnQueryTextListener(queryTextListener);
        }

        ImageButton closeSheetButton = view.findViewById(R.id.close_bottom_sheet);
        closeSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.dismiss();
            }
        });

        Spinner navSpinner = view.findViewById(R.id.bottom_sheet_nav_spinner);
        View emptyView = view.findViewById(R.id.contact_empty_view);
        // In SIP-only mode the spinner has one entry, "my contacts". Otherwise it shows every
        // entry of the resource array except the last. For example, a four-entry array yields the
        // first three entries.
        String[] navOptions = ApiSession.config.sipOnly ?
                new String[1] : getResources().getStringArray(R.array.contact_array_without_phone);
        if (ApiSession.config.sipOnly) {
            navOptions[0] = getResources().getString(R.string.my_contacts);
        }
        String[] navOptionsSpinner = ApiSession.config.sipOnly ? new String[1] : new String[navOptions.length - 1];
        for (int i = 0; i < navOptionsSpinner.length; i++) {
            navOptionsSpinner[i] = navOptions[i];
        }

        ArrayAdapter<String> navSpinnerAdapter = new ArrayAdapter<>(
                getContext(), R.layout.bottom_sheet_spinner_toolbar, navOptionsSpinner);
        navSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        navSpinner.setAdapter(navSpinnerAdapter);
        navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions map to 0 = combined list, 1 = SIP contacts, 2 =
                // Friend.friends. In SIP-only mode the one position 0 is the SIP contacts.
                if (!ApiSession.config.sipOnly) {
                    // When the chosen list has no contacts, the empty view replaces the recycler
                    // view rather than showing an empty list.
                    switch (position) {
                        case 0:
                            if (contactsAdapter.getContactCount() > 0) {
                                recyclerView.setAdapter(contactsAdapter);
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            if (sipContactsAdapter.getContactCount() > 0) {
                                recyclerView.setAdapter(sipContactsAdapter);
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                            break;
                        case 2:
                            if (friendsAdapter.getContactCount() > 0) {
                                recyclerView.setAdapter(friendsAdapter);
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // In SIP-only mode only position 0 exists, and it maps to the SIP-contacts
                    // adapter.
                    switch (position) {
                        case 0:
                            if (sipContactsAdapter.getContactCount() > 0) {
                                recyclerView.setAdapter(sipContactsAdapter);
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Friend.friends is the list shown until the spinner reports a selection.
        recyclerView.setAdapter(friendsAdapter);
        bottomSheet.setOnCancelListener(DialogInterface::cancel);
        bottomSheet.setOnDismissListener(DialogInterface::dismiss);
        // Stored before showing so later steps in the flow can dismiss this sheet.
        contactsBottomSheet = bottomSheet;
        bottomSheet.setContentView(view);
        // The sheet cannot be dragged down. The close button in the toolbar dismisses it.
        bottomSheet.getBehavior().setDraggable(false);
        bottomSheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bottomSheet.show();
    }

    /**
     * The text starts with two spaces. The span over index 0 to 1 replaces the first space with
     * the headset icon, and the second space stays as a gap. For example, via "Sales" renders as
     * the icon, a space, the "via" string, a space, then "Sales".
     */
    private Spanned buildViaLabel(String via) {
        ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.ic_headset_mic_call_history);
        SpannableString spannableString = new SpannableString("  " + getString(R.string.via) + " " + via);
        spannableString.setSpan(imageSpan, 0, 1, 0);
        return spannableString;
    }

    /**
     * Only the part before any "@" counts, and 10 or more characters mark it as a phone number.
     * "5551234567@host" checks "5551234567", which has 10 characters, so the result is true.
     * "alice@host" gives false, and null or empty gives false.
     */
    private boolean isPhoneNumber(String sipAdd) {
        if (sipAdd == null || sipAdd.equals("")) return false;
        if (sipAdd.contains("@")) {
            sipAdd = sipAdd.substring(0, sipAdd.indexOf("@"));
        }
        return sipAdd.length() >= 10;
    }

    /**
     * Matches only when the contact is a Friend and its SIP address equals the call address
     * exactly. Chat labels and canSendMessage depend on this.
     */
    private boolean isFriendCall() {
        return (callHistory.contact instanceof Friend) && callHistory.contact.getSipAddress() != null
                && callHistory.contact.getSipAddress().equals(callHistory.address);
    }

    /**
     * Collects the parts that identify the conversation, sorts them, joins them, strips every
     * comma and hashes the result with ApiConfig.hash. For a SIP name such as "alice" the parts
     * are the domain, "user@domain" and "alice@domain". For a phone number the parts are the
     * number, the selected SMS number if any, "user@domain" and the domain.
     */
    private String buildSessionId(String sipAddress) {
        ArrayList<String> domains = new ArrayList<>();
        if (!isPhoneNumber(sipAddress)) {
            domains.add(ApiSession.getDomain());
            domains.add(ApiSession.getUser() + "@" + ApiSession.getDomain());
            domains.add(sipAddress + "@" + ApiSession.getDomain());
        } else {
            // The SMS number is chosen by the "Saved SMS Number" preference index, which defaults
            // to 0. With no configured SMS numbers that part is left out.
            SavedNumber smsAddress = (ApiSession.config.getSmsNumbers() != null && !ApiSession.config.getSmsNumbers().isEmpty())
                    ? ApiSession.config.getSmsNumbers().get(PreferenceReader.getInt(preferences, "Saved SMS Number", 0)) : null;
            // Only an address of exactly ten characters gets a leading "1". "5551234567" becomes
            // "15551234567", while an address that still carries "@host" keeps its length and is
            // left as is.
            if (sipAddress.length() == 10) sipAddress = "1" + sipAddress;
            domains.add(sipAddress);
            if (smsAddress != null) {
                domains.add(smsAddress.getNumber());
            }
            domains.add(ApiSession.getUser() + "@" + ApiSession.getDomain());
            domains.add(ApiSession.getDomain());
        }

        // Sorted so the result does not depend on the order of the parts
        Collections.sort(domains, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        String address = "";
        // The parts are joined with no separator, so "a" and "bc" join the same way as "ab" and
        // "c".
        for (int i = 0; i < domains.size(); i++) {
            address += domains.get(i);
        }
        address = address.replaceAll(",", "");
        address = ApiConfig.hash(address);
        return address;
    }

    /**
     * Mirrors the label choice in populateDetails. Friend chat is always allowed, while SMS needs
     * at least one configured SMS number.
     */
    private boolean canSendMessage() {
        if (isFriendCall()) {
            return true;
        }
        return ApiSession.config.getSmsNumbers() != null && !ApiSession.config.getSmsNumbers().isEmpty();
    }

    /**
     * Type 1 is work, 2 is cell and 3 is home. Any other value is handled as work. The type sheet
     * closes first in every case.
     */
    private void onNumberTypeChosen(int type, Contact contact) {
        if (numberTypeBottomSheet != null) {
            numberTypeBottomSheet.dismiss();
        }
        switch (type) {
            case 2:
                // If the chosen slot already holds a number, the user confirms in the replace
                // dialog, and the contacts sheet stays open if they cancel. An empty slot skips
                // the dialog: the sheet closes and the activity adds the call's address under this
                // type.
                if (contact.getCellNumber() != null && !contact.getCellNumber().equals("")) {
                    showReplaceNumberDialog(contact.getCellNumber(), getString(R.string.cell_number), callHistory.address, contact, type);
                } else {
                    if (contactsBottomSheet != null) {
                        contactsBottomSheet.dismiss();
                    }
                    if (getActivity() != null) {
                        ((LinphoneActivity) getActivity()).addNumberToContact(contact, type, callHistory.address);
                    }
                }
                break;
            case 3:
                if (contact.getHomeNumber() != null && !contact.getHomeNumber().equals("")) {
                    showReplaceNumberDialog(contact.getHomeNumber(), getString(R.string.home_number), callHistory.address, contact, type);
                } else {
                    if (contactsBottomSheet != null) {
                        contactsBottomSheet.dismiss();
                    }
                    if (getActivity() != null) {
                        ((LinphoneActivity) getActivity()).addNumberToContact(contact, type, callHistory.address);
                    }
                }
                break;
            case 1:
            default:
                if (contact.getWorkNumber() != null && !contact.getWorkNumber().equals("")) {
                    showReplaceNumberDialog(contact.getWorkNumber(), getString(R.string.work_number), callHistory.address, contact, type);
                } else {
                    if (contactsBottomSheet != null) {
                        contactsBottomSheet.dismiss();
                    }
                    if (getActivity() != null) {
                        ((LinphoneActivity) getActivity()).addNumberToContact(contact, type, callHistory.address);
                    }
                }
                break;
        }
    }

    /**
     * The duration is localized when a context exists, otherwise the raw value is used. The date
     * and type text are set before the activity check below.
     */
    private void updateCallInfo() {
        ((TextView) rootView.findViewById(R.id.call_history_details_call_duration))
                .setText(getContext() != null ? callHistory.getLocalizedDuration(getContext()) : callHistory.getDuration());
        ((TextView) rootView.findViewById(R.id.call_history_details_call_date)).setText(callHistory.getDateText());
        ((TextView) rootView.findViewById(R.id.call_history_details_call_type_text)).setText(callHistory.getTypeText(getContext()));

        ImageView callImage = rootView.findViewById(R.id.call_history_details_call_type_image);
        // Without an activity the direction icon is left as it was, since the color lookups need
        // it. Call types outside the four cases also leave the icon unchanged.
        if (getActivity() == null) return;
        switch (callHistory.getCallType()) {
            case CallHistory.MADE:
                callImage.setImageResource(R.drawable.ic_call_made_black_24dp);
                callImage.setColorFilter(ContextCompat.getColor(getActivity(),
                        R.color.green), PorterDuff.Mode.SRC_ATOP);
                break;
            case CallHistory.MISSED:
                callImage.setImageResource(R.drawable.ic_call_missed_black_24dp);
                callImage.setColorFilter(ContextCompat.getColor(getActivity(),
                        R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
            case CallHistory.MISSED_OUTGOING:
                callImage.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
                callImage.setColorFilter(ContextCompat.getColor(getActivity(),
                        R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
            case CallHistory.RECEIVED:
                callImage.setImageResource(R.drawable.ic_call_received_black_24dp);
                callImage.setColorFilter(ContextCompat.getColor(getActivity(),
                        R.color.blue), PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    /**
     * Keeps the avatar view in a field so the Glide failure callback can update it later.
     */
    private void loadAvatar(final View view, final Contact contact) {
        avatarImage = view.findViewById(R.id.call_history_details_circle_image);
        // Loads from the network only for a non-empty URL and when ImageLoader.canLoadImages
        // allows it. Otherwise a grey circle with the contact's initials is shown.
        if (!contact.getImageUrl().equals("") && ImageLoader.canLoadImages(getContext())) {
            ImageLoader.load(new ImageLoader.Builder(getContext())
                    .setUrl(contact.getImageUrl())
                    .setPlaceholder(R.color.grey_icon_background)
                    .setListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            avatarImage.setImageResource(R.color.grey_icon_background);
                            ((TextView) view.findViewById(R.id.call_history_details_image_initials))
                                    .setText(contact.getInitials(getContext()));
                            view.findViewById(R.id.call_history_details_image_initials).bringToFront();
                            // Returning false in both callbacks leaves Glide's normal handling of
                            // the target in place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(avatarImage));
            ((TextView) view.findViewById(R.id.call_history_details_image_initials)).setText("");
        } else {
            avatarImage.setImageResource(R.color.grey_icon_background);
            ((TextView) view.findViewById(R.id.call_history_details_image_initials)).setText(contact.getInitials(getContext()));
        }
    }

    /**
     * The availability icon and the left border circle are always shown or hidden together, based
     * on isChatAvailable.
     */
    private void updateAvailability(View view, Contact contact) {
        ImageView availabilityIcon = view.findViewById(R.id.call_history_chat_availability);
        CircleImageView borderCircle = view.findViewById(R.id.left_border_circle);
        if (contact.isChatAvailable(getContext())) {
            availabilityIcon.setVisibility(View.VISIBLE);
            borderCircle.setVisibility(View.VISIBLE);
        } else {
            availabilityIcon.setVisibility(View.GONE);
            borderCircle.setVisibility(View.GONE);
        }
    }

    /**
     * Called only for Friend contacts, so the cast holds. Status 0 is online, 1 offline and 2
     * busy, drawn on the border ring. Any other status, or any exception, hides the whole avatar
     * block.
     */
    private void updatePresence() {
        try {
            Friend friend = (Friend) callHistory.contact;
            CircleImageView circleImageView = rootView.findViewById(R.id.border_circle);
            switch (friend.getPresenceStatus()) {
                case 0:
                    circleImageView.setImageResource(R.drawable.online);
                    break;
                case 1:
                    circleImageView.setImageResource(R.drawable.offline);
                    break;
                case 2:
                    circleImageView.setImageResource(R.drawable.busy);
                    break;
                default:
                    rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Asks whether to overwrite the contact's existing number of the chosen type with the call's
     * address. Both numbers are formatted with PhoneNumberFormatter in the message. Any exception
     * while building the dialog is printed and no dialog appears.
     */
    private void showReplaceNumberDialog(String replaceNumber, final String label,
                                         final String providedNumber, final Contact contact, final int numberType) {
        try {
            String title = getString(R.string.replace) + " " + label.toLowerCase() + " " + getString(R.string.number) + "?";
            String message = getString(R.string.contact_already_has) + " " + label.toLowerCase() + " " + getString(R.string.number)
                    + ", " + PhoneNumberFormatter.format(replaceNumber)
                    + getString(R.string.replace_number_with) + " " + PhoneNumberFormatter.format(providedNumber) + "?";
            replaceNumberDialog = new Dialog(getContext());
            replaceNumberDialog.setContentView(R.layout.custom_alert_dialog);
            replaceNumberDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) replaceNumberDialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) replaceNumberDialog.findViewById(R.id.dialog_message)).setText(message);

            replaceNumberDialog.findViewById(R.id.dialog_cancel).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel only closes this dialog. The contacts sheet stays open so
                            // another contact or type can be picked.
                            replaceNumberDialog.dismiss();
                        }
                    });

            TextView replaceBtn = replaceNumberDialog.findViewById(R.id.dialog_accept);
            replaceBtn.setText(getString(R.string.replace));
            replaceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the new number into the matching field of the contact object before
                    // the activity is called. The type values are the same 1, 2 and 3 as in
                    // onNumberTypeChosen, with unknown values treated as work.
                    switch (numberType) {
                        case 2:
                            contact.setCellNumber(providedNumber);
                            break;
                        case 3:
                            contact.setHomeNumber(providedNumber);
                            break;
                        case 1:
                        default:
                            contact.setWorkNumber(providedNumber);
                            break;
                    }
                    if (contactsBottomSheet != null) {
                        contactsBottomSheet.dismiss();
                    }
                    if (getActivity() != null) {
                        ((LinphoneActivity) getActivity()).addNumberToContact(contact, numberType, callHistory.address);
                    }
                    replaceNumberDialog.dismiss();
                }
            });

            replaceNumberDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row passes its fixed type code to onNumberTypeChosen: work is 1, mobile is 2 and home
     * is 3. The sheet is kept in a field so that method can dismiss it.
     */
    public void showNumberTypeDialog(final Contact contact) {
        if (getContext() == null) return;
        View view = getLayoutInflater().inflate(R.layout.number_type_dialog, null);

        LinearLayout workNumber = view.findViewById(R.id.work_number);
        workNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberTypeChosen(1, contact);
            }
        });
        LinearLayout mobileNumber = view.findViewById(R.id.mobile_number);
        mobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberTypeChosen(2, contact);
            }
        });
        LinearLayout homeNumber = view.findViewById(R.id.home_number);
        homeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberTypeChosen(3, contact);
            }
        });

        numberTypeBottomSheet = new BottomSheetDialog(getContext());
        numberTypeBottomSheet.setContentView(view);
        numberTypeBottomSheet.show();
        // The transparent background lets the layout's own shape show, and gravity pins the sheet
        // to the bottom of the screen.
        numberTypeBottomSheet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        numberTypeBottomSheet.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Used by the "add to existing contact" row. Any failure while building the sheet is logged at
     * debug level with its message only, and nothing is shown.
     */
    public void openContactsSheet() {
        try {
            showContactsBottomSheet();
        } catch (Exception e) {
            AppLogger.debug("CHDetailsFragment", "showContactsBottomSheetDialog: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be ready before buildSessionId runs, and the entry must be read
        // before any view code uses callHistory.
        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        callHistory = (CallHistory) getArguments().getSerializable("call_history");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_call_history_details, container, false);
        this.container = container;
        // When the entry has no contact and shouldResolveContact allows it, the contact is looked
        // up by the call's address. A value later emitted by the view model replaces it.
        if (callHistory.contact == null && getContext() != null && callHistory.shouldResolveContact(getContext())) {
            callHistory.contact = ContactLookup.findByNumber(callHistory.address);
        }
        // The view model is scoped to the activity, so another screen can select a contact and
        // this fragment picks it up. The observer is tied to the view lifecycle, so it stops with
        // the view.
        final ViewModelProvider vmProvider = new ViewModelProvider(requireActivity());
        ContactViewModel contactVM = vmProvider.get(ContactViewModel.class);
        contactVM.getSelectedContact().observe(getViewLifecycleOwner(), new Observer<Contact>() {
            @Override
            public void onChanged(Contact contact) {
                AppLogger.debug("CHDetailsFragment", "");
                // The emitted contact, null included, replaces the entry's contact before the rows
                // are rebuilt.
                callHistory.contact = contact;

                if (rootView != null) {
                    ViewGroup container = rootView.findViewById(R.id.OptionsLayout);
                    if (callItemView != null && container != null) {
                        container.removeView(callItemView);
                    }
                    // The message row is removed only while messaging is enabled, matching the
                    // condition under which populateDetails adds it.
                    if (sendMessageItemView != null && container != null && ApiSession.isMessagingEnabled(getContext())) {
                        container.removeView(sendMessageItemView);
                    }
                    if (viewContactItemView != null && container != null) {
                        container.removeView(viewContactItemView);
                    }
                    if (addContactItemView != null && container != null) {
                        container.removeView(addContactItemView);
                    }
                    if (addToExistingItemView != null && container != null) {
                        container.removeView(addToExistingItemView);
                    }
                }
                // Rebuilds with the inflater captured from onCreateView. Screen content only
                // appears once the view model delivers a value.
                populateDetails(inflater);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the action bar title and refreshes the activity's navigation each time the
        // fragment resumes. A failure is only printed.
        try {
            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle("");
            ((LinphoneActivity) getActivity()).refreshNavigation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

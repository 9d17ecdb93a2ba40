/*
 * Shows one voicemail's details (caller name, initials or photo, number type, date, duration,
 * transcription) and offers call back, SMS, save, forward, contact and delete actions on it.
 * onCreate reads the voicemail from the fragment arguments, looks up a matching contact by number
 * and builds every click listener. onCreateView then fills the layout and attaches those
 * listeners, hiding actions that do not apply to the current folder or session. Forwarding opens a
 * dialog whose contact list reports picks back through onContactPicked, which shares the
 * forwardNumber, numberSelected and searchView fields with the dialog's own handlers. Save and
 * delete report to VoicemailService and VoicemailStore and then leave the screen.
 */
package app.contacts.details;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import adapters.ContactSearchAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import fournet.agileuc3.R;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import model.ApiSession;
import model.Contact;
import model.Friend;
import model.PhoneContact;
import model.Voicemail;

import java.io.Serializable;
import java.util.ArrayList;

import listeners.ContactClickListener;

import utils.ContactLookup;
import utils.ImageLoader;
import util.PhoneNumberFormatter;
import util.PreferenceReader;

import sms.SmsNumberResolver;

import api.VoicemailService;

import db.ContactStore;
import db.VoicemailStore;

import org.linphone.LinphoneActivity;

public class VoicemailDetailsFragment extends Fragment implements ContactClickListener {

    /**
     * Taken from the "voicemail" argument in onCreate; every listener and onCreateView read it.
     */
    private Voicemail voicemail;
    /**
     * Contact whose number matches the voicemail's number, or null; null hides the contact row and
     * availability icon and disables number-type labelling.
     */
    private Contact contact = null;
    private View.OnClickListener saveListener, deleteListener, forwardListener, callbackListener, smsListener, contactListener;
    private LayoutInflater layoutInflater;
    private AppCompatActivity activity;
    private SharedPreferences preferences;
    /**
     * Extension or typed text to forward to, written by the search callbacks, the adapter pick and
     * onContactPicked, and read by the dialog's Forward button.
     */
    private String forwardNumber;
    /**
     * True only after a contact has been picked in the forward dialog; the Forward button refuses
     * to send while it is false.
     */
    private boolean numberSelected;
    private SearchView searchView;
    /**
     * Built anew each time the forward dialog opens, so filter calls always act on the list of the
     * dialog currently showing.
     */
    private ContactSearchAdapter contactAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = (AppCompatActivity) getActivity();
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // getArguments() must hold a serializable Voicemail under "voicemail"; a null value closes
        // the screen and returns before any listener is built.
        voicemail = (Voicemail) getArguments().getSerializable("voicemail");
        if (voicemail == null) {
            getActivity().onBackPressed();
            return;
        }

        // Looked up once here; onCreateView reuses the result for the number type, picture and
        // contact row.
        contact = ContactLookup.findByNumber(voicemail.number);

        callbackListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinphoneActivity) getActivity()).placeCall(voicemail.number, voicemail.callerName);
            }
        };
        smsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinphoneActivity) getActivity()).showChat(voicemail.number, null, SmsNumberResolver.resolve(voicemail.number, PreferenceReader.getInt(preferences, "Saved SMS Number", 0)));
            }
        };
        saveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status call goes out first and the local store is told afterwards, so the
                // list reflects the save before this screen closes with onBackPressed.
                VoicemailService.getInstance().updateStatus(getContext(), voicemail, "update", VoicemailStore.getCurrentFolder());
                VoicemailStore vmStore = VoicemailStore.getInstance();
                if (vmStore != null) {
                    vmStore.onVoicemailSaved(voicemail);
                }

                ((LinphoneActivity) getActivity()).showMessage(getString(R.string.saved_voicemail), Snackbar.LENGTH_LONG);
                getActivity().onBackPressed();
            }
        };
        forwardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset on every opening, so a pick from an earlier dialog can never enable
                // forwarding in a new one.
                numberSelected = false;
                forwardNumber = "";
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.forward_voicemail_title);
                View body = layoutInflater.inflate(R.layout.dialog_forward_voicemail, null);
                RecyclerView forward = body.findViewById(R.id.contact_data_forward_voicemail);
                forward.setLayoutManager(new LinearLayoutManager(getContext()));
                forward.setHasFixedSize(true);
                ArrayList<Contact> contacts = new ArrayList<Contact>();

                ContactStore contactStore = ContactStore.getInstance();
                if (contactStore != null) {
                    for (int i = 0; i < contactStore.contacts.size(); i++) {

                        // Only contacts with a non-empty extension are offered, because the
                        // forward target is the picked contact's extension.
                        if (!"".equals(contactStore.contacts.get(i).getExtension())) {
                            contacts.add(contactStore.contacts.get(i));
                        }
                    }
                }
                // The adapter gets this fragment as its ContactClickListener, so a tap in the list
                // reaches onContactPicked.
                contactAdapter = new ContactSearchAdapter(contacts, VoicemailDetailsFragment.this, getContext());
                forward.setAdapter(contactAdapter);

                SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                searchView = body.findViewById(R.id.forwardVoicemailSearch);
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
                searchView.setSearchableInfo(searchableInfo);
                try {
                    searchView.findViewById(R.id.lv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        contactAdapter.getFilter().filter(query);
                        forwardNumber = query;
                        numberSelected = false;
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Only the target text changes here; numberSelected keeps its value.
                        forwardNumber = newText;
                        return true;
                    }
                };
                searchView.setOnQueryTextListener(listener);
                searchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchView.setIconified(false);
                    }
                });
                // Not attached to any view
                AdapterView.OnItemClickListener listener1;
                listener1 = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        view.setSelected(true);
                        forwardNumber = contactAdapter.getContact(i).getExtension();
                        // setQuery with submit true runs onQueryTextSubmit, which clears
                        // numberSelected, so numberSelected must be set after this call for the
                        // pick to count.
                        searchView.setQuery(forwardNumber, true);
                        searchView.setVisibility(View.GONE);
                        numberSelected = true;
                    }
                };
                forward.setClickable(false);

                builder.setView(body);
                // The real click handling is set on the button after show(), so the dialog stays open without a selection
                builder.setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clears the search filter and refreshes the store's list; a builder
                        // button closes the dialog after this handler runs.
                        contactAdapter.getFilter().filter("");
                        VoicemailStore vmStore = VoicemailStore.getInstance();
                        if (vmStore != null) {
                            vmStore.refreshList();
                        }
                    }
                });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a pick the dialog stays open and a snackbar asks for a contact;
                        // with one, the voicemail is forwarded from the current folder, the filter
                        // is reset, the store list refreshes and the dialog closes.
                        if (numberSelected) {
                            if (VoicemailStore.getCurrentFolder().equals("vmail/new")) {
                                VoicemailService.getInstance().forward(getContext(), voicemail, forwardNumber, VoicemailStore.getCurrentFolder());
                            } else if (VoicemailStore.getCurrentFolder().equals("vmail/save")) {
                                VoicemailService.getInstance().forward(getContext(), voicemail, forwardNumber, VoicemailStore.getCurrentFolder());
                            } else {
                                VoicemailService.getInstance().forward(getContext(), voicemail, forwardNumber, VoicemailStore.getCurrentFolder());
                            }
                            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.forwarded_voicemail), Snackbar.LENGTH_SHORT);
                            contactAdapter.getFilter().filter("");

                            VoicemailStore vmStore = VoicemailStore.getInstance();
                            if (vmStore != null) {
                                vmStore.refreshList();
                            }
                            alertDialog.dismiss();
                        } else {
                            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.forward_voicemail_contact_error), Snackbar.LENGTH_SHORT);
                        }
                    }
                });
            }
        };
        contactListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact details screen gets the contact itself plus flags saying it was not
                // opened from call history and whether it is a phone contact; this listener is
                // attached only when contact is non-null.
                Bundle bundle = new Bundle();
                bundle.putBoolean("FromCallHistory", false);
                bundle.putBoolean("is_phone_contact", contact instanceof PhoneContact);
                bundle.putSerializable("contact", (Serializable) contact);
                ((LinphoneActivity) getActivity()).showContactDetails(bundle);
            }
        };
        deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is deleted until the user confirms; Cancel just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_voicemail_title);
                builder.setMessage(R.string.delete_voicemail_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((LinphoneActivity) getActivity()).showMessage(getString(R.string.deleted_voicemail), Snackbar.LENGTH_SHORT);
                        VoicemailStore vmStore = VoicemailStore.getInstance();
                        if (vmStore != null) {
                            // Removal from the local adapters happens before the service call, so
                            // the list changes at once; any folder other than vmail/new is treated
                            // as the saved list.
                            if (VoicemailStore.getCurrentFolder().equals("vmail/new")) {
                                vmStore.newAdapter.remove(voicemail);
                                vmStore.newAdapter.notifyChanged();
                            } else {
                                vmStore.savedAdapter.remove(voicemail);
                                vmStore.savedAdapter.notifyChanged();
                            }
                        }
                        // After the local removal, the server is sent a "delete" status for the
                        // voicemail, and the store is then notified before the screen closes.
                        VoicemailService.getInstance().updateStatus(getContext(), voicemail, "delete", VoicemailStore.getCurrentFolder());
                        if (vmStore != null) {
                            vmStore.onVoicemailDeleted(voicemail);
                        }
                        ((LinphoneActivity) getActivity()).showMessage(getString(R.string.deleted_voicemail), Snackbar.LENGTH_LONG);
                        getActivity().onBackPressed();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.create().show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemail_details, container, false);

        TextView imageInitials = view.findViewById(R.id.voicemail_details_image_initials);
        TextView name = view.findViewById(R.id.voicemail_details_name);
        TextView number = view.findViewById(R.id.voicemail_details_number);
        TextView voicemailNumberType = view.findViewById(R.id.voicemail_details_number_type);
        TextView dotSeparator = view.findViewById(R.id.dot_separator);
        TextView sendTextView = view.findViewById(R.id.send_message_text_view);

        final TextView callbackTitle = view.findViewById(R.id.voicemail_details_callback_title);

        // Example: callerName "Jane Doe" gives initials "JD" and callback title "Call Jane"; "Ann
        // " has nothing after its space (length 4 is not greater than 3 + 1), so it gives "A" and
        // the full name in the title. A one-character name sets neither initials nor title here,
        // and the lower image block may overwrite these initials.
        if (!"".equals(voicemail.callerName)) {
            if (voicemail.callerName.length() > 1) {
                String initials = "" + voicemail.callerName.charAt(0);
                if (voicemail.callerName.contains(" ") && voicemail.callerName.length() > (voicemail.callerName.indexOf(" ") + 1)) {
                    initials += voicemail.callerName.charAt(voicemail.callerName.indexOf(" ") + 1);
                    callbackTitle.setText(getString(R.string.call) +" "+ voicemail.callerName.substring(0,voicemail.callerName.indexOf(" ")));
                }else{
                    callbackTitle.setText(getString(R.string.call) + " " + voicemail.callerName);
                }
                imageInitials.setVisibility(View.VISIBLE);
                imageInitials.setText(initials);
            }

            name.setText(voicemail.callerName);
            number.setText(PhoneNumberFormatter.format(voicemail.number));
        } else {
            name.setText(PhoneNumberFormatter.format(voicemail.number));
            callbackTitle.setText(getString(R.string.call) + " " + PhoneNumberFormatter.format(voicemail.number));
        }

        // Tried in order work, cell, home, extension; the first match labels the number, and if
        // none matches the label stays blank though the dot is still shown.
        if (contact != null) {
            if (contact.getWorkNumber().equals(voicemail.number)) {
                voicemailNumberType.setText(getResources().getString(R.string.work_number));
            } else if (contact.getCellNumber().contentEquals(voicemail.number)) {
                voicemailNumberType.setText(R.string.cell_number);
            } else if (contact.getHomeNumber().contentEquals(voicemail.number)) {
                voicemailNumberType.setText(R.string.home_number);
            } else if (contact.getExtension().contentEquals(voicemail.number)) {
                voicemailNumberType.setText(R.string.extension);
            }
            dotSeparator.setText("\u00b7");
        }else if (!number.getText().toString().equals("")){
            dotSeparator.setText("\u00b7");
        }

        CircleImageView circleImage = view.findViewById(R.id.voicemail_details_circle_image);

        // Picture choice in order: contact photo when a URL exists and ImageLoader allows loading,
        // then contact initials over a grey circle, then initials from the caller name, and last
        // the default avatar with no initials.
        if (contact != null && contact.getImageUrl() != null && !contact.getImageUrl().equals("") && ImageLoader.canLoadImages(getContext())) {
            imageInitials.setVisibility(View.GONE);
            final String initials = contact.getInitials(getContext());

            // Initials are shown again when the image fails to load
            ImageLoader.load(new ImageLoader.Builder(getContext())
                    .setUrl(contact.getImageUrl())
                    .setPlaceholder(R.color.grey_icon_background)
                    .setListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                            imageInitials.setText(initials);
                            imageInitials.setVisibility(View.VISIBLE);
                            // Returning false lets Glide go on with its usual failure handling for
                            // the target after the initials are restored.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(circleImage));
        } else if (contact != null && contact.getInitials(getContext()) != null && !contact.getInitials(getContext()).equals("")) {
            imageInitials.setVisibility(View.VISIBLE);
            circleImage.setImageResource(R.color.grey_icon_background);
            imageInitials.setText(contact.getInitials(getContext()));
        } else if (voicemail.callerName != null && !voicemail.callerName.equals("") && voicemail.callerName.length() > 0){
            // Same rule as above: the first letter plus the letter after the first space when one
            // exists, e.g. "Jane Doe" gives "JD".
            String initials = "" + voicemail.callerName.charAt(0);
            if (voicemail.callerName.contains(" ") && voicemail.callerName.length() > (voicemail.callerName.indexOf(" ") + 1)) {
                initials += voicemail.callerName.charAt(voicemail.callerName.indexOf(" ") + 1);
            }
            imageInitials.setVisibility(View.VISIBLE);
            imageInitials.setText(initials);
        } else {
            imageInitials.setVisibility(View.GONE);
            circleImage.setImageResource(R.drawable.gravitar_default);
        }

        TextView date = view.findViewById(R.id.voicemail_details_date);
        TextView duration = view.findViewById(R.id.voicemail_details_duration);
        TextView transcription = view.findViewById(R.id.voicemail_details_transcription);

        transcription.setText(voicemail.getTranscription());
        String dateText = voicemail.getDate();
        date.setText(dateText);

        if (voicemail.duration != null && !voicemail.duration.equals("")) {
            // duration must be whole seconds written in digits, since parseInt throws otherwise.
            // Example: "125" gives 125 / 60 = 2 and 125 % 60 = 5, padded to "05", shown as "2:05";
            // an empty or null duration shows "0:00".
            int secs = Integer.parseInt(voicemail.duration);
            String secsText;
            if (secs % 60 < 10) {
                secsText = "0" + (secs % 60);
            } else {
                secsText = Integer.toString(secs % 60);
            }
            duration.setText((secs / 60) + ":" + secsText);
        } else {
            duration.setText("0:00");
        }

        // The row is hidden here and again below; the later GONE wins, so in vmail/save the save
        // row also takes no space.
        if (VoicemailStore.getCurrentFolder().equals("vmail/save")) {
            RelativeLayout saveLayout = view.findViewById(R.id.voicemail_details_save_layout);
            saveLayout.setVisibility(View.INVISIBLE);
        }

        RelativeLayout cbLayout = view.findViewById(R.id.voicemail_details_callback_layout);
        cbLayout.setOnClickListener(callbackListener);

        RelativeLayout smsLayout = view.findViewById(R.id.voicemail_details_sms_layout);
        smsLayout.setOnClickListener(smsListener);
        // The SMS row is shown only when ApiSession reports SMS enabled for this context; its
        // listener is attached either way.
        if (!ApiSession.isSmsEnabled(getContext()))
            smsLayout.setVisibility(View.GONE);

        RelativeLayout saveLayout = view.findViewById(R.id.voicemail_details_save_layout);
        saveLayout.setOnClickListener(saveListener);
        if (VoicemailStore.getCurrentFolder().equals("vmail/save")) {
            saveLayout.setVisibility(View.GONE);
        }

        RelativeLayout forwardLayout = view.findViewById(R.id.voicemail_details_forward_layout);
        forwardLayout.setOnClickListener(forwardListener);
        // Forwarding is hidden for the whole session when the session config disables it.
        if (ApiSession.SessionConfig.forwardDisabled)
            forwardLayout.setVisibility(View.GONE);

        RelativeLayout contactLayout = view.findViewById(R.id.voicemail_details_contact_layout);
        CircleImageView availabilityCircle = view.findViewById(R.id.voicemail_details_availability_circle);
        // Without a matching contact, the contact row, availability icon and its border circle are
        // all hidden, so contactListener never runs with a null contact.
        if (contact != null) {
            contactLayout.setOnClickListener(contactListener);
            contactLayout.setVisibility(View.VISIBLE);
            availabilityCircle.setImageResource(contact.getAvailabilityIcon());
        } else {
            contactLayout.setVisibility(View.GONE);
            availabilityCircle.setVisibility(View.GONE);
            view.findViewById(R.id.border_circle).setVisibility(View.GONE);
        }
        RelativeLayout deleteLayout = view.findViewById(R.id.voicemail_details_delete_layout);
        deleteLayout.setOnClickListener(deleteListener);
        // The delete row is hidden only in the "trash" folder.
        if (VoicemailStore.getCurrentFolder().equals("trash")) {
            deleteLayout.setVisibility(View.GONE);
        }

        try {
            // The cast throws when the matched contact is not a Friend; the catch logs it and the
            // label stays unchanged. A null match leaves the label unchanged too.
            Friend friend = (Friend) ContactLookup.findByNumber(voicemail.number);
            if (friend != null && friend.getExtension() != null) {
                sendTextView.setText(getString(R.string.send_chat_message));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onResume() {
        // Each time the screen comes back, the activity's navigation is refreshed and then hidden,
        // and the action bar title is cleared.
        super.onResume();
        ((LinphoneActivity) getActivity()).refreshNavigation();
        ((LinphoneActivity) getActivity()).setNavigationVisible(false);
        ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle("");
    }

    @Override
    public void onContactPicked(Contact picked) {
        // Reached from the forward dialog's contact list; it needs searchView from the dialog that
        // is open. As in the item handler, numberSelected is set after setQuery, because the
        // submit that setQuery triggers clears it.
        forwardNumber = picked.getExtension();

        searchView.setQuery(forwardNumber, true);
        searchView.setVisibility(View.GONE);
        numberSelected = true;
    }

}

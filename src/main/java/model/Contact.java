/*
 * Holds one contact's names, numbers, emails, presence and tags. The JSON constructor fills them
 * field by field from an API object, and the no-argument constructor leaves the empty defaults for
 * subclasses to fill. The display name, initials, presence icon and preferred number are worked
 * out from these fields on every call, so a change made through a setter shows up at once.
 */
package model;

import android.content.Context;

import fournet.agileuc3.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A contact with its numbers, emails, presence status and tags, as the API gives it.
 */
public class Contact implements Serializable {

    /**
     * The no-argument constructor leaves every string empty rather than null, so the isEmpty
     * checks below work on a freshly built Contact.
     */
    public String id = "";
    public String firstName = "";
    public String lastName = "";
    protected String extension = "";
    protected String sipAddress = "";
    protected String workNumber = "";
    protected String cellNumber = "";
    protected String homeNumber = "";
    protected String imageUrl = "";
    protected String statusMessage = "";
    protected int version;
    /** Extra numbers as "label:phone" entries joined by ";". */
    public String customNumbers = "";
    public ArrayList<String> emails = new ArrayList<>();
    /** Presence: 0 online, 1 offline, 2 busy; negative for none. */
    public int status = -1;
    public boolean favorite;
    /** Comma-separated, such as "fav,ext". */
    public String tags = "";

    public Contact() {
    }

    public Contact(JSONObject json) {
        id = json.optString("id");
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        extension = json.optString("extension");
        sipAddress = json.optString("sip_address");
        workNumber = json.optString("work_phone");
        cellNumber = json.optString("cell_phone");
        homeNumber = json.optString("home_phone");
        imageUrl = json.optString("photo_url");
        statusMessage = json.optString("status_message");
        version = json.optInt("version");
        customNumbers = json.optString("custom_numbers");
        JSONArray list = json.optJSONArray("emails");
        // A missing or non-array "emails" value leaves the list empty instead of throwing.
        for (int i = 0; list != null && i < list.length(); i++) {
            emails.add(list.optString(i));
        }
        // When the key is absent the status defaults to -1, which getAvailabilityIcon shows as
        // offline.
        status = json.optInt("status", -1);
        favorite = json.optBoolean("favorite");
        tags = json.optString("tags");
    }

    public String getDisplayName(Context context) {
        // Trimming drops the joining space when either name is empty, so a last name of "Smith"
        // alone gives "Smith".
        return (firstName + " " + lastName).trim();
    }

    /** The first letters of the first and last name. */
    public String getInitials(Context context) {
        String initials = "";
        // Splitting on single spaces can produce empty parts where spaces are doubled; those parts
        // are skipped. At most two letters are kept, so "ada de lovelace" gives "AD".
        for (String part : getDisplayName(context).split(" ")) {
            if (!part.isEmpty() && initials.length() < 2) {
                initials += Character.toUpperCase(part.charAt(0));
            }
        }
        return initials;
    }

    public boolean isChatAvailable(Context context) {
        // Chat needs both a SIP address on the contact and messaging turned on for the session.
        return !sipAddress.isEmpty() && ApiSession.isMessagingEnabled(context);
    }

    public boolean hasStatus(Context context) {
        return !statusMessage.isEmpty();
    }

    /** The presence dot for the status. */
    public int getAvailabilityIcon() {
        // Only 0 and 2 have icons of their own; 1, -1 and every other value show as offline.
        return status == 0 ? R.drawable.online : status == 2 ? R.drawable.busy : R.drawable.offline;
    }

    /** The number the contact is reached at first: extension, then work, cell and home. */
    public String getContactNumber() {
        // The first non-empty entry wins. A contact with no extension, work "200" and cell "300"
        // returns "200"; if all four are empty the result is an empty string.
        for (String number : new String[] {extension, workNumber, cellNumber, homeNumber}) {
            if (!number.isEmpty()) {
                return number;
            }
        }
        return "";
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public String getExtension() {
        return extension;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWorkNumber() {
        return workNumber;
    }

    public void setWorkNumber(String number) {
        workNumber = number;
    }

    public String getCellNumber() {
        return cellNumber;
    }

    public void setCellNumber(String number) {
        cellNumber = number;
    }

    public String getHomeNumber() {
        return homeNumber;
    }

    public void setHomeNumber(String number) {
        homeNumber = number;
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public int getVersion() {
        return version;
    }
}

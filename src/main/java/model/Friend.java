/*
 * Fetches the user's contacts from the API into shared static lists, and sends edits or deletions
 * of one contact back. load reads every contact and splits them by the "directory" flag into own
 * contacts and domain users. It then rebuilds the combined list, the favorites list and the
 * contact store's copy from them. sync posts one contact's fields and keeps the version the server
 * returns. Both run asynchronously through ApiRequest, so the lists change only when the answer
 * arrives.
 */
package model;

import android.content.Context;

import db.ContactStore;

import org.json.JSONArray;

import logging.AppLogger;

import org.json.JSONObject;

import util.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A contact kept by the API: the user's own contacts and the users of the domain.
 */
public class Friend extends Contact {

    /** The user's own contacts. */
    public static ArrayList<Contact> friends = new ArrayList<>();
    /** The users of the domain, reached by extension. */
    public static ArrayList<Contact> sipContacts = new ArrayList<>();
    /**
     * Holds the own contacts followed by the domain users, and is rebuilt on each successful load.
     */
    public static ArrayList<Contact> allFriends = new ArrayList<>();
    /**
     * Holds the entries of allFriends whose favorite flag was set when they were read.
     */
    public static ArrayList<Contact> favoriteFriends = new ArrayList<>();
    public static ArrayList<Contact> recentFriends = new ArrayList<>();

    public Friend(JSONObject json) {
        super(json);
    }

    public int getPresenceStatus() {
        return status;
    }

    /**
     * Reads the contacts of the logged-in user from the API into the lists and the contact store.
     */
    public static void load(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "contact");
        params.put("action", "read");
        // The third callback, for the raw network response, does nothing here.
        ApiRequest.send(context, ApiSession.getBaseUrl(), params, (response, requestCode, requestData) -> {
            try {
                JSONArray contacts = new JSONArray(response);
                ArrayList<Contact> own = new ArrayList<>();
                ArrayList<Contact> domain = new ArrayList<>();
                for (int i = 0; i < contacts.length(); i++) {
                    Friend friend = new Friend(contacts.getJSONObject(i));
                    (contacts.getJSONObject(i).optBoolean("directory") ? domain : own).add(friend);
                }
                // The lists are replaced rather than cleared, and only after every entry has
                // parsed. A parse failure partway through the array leaves the previous lists
                // untouched, and code holding an old list reference keeps the old contents.
                friends = own;
                sipContacts = domain;
                allFriends = new ArrayList<>(own);
                allFriends.addAll(domain);
                favoriteFriends = new ArrayList<>();
                for (Contact contact : allFriends) {
                    if (contact.favorite) {
                        favoriteFriends.add(contact);
                    }
                }
                // The store gets its own copy, so later changes to allFriends do not reach it.
                ContactStore.getInstance().contacts = new ArrayList<>(allFriends);
            }
            catch (Exception e) {
                AppLogger.error("Friend", "Unreadable contacts", e);
            }
        }, (error, requestCode, requestData) -> AppLogger.warn("Friend", "contacts read failed: " + error),
                (networkResponse, requestCode, requestData) -> { });
    }

    /**
     * Sends an "update" or "delete" of the friend to the API; source says who asks, for the log.
     */
    public static void sync(Context context, String action, Friend friend, String source) {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "contact");
        params.put("action", action);
        params.put("id", friend.id);
        params.put("first_name", friend.firstName);
        params.put("last_name", friend.lastName);
        params.put("work_phone", friend.workNumber);
        params.put("cell_phone", friend.cellNumber);
        params.put("home_phone", friend.homeNumber);
        params.put("custom_numbers", friend.customNumbers);
        params.put("emails", String.join(",", friend.emails));
        params.put("tags", friend.tags);
        params.put("favorite", String.valueOf(friend.favorite));
        ApiRequest.send(context, ApiSession.getBaseUrl(), params, (response, requestCode, requestData) -> {
            try {
                // Keeps the current version when the answer has no "version" field.
                friend.version = new JSONObject(response).optInt("version", friend.version);
            }
            catch (Exception e) {
                AppLogger.error("Friend", "Unreadable " + action + " answer", e);
            }
        }, (error, requestCode, requestData) -> AppLogger.warn("Friend", action + " " + source + " failed: " + error),
                (networkResponse, requestCode, requestData) -> { });
    }
}

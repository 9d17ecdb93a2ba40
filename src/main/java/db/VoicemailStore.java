/*
 * Holds the new and saved voicemail lists as LiveData in one shared instance, and reloads them
 * from the API. load keeps the application context and reads both folders; refreshList does
 * nothing before that. Local moves change the lists in place and then notify observers. A read
 * replaces a folder's whole list when the answer parses.
 */
package db;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import org.json.JSONArray;

import logging.AppLogger;

import model.ApiSession;
import model.Voicemail;

import util.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The voicemails of the new and saved folders, and the folder that is shown.
 */
public class VoicemailStore {

    /** The voicemails of one folder; observers see each notified change. */
    public static class Folder extends MutableLiveData<ArrayList<Voicemail>> {
        Folder() {
            super(new ArrayList<>());
        }

        public void remove(Voicemail voicemail) {
            // Changes the list in place without notifying anyone, so notifyChanged must follow for
            // observers to see the change.
            getValue().remove(voicemail);
        }

        public void notifyChanged() {
            // Setting the same list again makes LiveData call its observers. Like setValue, this
            // must run on the main thread.
            setValue(getValue());
        }
    }

    private static final VoicemailStore instance = new VoicemailStore();

    /** "vmail/new", "vmail/save" or "trash". */
    public static String currentFolder = "vmail/new";

    public final Folder newAdapter = new Folder();
    public final Folder savedAdapter = new Folder();
    private Context context;

    public static VoicemailStore getInstance() {
        return instance;
    }

    public static String getCurrentFolder() {
        return currentFolder;
    }

    public void onVoicemailSaved(Voicemail voicemail) {
        newAdapter.remove(voicemail);
        savedAdapter.getValue().add(voicemail);
        newAdapter.notifyChanged();
        savedAdapter.notifyChanged();
    }

    public void onVoicemailDeleted(Voicemail voicemail) {
        // The voicemail is removed from both lists, since it may be in either folder.
        newAdapter.remove(voicemail);
        savedAdapter.remove(voicemail);
        newAdapter.notifyChanged();
        savedAdapter.notifyChanged();
    }

    /** Reads the new and saved folders from the API. */
    public void refreshList() {
        // Without a context from load no request can be made, so this is a no-op until then.
        if (context == null) {
            return;
        }
        read(newAdapter, "vmail/new");
        read(savedAdapter, "vmail/save");
    }

    /** Reads the folders for the first time, with the context that later reads use. */
    public void load(Context context) {
        // The application context outlives any activity, so the shared store does not hold on to a
        // screen.
        this.context = context.getApplicationContext();
        refreshList();
    }

    private void read(Folder folder, String name) {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "voicemail");
        params.put("action", "read");
        params.put("folder", name);
        ApiRequest.send(context, ApiSession.getBaseUrl(), params, (response, requestCode, requestData) -> {
            try {
                JSONArray voicemails = new JSONArray(response);
                ArrayList<Voicemail> read = new ArrayList<>();
                for (int i = 0; i < voicemails.length(); i++) {
                    read.add(new Voicemail(voicemails.getJSONObject(i)));
                }
                // A read answer replaces the whole list. An unreadable answer is logged and leaves
                // the old list in place.
                folder.setValue(read);
            }
            catch (Exception e) {
                AppLogger.error("VoicemailStore", "Unreadable voicemails", e);
            }
        }, (error, requestCode, requestData) -> AppLogger.warn("VoicemailStore", "voicemail read failed: " + error),
                (networkResponse, requestCode, requestData) -> { });
    }
}

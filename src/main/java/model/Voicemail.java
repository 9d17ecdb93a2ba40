/*
 * Holds one voicemail read from API JSON, with every field fixed at construction. Equality and
 * hashing use only the id, so repeated copies of the same voicemail collapse in sets and maps.
 */
package model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One voicemail of a folder, as the API gives it; voicemails are the same when their ids are.
 */
public class Voicemail implements Serializable {

    public final String id;
    public final String number;
    public final String callerName;
    /** Whole seconds, as digits. */
    public final String duration;
    private final String date;
    private final String transcription;

    public Voicemail(JSONObject json) {
        // optString never returns null, so equals and hashCode can use id directly.
        id = json.optString("id");
        number = json.optString("number");
        callerName = json.optString("caller_name");
        duration = json.optString("duration");
        date = json.optString("date");
        transcription = json.optString("transcription");
    }

    public String getDate() {
        return date;
    }

    public String getTranscription() {
        return transcription;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Voicemail && id.equals(((Voicemail) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

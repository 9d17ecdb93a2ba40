/*
 * Holds one call log entry whose type, duration, time and queue name are fixed at construction,
 * and turns them into display text. The contact, display name and address stay public so they can
 * be filled in later. Being Serializable lets an entry travel as an intent extra, which is how
 * LinphoneActivity receives it under "call_history".
 */
package model;

import android.content.Context;

import fournet.agileuc3.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * One entry of the call history.
 */
public class CallHistory implements Serializable {

    /**
     * These are the values callType may hold; getTypeText treats RECEIVED, and any value outside
     * these four, as an incoming call.
     */
    public static final int RECEIVED = 0;
    public static final int MADE = 1;
    public static final int MISSED = 2;
    public static final int MISSED_OUTGOING = 3;

    public Contact contact;
    public String displayName;
    public String address;
    private final int callType;
    private final int durationSeconds;
    /**
     * Epoch milliseconds, turned into a java.util.Date by getDateText.
     */
    private final long date;
    private final String queueName;

    public CallHistory(String address, String displayName, int callType, int durationSeconds, long date, String queueName) {
        this.address = address;
        this.displayName = displayName;
        this.callType = callType;
        this.durationSeconds = durationSeconds;
        this.date = date;
        this.queueName = queueName;
    }

    public int getCallType() {
        return callType;
    }

    public boolean isQueueCall() {
        // A null queue name and an empty one both mean the call did not come through a queue.
        return queueName != null && !queueName.isEmpty();
    }

    public String getQueueName() {
        return queueName;
    }

    /** Whole seconds, as digits. */
    public String getDuration() {
        return String.valueOf(durationSeconds);
    }

    public String getLocalizedDuration(Context context) {
        // Splits the seconds into whole minutes and the remainder for the format string, so 125
        // seconds gives 2 and 5.
        return context.getString(R.string.duration_minutes_seconds, durationSeconds / 60, durationSeconds % 60);
    }

    public String getDateText() {
        // Formats a medium date with a short time in the device's default locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(date));
    }

    public String getTypeText(Context context) {
        switch (callType) {
            case MADE:
                return context.getString(R.string.outgoing_call);
            case MISSED:
                return context.getString(R.string.missed_call);
            case MISSED_OUTGOING:
                return context.getString(R.string.missed_outgoing_call);
            default:
                return context.getString(R.string.incoming_call);
        }
    }

    /** An entry with an address can be matched to a contact. */
    public boolean shouldResolveContact(Context context) {
        return address != null && !address.isEmpty();
    }
}

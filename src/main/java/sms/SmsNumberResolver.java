/*
 * Derives a chat key from the parties of an SMS conversation. Sorting makes the key independent of
 * the order in which the parts are added.
 */
package sms;

import api.ApiConfig;

import model.ApiSession;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The chat key of an SMS conversation with a phone number: the number (a 10-digit one with a
 * leading 1), the saved SMS number, the user and the domain, sorted, joined and hashed.
 */
public class SmsNumberResolver {

    public static String resolve(String number, int savedIndex) {
        ArrayList<String> ids = new ArrayList<>();
        // A 10-digit number gets a leading 1, so "5551234567" and "15551234567" give the same key.
        ids.add(number.length() == 10 ? "1" + number : number);
        if (!ApiSession.config.getSmsNumbers().isEmpty()) {
            ids.add(ApiSession.config.getSmsNumbers().get(savedIndex).getNumber());
        }
        ids.add(ApiSession.getUser() + "@" + ApiSession.getDomain());
        ids.add(ApiSession.getDomain());
        Collections.sort(ids);
        return ApiConfig.hash(String.join("", ids).replaceAll(",", ""));
    }
}

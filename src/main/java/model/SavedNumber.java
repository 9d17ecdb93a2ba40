/*
 * Wraps one SMS number string immutably so it can be stored and passed in serialized form.
 */
package model;

import java.io.Serializable;

/**
 * One of the SMS numbers of the domain, from the API.
 */
public class SavedNumber implements Serializable {

    private final String number;

    public SavedNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

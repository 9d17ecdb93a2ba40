/*
 * One shared holder of the contacts list. Callers read, replace or change the public list
 * directly.
 */
package db;

import model.Contact;

import java.util.ArrayList;

/**
 * The contacts of the logged-in user, as the last load from the API gave them.
 */
public class ContactStore {

    private static final ContactStore instance = new ContactStore();

    public ArrayList<Contact> contacts = new ArrayList<>();

    public static ContactStore getInstance() {
        return instance;
    }
}

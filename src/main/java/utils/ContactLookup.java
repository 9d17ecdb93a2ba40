/*
 * Searches Friend.allFriends first, then PhoneContact.allContacts, and returns the first contact
 * whose extension, SIP address, or work, cell or home number equals the input exactly. Matching is
 * plain string equality, so "(555) 123-4567" does not match "5551234567"; null, empty or unmatched
 * input gives null.
 */
package utils;

import model.Contact;
import model.Friend;
import model.PhoneContact;

import java.util.ArrayList;

/**
 * Finds the contact that a number or SIP address belongs to.
 */
public class ContactLookup {

    public static Contact findByNumber(String numberOrAddress) {
        if (numberOrAddress == null || numberOrAddress.isEmpty()) {
            return null;
        }
        ArrayList<Contact> contacts = new ArrayList<>(Friend.allFriends);
        contacts.addAll(PhoneContact.allContacts);
        for (Contact contact : contacts) {
            if (numberOrAddress.equals(contact.getExtension()) || numberOrAddress.equals(contact.getSipAddress())
                    || numberOrAddress.equals(contact.getWorkNumber()) || numberOrAddress.equals(contact.getCellNumber())
                    || numberOrAddress.equals(contact.getHomeNumber())) {
                return contact;
            }
        }
        return null;
    }
}

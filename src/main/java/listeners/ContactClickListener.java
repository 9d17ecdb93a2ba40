/*
 * Callback for a contact chosen from a list.
 */
package listeners;

import model.Contact;

public interface ContactClickListener {
    void onContactPicked(Contact contact);
}

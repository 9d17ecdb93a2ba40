/*
 * Holds the selected contact in LiveData so observers on the screen get each new selection;
 * setValue must be called on the main thread.
 */
package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import model.Contact;

/**
 * The contact that is selected on the screen.
 */
public class ContactViewModel extends ViewModel {

    private final MutableLiveData<Contact> selectedContact = new MutableLiveData<>();

    public void setContact(Contact contact) {
        selectedContact.setValue(contact);
    }

    public LiveData<Contact> getSelectedContact() {
        return selectedContact;
    }
}

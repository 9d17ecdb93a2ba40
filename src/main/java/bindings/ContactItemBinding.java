/*
 * Adds tap handling to the detail row. The row and its chat icon each get a click listener once,
 * and taps go to the ContactActions given through setActions or setVariable. The item in place at
 * tap time decides what happens.
 */
package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import app.contacts.details.ContactDetailsBottomSheet;

/**
 * The contact detail row with its taps: a callable row starts a call, its chat icon opens the
 * chat, and the row's type says what else a tap opens.
 */
public class ContactItemBinding extends CompanyItemBinding {

    private ContactDetailsBottomSheet.ContactActions actions;

    ContactItemBinding(DataBindingComponent component, View root) {
        super(component, root);
        root.setOnClickListener(v -> onRowClicked());
        // Passes the row's current value to openChat.
        chat.setOnClickListener(v -> actions.openChat(item.getValue()));
    }

    public void setActions(ContactDetailsBottomSheet.ContactActions actions) {
        this.actions = actions;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.actions) {
            setActions((ContactDetailsBottomSheet.ContactActions) variable);
            return true;
        }
        return super.setVariable(variableId, variable);
    }

    private void onRowClicked() {
        if (actions == null || item == null) {
            return;
        }
        // A callable row always places a call, whatever its type. For example, a callable row of
        // type 1 places a call instead of opening an email.
        if (item.isCallable()) {
            actions.placeCall(item.getValue());
            return;
        }
        switch (item.getType()) {
            case 1:
                actions.sendEmail(item.getValue());
                break;
            case 2:
                actions.openMap(item.getValue());
                break;
            case 3:
                actions.openWebsite(item.getValue());
                break;
            case 4:
                actions.editContact();
                break;
            case 5:
                actions.promptDeleteContact();
                break;
            // Type 0 and any unknown type do nothing.
            default:
                break;
        }
    }
}

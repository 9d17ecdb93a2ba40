/*
 * Binds one DetailItem to a row's icon, label, value, chat, presence and status views. The item is
 * the binding's one observed object, so any of its setters marks the binding dirty and a rebind
 * follows, which redraws the whole row. The dirty flag is guarded by the binding's lock and tells
 * the data binding library whether a rebind is still pending.
 */
package bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fournet.agileuc3.R;

import items.DetailItem;

/**
 * Written by hand in place of the generated binding of item_contact_details_bottom_sheet: shows a
 * DetailItem on the row, and shows its later changes.
 */
public class CompanyItemBinding extends ViewDataBinding {

    final ImageView icon;
    final TextView label;
    final TextView value;
    final ImageView chat;
    final ImageView presence;
    final View status;
    DetailItem item;
    private boolean dirty = true;

    CompanyItemBinding(DataBindingComponent component, View root) {
        // The 1 reserves one observable slot, slot 0, which setItem fills with the item.
        super(component, root, 1);
        icon = root.findViewById(R.id.contact_item_icon);
        label = root.findViewById(R.id.contact_item_label);
        value = root.findViewById(R.id.contact_item_value);
        chat = root.findViewById(R.id.contact_item_chat);
        presence = root.findViewById(R.id.contact_item_presence);
        status = root.findViewById(R.id.contact_item_status);
        // Tags the root so the data binding library can find this binding from the view.
        setRootTag(root);
        invalidateAll();
    }

    public void setItem(DetailItem item) {
        // Moves the change listener from the previous item to the new one, so later changes to the
        // old item no longer touch this row.
        updateRegistration(0, item);
        this.item = item;
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            dirty = true;
        }
        // Returning true makes the base class schedule a rebind. Every field change counts, since
        // executeBindings redraws everything.
        return true;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.item) {
            setItem((DetailItem) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        if (item == null) {
            return;
        }
        getRoot().setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
        // Padding is in pixels: the first row of a section gets 16 on top, and other rows get 0.
        getRoot().setPadding(0, item.isSectionStart() ? 16 : 0, 0, 0);
        // INVISIBLE, rather than GONE, keeps the icon's space, so rows without an icon stay
        // aligned.
        icon.setVisibility(item.isIconShown() ? View.VISIBLE : View.INVISIBLE);
        // An icon of 0 leaves the image as it was.
        if (item.getIcon() != 0) {
            icon.setImageResource(item.getIcon());
        }
        label.setText(item.getLabel());
        value.setText(item.getValue());
        chat.setVisibility(item.isMessageable() ? View.VISIBLE : View.GONE);
        presence.setVisibility(item.isPresenceShown() ? View.VISIBLE : View.GONE);
        presence.setEnabled(item.isPresenceEnabled());
        presence.setImageResource(item.getPresenceState() == 0 ? R.drawable.online
                : item.getPresenceState() == 2 ? R.drawable.busy : R.drawable.offline);
        status.setVisibility(item.isStatusShown() ? View.VISIBLE : View.GONE);
        status.setEnabled(item.isStatusEnabled());
        getRoot().setClickable(item.isCallable() || item.isOpenable());
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }
}

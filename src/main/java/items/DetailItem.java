/*
 * Holds the values of one contact detail row: its text, icon, tap type, presence and visibility
 * flags. Every setter calls notifyChange, which reports all properties as changed, so the bound
 * row redraws in full. Text starts empty, the row starts visible, and every other flag and number
 * starts false or 0.
 */
package items;

import androidx.databinding.BaseObservable;

/**
 * One row of the contact details sheet. A change to it shows on the row that is bound to it.
 */
public class DetailItem extends BaseObservable {

    private String value = "";
    private String label = "";
    /**
     * A drawable resource id. 0 leaves the row's image unchanged.
     */
    private int icon;
    private int type;
    /**
     * The row reads 0 as online, 2 as busy and any other value as offline.
     */
    private int presenceState;
    /**
     * False hides the row with GONE, which frees its space.
     */
    private boolean visible = true;
    /**
     * A callable row places a call on tap before its type is looked at.
     */
    private boolean callable;
    private boolean messageable;
    /**
     * Together with callable, this makes the row clickable.
     */
    private boolean openable;
    private boolean iconShown;
    /**
     * Adds top padding to the row.
     */
    private boolean sectionStart;
    /**
     * Shows the presence icon; presenceEnabled sets the icon's enabled state.
     */
    private boolean presenceShown;
    private boolean presenceEnabled;
    /**
     * Together with statusEnabled, this shows the status view and sets whether it is enabled.
     */
    private boolean statusShown;
    private boolean statusEnabled;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        // There is no equality check, so setting the same value still notifies and rebinds.
        notifyChange();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        notifyChange();
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
        notifyChange();
    }

    /** What a tap opens: 1 email, 2 map, 3 website, 4 edit, 5 delete; 0 nothing. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        notifyChange();
    }

    public int getPresenceState() {
        return presenceState;
    }

    public void setPresenceState(int presenceState) {
        this.presenceState = presenceState;
        notifyChange();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        notifyChange();
    }

    public boolean isCallable() {
        return callable;
    }

    public void setCallable(boolean callable) {
        this.callable = callable;
        notifyChange();
    }

    public boolean isMessageable() {
        return messageable;
    }

    public void setMessageable(boolean messageable) {
        this.messageable = messageable;
        notifyChange();
    }

    public boolean isOpenable() {
        return openable;
    }

    public void setOpenable(boolean openable) {
        this.openable = openable;
        notifyChange();
    }

    public boolean isIconShown() {
        return iconShown;
    }

    public void setIconShown(boolean iconShown) {
        this.iconShown = iconShown;
        notifyChange();
    }

    public boolean isSectionStart() {
        return sectionStart;
    }

    public void setSectionStart(boolean sectionStart) {
        this.sectionStart = sectionStart;
        notifyChange();
    }

    public boolean isPresenceShown() {
        return presenceShown;
    }

    public void setPresenceShown(boolean presenceShown) {
        this.presenceShown = presenceShown;
        notifyChange();
    }

    public boolean isPresenceEnabled() {
        return presenceEnabled;
    }

    public void setPresenceEnabled(boolean presenceEnabled) {
        this.presenceEnabled = presenceEnabled;
        notifyChange();
    }

    public boolean isStatusShown() {
        return statusShown;
    }

    public void setStatusShown(boolean statusShown) {
        this.statusShown = statusShown;
        notifyChange();
    }

    public boolean isStatusEnabled() {
        return statusEnabled;
    }

    public void setStatusEnabled(boolean statusEnabled) {
        this.statusEnabled = statusEnabled;
        notifyChange();
    }
}

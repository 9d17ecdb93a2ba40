/*
 * Compares two contacts for sorting; when not ascending, the result is negated to reverse the
 * order.
 */
package helpers;

import model.Contact;

import java.util.Comparator;

/**
 * Orders contacts by display name (sortBy 1) or by extension (any other value).
 */
public class ContactSorter implements Comparator<Contact> {

    private final int sortBy;
    private final boolean ascending;

    public ContactSorter(int sortBy, boolean ascending) {
        this.sortBy = sortBy;
        this.ascending = ascending;
    }

    @Override
    public int compare(Contact a, Contact b) {
        // Names are compared ignoring case. Extensions are compared as text, so "100" comes before
        // "20".
        int order = (sortBy == 1)
                ? a.getDisplayName(null).compareToIgnoreCase(b.getDisplayName(null))
                : a.getExtension().compareTo(b.getExtension());
        return ascending ? order : -order;
    }
}

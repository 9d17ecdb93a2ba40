/*
 * Callback interface for closing the contact sheet.
 */
package items;

public interface ContactSheetListener {
    void dismissSheet();
}

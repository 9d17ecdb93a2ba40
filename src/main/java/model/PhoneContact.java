/*
 * Builds PhoneContact objects from the device's address book and publishes them through the shared
 * allContacts list. load walks every row of the Data table and hands each to read, which fills the
 * matching fields of the contact the row belongs to. Rows of one contact may arrive in any order
 * and are merged into the same object. Phone numbers other than work, mobile and home are
 * collected into a labeled list, which also becomes the inherited customNumbers.
 */
package model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A contact of the device's address book, with company, addresses and websites.
 */
public class PhoneContact extends Contact {

    public static ArrayList<Contact> allContacts = new ArrayList<>();

    public String company = "";
    public String companyTitle = "";
    public String workAddress = "";
    public String homeAddress = "";
    public ArrayList<String> websites = new ArrayList<>();
    /** The numbers beyond work, cell and home, as the address book lists them. */
    public String otherNumbers = "";

    /**
     * Reads the device's address book into allContacts, when READ_CONTACTS is granted; without it
     * the list is empty.
     */
    public static void load(Context context) {
        // Keyed by the address book's contact id, so several rows of one contact merge into one
        // object while contacts keep the order in which they were first seen.
        LinkedHashMap<String, PhoneContact> contacts = new LinkedHashMap<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            try (Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                    new String[] {Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4}, null, null, null)) {
                // A null cursor from the resolver ends the loop with no contacts.
                while (cursor != null && cursor.moveToNext()) {
                    PhoneContact contact = contacts.computeIfAbsent(cursor.getString(0), id -> new PhoneContact());
                    contact.id = cursor.getString(0);
                    contact.read(context, cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
                }
            }
        }
        // A fresh list replaces the old one on every call, including the empty result when
        // permission is missing.
        allContacts = new ArrayList<>(contacts.values());
    }

    /** Takes one data row of the address book: its kind and the data columns 1 to 4. */
    private void read(Context context, String kind, String data1, String data2, String data3, String data4) {
        // DATA1 is the main value of every kind read here: the number, email, company, formatted
        // address or website.
        String value = data1 == null ? "" : data1;
        if (StructuredName.CONTENT_ITEM_TYPE.equals(kind)) {
            // For names, DATA2 is the given name and DATA3 the family name; a later name row
            // overwrites an earlier one.
            firstName = data2 == null ? "" : data2;
            lastName = data3 == null ? "" : data3;
        }
        else if (Phone.CONTENT_ITEM_TYPE.equals(kind)) {
            // For phones, DATA2 holds the numeric type, and a row without one is treated as other.
            // A second work, mobile or home number replaces the first.
            int type = data2 == null ? Phone.TYPE_OTHER : Integer.parseInt(data2);
            if (type == Phone.TYPE_WORK) {
                workNumber = value;
            }
            else if (type == Phone.TYPE_MOBILE) {
                cellNumber = value;
            }
            else if (type == Phone.TYPE_HOME) {
                homeNumber = value;
            }
            else {
                // Each extra number appends "label:number", with ";" between entries. The label
                // comes from the type, or from DATA3 for custom types, giving for example
                // "Pager:555;Fax:556".
                otherNumbers += (otherNumbers.isEmpty() ? "" : ";") + Phone.getTypeLabel(context.getResources(), type, data3) + ":" + value;
                customNumbers = otherNumbers;
            }
        }
        else if (Email.CONTENT_ITEM_TYPE.equals(kind)) {
            emails.add(value);
        }
        else if (Organization.CONTENT_ITEM_TYPE.equals(kind)) {
            company = value;
            // For organizations, DATA4 is the job title.
            companyTitle = data4 == null ? "" : data4;
        }
        else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(kind) && String.valueOf(StructuredPostal.TYPE_WORK).equals(data2)) {
            workAddress = value;
        }
        else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(kind) && String.valueOf(StructuredPostal.TYPE_HOME).equals(data2)) {
            homeAddress = value;
        }
        else if (Website.CONTENT_ITEM_TYPE.equals(kind)) {
            websites.add(value);
        }
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyTitle() {
        return companyTitle;
    }

    public String getWorkAddress() {
        return workAddress;
    }

    public String getHomeAddress() {
        return homeAddress;
    }
}

package model;

import java.util.ArrayList;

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

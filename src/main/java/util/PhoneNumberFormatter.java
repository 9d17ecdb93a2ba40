/*
 * Only a string matching 1?\d{10} is changed: its last ten digits are split into 3-3-4 groups, and
 * "+1 " is added only when the leading 1 is present; null and every other string pass through
 * untouched.
 */
package util;

/**
 * Formats North American numbers for display: "5551234567" as "(555) 123-4567" and
 * "15551234567" as "+1 (555) 123-4567". Anything else, names and extensions included, is
 * returned as it is.
 */
public class PhoneNumberFormatter {

    public static String format(String number) {
        if (number == null || !number.matches("1?\\d{10}")) {
            return number;
        }
        String prefix = number.length() == 11 ? "+1 " : "";
        String digits = number.substring(number.length() - 10);
        return prefix + "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }
}

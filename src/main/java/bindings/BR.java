/*
 * Variable ids that setVariable and notifyChange use to name bound properties.
 */
package bindings;

/** Written by hand in place of the ids that the data binding compiler generates. */
public class BR {
    public static final int _all = 0;
    public static final int item = 1;
    public static final int actions = 2;
}

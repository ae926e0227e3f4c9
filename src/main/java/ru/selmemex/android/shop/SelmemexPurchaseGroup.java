/*
 * Immutable pair of a group id and a display name, both set once by the constructor.
 */
package ru.selmemex.android.shop;

/**
 * A section of the shop list: its id picks the sticky header and its name is the header text.
 */
public class SelmemexPurchaseGroup {

    private final int id;
    private final String name;

    public SelmemexPurchaseGroup(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

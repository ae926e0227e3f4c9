/*
 * Value holder for one shop item. Its id, sku, group, description and price are set once in the
 * constructor and then only read through getters. Subclasses fix the sku or take their fields from
 * a voice.
 */
package ru.selmemex.android.shop;

public class SelmemexPurchase {

    private int id;
    private String sku;
    private SelmemexPurchaseGroup group;
    private String description;
    private String price;

    public SelmemexPurchase(final int id, final String sku, final SelmemexPurchaseGroup group, final String description, final String price) {
        this.id = id;
        this.sku = sku;
        this.group = group;
        this.description = description;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public SelmemexPurchaseGroup getGroup() {
        return group;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }


}

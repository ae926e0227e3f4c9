/*
 * Purchase type for the premium unlock; the adapter picks its premium row layout by this class.
 */
package ru.selmemex.android.shop;

public class Premium extends SelmemexPurchase {

    public static final String SKU = "premium";

    public Premium(final int id, final String sku, final SelmemexPurchaseGroup group, final String description,
            final String price) {
        super(id, sku, group, description, price);
    }

}

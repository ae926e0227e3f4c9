/*
 * Marker purchase for the shop's more row; its sku is fixed to "Others".
 */
package ru.selmemex.android.shop;

public class MoreSelmemexPurchases extends SelmemexPurchase {


    public MoreSelmemexPurchases(final int id, final SelmemexPurchaseGroup group, final String description, final String price) {
        super(id, "Others", group, description, price);
    }


}

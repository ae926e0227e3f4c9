/*
 * Builds the ordered purchase list that the shop adapter shows: the premium item first, then one
 * item per voice from the voice DAO, each priced from a billing inventory product. The shortView
 * flag, set through the chainable shortView call before build, chooses which DAO query supplies
 * the voices and whether a trailing more item is added. Groups are built with 2 for premium and 1
 * for voices, and the adapter uses each group's id as its section header id.
 */
package ru.selmemex.android.shop;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Sku;

import ru.selmemex.android.R;
import ru.selmemex.android.model.api.Voice;

import unnamed.AppSettings;
import unnamed.SelmemexOrmHelper;
import unnamed.VoiceDao;

public class SelmemexPurchaseListBuilder {

    private static final String TAG = "SelmemexPurchaseListBuilderTAG";

    private Context context;
    private SelmemexOrmHelper ormLiteDatabaseOpenHelper;
    private boolean shortView;
    private AppSettings settings;

    public SelmemexPurchaseListBuilder(final Context context, final SelmemexOrmHelper ormLiteDatabaseOpenHelper,
            final AppSettings settings) {
        this.context = context;
        this.ormLiteDatabaseOpenHelper = ormLiteDatabaseOpenHelper;
        this.settings = settings;
    }


    /**
     * Returns this so the call can be chained between the constructor and build; left unset it
     * stays false, which gives the full voice list.
     */
    public SelmemexPurchaseListBuilder shortView(final boolean shortView) {
        this.shortView = shortView;
        return this;
    }

    /**
     * Linear search of the product's skus by id; a null product or a sku not found yields an empty
     * price string.
     */
    private String getPrice(final Inventory.Product product, final String sku) {
        if (product != null) {
            for (Sku s : product.getSkus()) {
                if (s.id.equals(sku)) {
                    return s.price;
                }
            }
        }
        return "";
    }

    public List<SelmemexPurchase> build(Inventory.Product product) {
        ArrayList<SelmemexPurchase> result = new ArrayList<SelmemexPurchase>();
        String voicePromptsGroupName = context.getString(R.string.voice_prompts);
        String premiumGroupName = context.getString(R.string.premium);
        result.add(new Premium(0, Premium.SKU, new SelmemexPurchaseGroup(2, premiumGroupName),
                context.getString(R.string.all_premium_function), getPrice(product, Premium.SKU)));

        final VoiceDao voiceDao = ormLiteDatabaseOpenHelper.getVoiceDao();
        if (shortView) {
            final List<Voice> voicesExcluding = voiceDao.findVoicesExcluding(settings);
            for (Voice voice : voicesExcluding) {
                result.add(new SelmemexVoicePurchase(voice, new SelmemexPurchaseGroup(1, voicePromptsGroupName), getPrice(product, voice.getSku())));
            }
            // The more item gets id Integer.MAX_VALUE and an empty price, and sits in the voice
            // group so it shows under the voice header.
            result.add(new MoreSelmemexPurchases(Integer.MAX_VALUE, new SelmemexPurchaseGroup(1, voicePromptsGroupName),
                    context.getString(R.string.more_purchases), ""));
        } else {
            final List<Voice> voicesList = voiceDao.findVoicesBy(settings);
            for (Voice voice : voicesList) {
                result.add(new SelmemexVoicePurchase(voice, new SelmemexPurchaseGroup(1, voicePromptsGroupName), getPrice(product, voice.getSku())));
            }
        }
        return result;
    }

}

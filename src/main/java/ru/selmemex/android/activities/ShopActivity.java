/*
 * In-app shop screen: it lists purchasable items from the billing inventory and reacts to the
 * adapter's buy, info, preview and "more" callbacks. onCreate starts the activity checkout, loads
 * the inventory and registers the purchase flow. The list is built only once the inventory reports
 * it has loaded, and the products object is reused by the buy, info and "more" handlers. Billing
 * results pass through onActivityResult into the checkout and then reach PurchaseListener. That
 * listener records the purchase in preferences, queues a voice download and selects the voice. The
 * trial advice is hidden whenever the trial is unavailable or no voice is left unpurchased.
 */
package ru.selmemex.android.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;

import java.io.File;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import ru.selmemex.android.R;
import ru.selmemex.android.dialogs.PurchaseInfoDialog;
import ru.selmemex.android.model.api.Voice;
import ru.selmemex.android.shop.Premium;
import ru.selmemex.android.shop.SelmemexPurchase;
import ru.selmemex.android.shop.SelmemexPurchaseListBuilder;
import ru.selmemex.android.shop.SelmemexVoicePurchase;
import ru.selmemex.android.shop.ShopStickyListHeadersAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import unnamed.DownloadVoiceJob;
import unnamed.BackgroundJobHelper;
import unnamed.Logger;
import unnamed.NotificationRegistry;
import unnamed.SelmemexOrmHelper;
import unnamed.SettingsPreferences;
import unnamed.SoundPlayer;
import unnamed.StorageHelper;
import unnamed.TrialVoicesManager;
import unnamed.VoiceFileResolver;

/**
 * Shop activity - contains purchase list.
 */
@ContentView(R.layout.shop_activity)
public class ShopActivity extends RoboBindToServiceFragmentActivity implements
        ShopStickyListHeadersAdapter.OnItemBuyClickedListener,
        ShopStickyListHeadersAdapter.OnItemInfoClickedListener,
        ShopStickyListHeadersAdapter.OnItemPreviewClickedListener,
        ShopStickyListHeadersAdapter.OnMoreClickedListener
{
    /**
     * This request code is used when starting the social screen. When that screen returns,
     * onActivityResult refreshes the trial advice.
     */
    private static final int REQUEST_PURCHASE = 1;
    private static final String logTag = "ShopActivityTAG";

    /**
     * Assigned in onCreate before loading finishes. The handlers read its IN_APP SKUs.
     */
    private Inventory.Products products;
    private ActivityCheckout activityCheckout;
    private SoundPlayer voicePlayer;
    private VoiceFileResolver voiceFileCache;
    private ShopStickyListHeadersAdapter listAdapter;

    @Inject
    private Checkout checkout;

    @Inject
    private SelmemexOrmHelper voiceStore;

    @Inject
    private StorageHelper storage;

    @Inject
    private SettingsPreferences preferences;

    @Inject
    private BackgroundJobHelper jobManager;

    private @InjectView(R.id.trialExpandingAdvice) TextView trialAdviceView;
    /**
     * Starts true and is flipped by moreClickedCallback to switch the builder between the short
     * and full list.
     */
    private boolean shortView = true;
    private StickyListHeadersListView listView;
    /**
     * Found through the notification registry and possibly null; refreshTrialAdvice checks for
     * that.
     */
    private TrialVoicesManager trialState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        voicePlayer = new SoundPlayer(this);
        trialState = (TrialVoicesManager) new NotificationRegistry(getApplicationContext()).findProvider(TrialVoicesManager.class);

        // Initialize BillingRequests.
        activityCheckout = Checkout.forActivity(this, checkout);
        // The checkout must be started before loadInventory and createPurchaseFlow use it.
        // onDestroy stops it.
        activityCheckout.start();

        // Load inventory data.
        Inventory inventory = activityCheckout.loadInventory();
        products = inventory.getProducts();
        // The purchase flow is registered once here. Buy requests reuse it through
        // getPurchaseFlow, and onDestroy destroys it.
        activityCheckout.createPurchaseFlow(new PurchaseListener());
        voiceFileCache = new VoiceFileResolver(storage);
        // This call runs before the list exists; it runs again after the inventory loads.
        refreshTrialAdvice();

        // Initialize list view, which will show products.
        inventory.whenLoaded(new Inventory.Listener() {
            @Override
            public void onLoaded(@Nonnull Inventory.Products products) {
                // refreshTrialAdvice can only hide the advice, never show it, so the advice is
                // made visible first and then re-checked.
                findViewById(R.id.textViewPleaseWait).setVisibility(View.GONE);
                findViewById(R.id.trialExpandingAdvice).setVisibility(View.VISIBLE);
                refreshTrialAdvice();

                // Configure list adapter
                listView = (StickyListHeadersListView) findViewById(R.id.list);
                SelmemexPurchaseListBuilder listBuilder = new SelmemexPurchaseListBuilder(ShopActivity.this,
                        voiceStore,
                        preferences).shortView(shortView);
                listAdapter = new ShopStickyListHeadersAdapter(
                        ShopActivity.this,
                        listBuilder.build(products.get(ProductTypes.IN_APP)),
                        trialState,
                        preferences,
                        ShopActivity.this);
                listView.setAdapter(listAdapter);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.getInstance().debug(logTag, "onActivityResult("+requestCode+","+resultCode+","+data);

        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded, so the checkout can hand billing results to
        // PurchaseListener.
        activityCheckout.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PURCHASE) {
            refreshTrialAdvice();
        }
    }

    private void showPurchaseToast(boolean isSuccess) {
        if (isSuccess) {
            Toast.makeText(this, getString(R.string.purchase_made), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.purchase_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * runOnUiThread lets this be called from any thread; on the UI thread it runs at once. For
     * example, if the trial is available but every voice is purchased, the advice is hidden. If
     * trialState is null, the view is left as it is.
     */
    private void refreshTrialAdvice() {
        runOnUiThread(new Runnable() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void run() {
                if (trialState != null){
                    if (!(trialState.isAvailable() && trialState.hasUnpurchasedVoice())){
                        trialAdviceView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The checkout is stopped and its flow destroyed before super.onDestroy, which pairs with
        // the start and createPurchaseFlow in onCreate.
        activityCheckout.stop();
        activityCheckout.destroyPurchaseFlow();
        voicePlayer.release();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens the social screen for a result. It comes back with REQUEST_PURCHASE, so the advice is
     * refreshed afterwards.
     */
    public void showSocialShare(View v) {
        Intent intent = new Intent(this, SocialActivity.class);
        startActivityForResult(intent, REQUEST_PURCHASE);
    }

    @Override
    public void itemBuyClickedCallback(final SelmemexPurchase product) {
        // Returning early for owned voices and premium means no purchase request is sent for items
        // the preferences mark as bought.
        if (product instanceof SelmemexVoicePurchase && preferences.isSetSetting(product.getSku())) {
            //if voice has been purchased, it is only noop
            return;
        }

        if (product instanceof Premium && preferences.isPurchasedPremium()) {
            //if premium has been purchased, it is only noop
            return;
        }

        // whenReady waits until billing is usable. The item is matched by SKU id among the IN_APP
        // products; if none matches, no request is sent.
        activityCheckout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(@NonNull final BillingRequests requests) {
                for (Sku s : products.get(ProductTypes.IN_APP).getSkus()) {
                    if (s.id.equals(product.getSku())) {
                        // The null payload means none is attached. The outcome reaches
                        // PurchaseListener through the purchase flow.
                        requests.purchase(s, null, activityCheckout.getPurchaseFlow());
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void itemInfoClickedCallback(final SelmemexPurchase product) {
        // Premium takes its text from a string resource. Other items use the billing SKU's
        // description, and an item with no matching SKU shows no dialog.
        if (product instanceof Premium) {
            PurchaseInfoDialog dialog = new PurchaseInfoDialog();
            dialog.setDescription(getResources().getString(R.string.premium_description));
            dialog.show(getSupportFragmentManager(), "purchase_info_dialog");
            return;
        }
        for (Sku s : products.get(ProductTypes.IN_APP).getSkus()) {
            if (s.id.equals(product.getSku())) {
                PurchaseInfoDialog dialog = new PurchaseInfoDialog();
                dialog.setDescription(s.description);
                dialog.show(getSupportFragmentManager(), "purchase_info_dialog");
                break;
            }
        }
    }

    @Override
    public void itemPreviewClickedCallback(final SelmemexVoicePurchase purchase) {
        // The welcome sample plays only if the resolver finds a file for the voice; otherwise
        // nothing happens.
        File f = voiceFileCache.findWelcomeFile(purchase.getVoice());
        if (f != null) {
            String path = f.getAbsolutePath();
            voicePlayer.playUri(path, false);
        }
    }

    @Override
    public void moreClickedCallback() {
        // Flips between the short and full list and builds a new adapter from the cached products.
        // listView exists here because this callback comes from the adapter created in onLoaded.
        shortView = !shortView;
        SelmemexPurchaseListBuilder listBuilder = new SelmemexPurchaseListBuilder(ShopActivity.this, voiceStore, preferences)
                .shortView(shortView);
        ShopStickyListHeadersAdapter adapter = new ShopStickyListHeadersAdapter(
                ShopActivity.this,
                listBuilder.build(products.get(ProductTypes.IN_APP)),
                trialState,
                preferences,
                ShopActivity.this);
        listAdapter = adapter;
        listView.setAdapter(adapter);
        listView.invalidate();
        refreshTrialAdvice();
    }

    class PurchaseListener implements RequestListener {
        private PurchaseListener() {}

        @Override
        public void onSuccess(@NonNull Object result) {
            handlePurchase((Purchase) result);
        }

        @Override
        public void onError(int response, @NonNull Exception e) {
            // An already-owned item only shows the success toast; handlePurchase is not run, so
            // nothing is recorded.
            if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
                showPurchaseToast(true);
            } else {
                showPurchaseToast(false);
                // Any other error shows the failure toast and is reported to Crashlytics as a
                // non-fatal exception.
                Crashlytics.logException(e);
            }
        }

        public void handlePurchase(@NonNull final Purchase purchase) {
            showPurchaseToast(true);
            // The literal "premium" SKU sets the premium flag and looks up a voice from the
            // preferences. If one is found, it is queued for download and made the current voice.
            if (purchase.sku.equals("premium")) {
                preferences.setPurchasedPremium(true);
                //if user has purchased premium, switch to default voice
                Voice premiumVoice = voiceStore.getVoiceDao().findVoiceBy(preferences);
                if (null != premiumVoice) {
                    jobManager.addJob(new DownloadVoiceJob(premiumVoice));
                    preferences.setVoice(premiumVoice.getSku());
                }
            } else {
                // Any other SKU is treated as a voice: it is marked purchased, its voice download
                // is queued in the job manager, and the SKU becomes the current voice.
                preferences.setPurchased(purchase.sku, true);
                Voice voice = voiceStore.getVoiceDao().findBySku(purchase.sku);
                jobManager.addJob(new DownloadVoiceJob(voice));
                preferences.setVoice(purchase.sku);
            }
            // Re-checks the advice, since this purchase may have bought the last unpurchased
            // voice.
            refreshTrialAdvice();
        }
    }
}

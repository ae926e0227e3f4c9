/*
 * Adapts a list of shop purchases to a sticky-header list view, choosing one of three row layouts
 * by the item's runtime class: voice rows, the premium row and a more row. Each row's buttons
 * carry their list position as a tag, and the click listeners read that tag back to look the item
 * up in the same list and pass it to the activity callback. Headers are grouped by each item's
 * group id. Bought or buy state is recomputed from the settings on every bind, so recycled rows
 * reflect the current purchase state.
 */
package ru.selmemex.android.shop;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.ShopActivity;
import ru.selmemex.android.model.api.Voice;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import unnamed.AppSettings;
import unnamed.TrialVoicesManager;

public class ShopStickyListHeadersAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private static final String TAG = "ShopStickyListHeadersAdapter";

    /**
     * Receives the tapped row's purchase when its info button is pressed; both voice and premium
     * rows have this button.
     */
    public interface OnItemInfoClickedListener {
        public void itemInfoClickedCallback(SelmemexPurchase selmemexPurchase);
    }

    /**
     * Receives the voice purchase whose preview button was tapped; only voice rows have this
     * button.
     */
    public interface OnItemPreviewClickedListener {
        public void itemPreviewClickedCallback(SelmemexVoicePurchase voice);
    }

    /**
     * Receives the purchase whose buy button was tapped, from either a voice row or the premium
     * row.
     */
    public interface OnItemBuyClickedListener {
        public void itemBuyClickedCallback(SelmemexPurchase selmemexPurchase);
    }

    /**
     * Called without any item when the more row's button is tapped.
     */
    public interface OnMoreClickedListener {
        public void moreClickedCallback();
    }

    /**
     * Read by index in getView, the header methods and every click listener; positions stored in
     * button tags are indexes into this same list, so it must not change order without the views
     * being rebound.
     */
    private final List<SelmemexPurchase> selmemexPurchases;
    private final Context context;
    /**
     * May be null; trial text is shown only when this is non-null, available and not expired.
     */
    private final TrialVoicesManager trialVoiceNotifications;
    private final AppSettings settings;
    private final OnItemInfoClickedListener itemInfoClickedListener;
    private final OnItemPreviewClickedListener itemPreviewClickedListener;
    private final OnItemBuyClickedListener itemBuyClickedListener;
    private final OnMoreClickedListener moreClickedListener;

    /**
     * The one activity is stored as all four listeners, so ShopActivity has to implement every
     * callback interface for these assignments to compile.
     */
    public ShopStickyListHeadersAdapter(final Context context, final List<SelmemexPurchase> selmemexPurchases, final TrialVoicesManager trialVoiceNotifications,
            final AppSettings settings, final ShopActivity activityCallback) {
        this.context = context;
        this.selmemexPurchases = selmemexPurchases;
        this.trialVoiceNotifications = trialVoiceNotifications;
        this.settings = settings;
        this.itemInfoClickedListener = activityCallback;
        this.itemPreviewClickedListener = activityCallback;
        this.itemBuyClickedListener = activityCallback;
        this.moreClickedListener = activityCallback;
    }

    @Override
    public int getCount() {
        return selmemexPurchases.size();
    }

    @Override
    public Object getItem(int i) {
        return selmemexPurchases.get(i);
    }

    @Override
    public long getItemId(int i) {
        // With a list from SelmemexPurchaseListBuilder the premium row has id 0, voice rows their
        // voice ids and the more row Integer.MAX_VALUE.
        return selmemexPurchases.get(i).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The row layout is picked by the item's runtime class; each branch has its own holder
        // type, so recycled views are matched to the right layout.
        SelmemexPurchase selmemexPurchase = selmemexPurchases.get(position);
        if (selmemexPurchase instanceof SelmemexVoicePurchase) {
            return getViewForVoice(position, convertView, parent, (SelmemexVoicePurchase) selmemexPurchase);
        } else if (selmemexPurchase instanceof MoreSelmemexPurchases) {
            return getViewForMore(position, convertView, parent);
        } else if (selmemexPurchase instanceof Premium) {
            return getViewForPremium(position, convertView, parent, selmemexPurchase);
        }
        return null;
    }

    /**
     * Reuses convertView only when its tag is a VoiceViewHolder, because the list recycles rows of
     * every layout and a premium or more row cannot be rebound as a voice row.
     */
    private View getViewForVoice(final int position, View convertView, ViewGroup parent, final SelmemexVoicePurchase selmemexPurchase) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView;
        final VoiceViewHolder viewHolder;

        if ((convertView != null) && (convertView.getTag() instanceof VoiceViewHolder)) {
            rowView = convertView;
            viewHolder = (VoiceViewHolder) convertView.getTag();
        } else {
            viewHolder = new VoiceViewHolder();
            rowView = inflater.inflate(R.layout.shop_row, parent, false);

            // configure view holder
            viewHolder.buttonInfoVoice = (ImageButton) rowView.findViewById(R.id.buttonInfoVoice);
            viewHolder.buttonPlayVoice = (ImageButton) rowView.findViewById(R.id.buttonPlayVoice);
            viewHolder.textViewVoiceDescription = (TextView) rowView.findViewById(R.id.textViewVoiceDescription);
            viewHolder.buttonBuy = (Button) rowView.findViewById(R.id.voiceBuyButton);
            viewHolder.textViewBought = (TextView) rowView.findViewById(R.id.textViewBought);
            viewHolder.textViewVoiceTrial = (TextView) rowView.findViewById(R.id.textViewVoiceTrial);
            viewHolder.textViewPrice = (TextView) rowView.findViewById(R.id.textViewPrice);


            // configure click listeners (should be done only once)
            viewHolder.buttonInfoVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the button's tag at click time, not captured from
                    // the enclosing call, so a recycled row reports the item it currently shows.
                    final int position = (Integer) v.getTag();
                    SelmemexPurchase item = selmemexPurchases.get(position);
                    itemInfoClickedListener.itemInfoClickedCallback(item);
                }
            });
            viewHolder.buttonInfoVoice.setTag(position); // will be used inside the listener in order to receive it

            viewHolder.buttonPlayVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    // This cast holds because the play button exists only in voice rows, whose
                    // tags point at SelmemexVoicePurchase items.
                    SelmemexVoicePurchase item = (SelmemexVoicePurchase) selmemexPurchases.get(position);
                    itemPreviewClickedListener.itemPreviewClickedCallback(item);
                }
            });
            viewHolder.buttonPlayVoice.setTag(position);

            viewHolder.buttonBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    SelmemexPurchase selmemexPurchase = selmemexPurchases.get(position);
                    itemBuyClickedListener.itemBuyClickedCallback(selmemexPurchase);
                }
            });
            viewHolder.buttonBuy.setTag(position);

            // Storing the holder on the row lets the instanceof check above recognise this view as
            // a voice row when it is reused.
            rowView.setTag(viewHolder);
        }

        viewHolder.textViewVoiceDescription.setText(selmemexPurchase.getDescription());

        // fill data
        viewHolder.buttonInfoVoice.setTag(position);
        // Tags are reset on every bind, whether the row is new or reused, so listeners made once
        // keep following the row; for example, a row first made for position 3 and reused for
        // position 7 then sends item 7.
        viewHolder.buttonPlayVoice.setTag(position);
        viewHolder.buttonBuy.setTag(position);
        // The price is an empty string when the inventory had no matching sku, and the text view
        // then shows nothing.
        viewHolder.textViewPrice.setText(selmemexPurchase.getPrice());

        Voice voice = selmemexPurchase.getVoice();
        // The row shows as bought when the voice's sku setting is set or
        // premium is purchased; otherwise Buy is shown. Both branches set every
        // toggled view, so a recycled row keeps no stale visibility.
        if (!settings.isSetSetting(voice.getSku()) && !settings.isPurchasedPremium()) {
            viewHolder.textViewBought.setVisibility(View.GONE);
            viewHolder.buttonBuy.setVisibility(View.VISIBLE);

            // Trial text appears only for unbought voices. The finish date is formatted with the
            // device's date format and put into the trialVoiceExpiration string with
            // String.format.
            if (trialVoiceNotifications != null && trialVoiceNotifications.isAvailable() && !trialVoiceNotifications.isTrialExpired()) {
                viewHolder.textViewVoiceTrial.setText(String.format(
                        context.getString(R.string.trialVoiceExpiration),
                        DateFormat.getDateFormat(context).format(
                                trialVoiceNotifications.getTrialFinishDate())));
                viewHolder.textViewVoiceTrial.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textViewVoiceTrial.setVisibility(View.GONE);
            }

        } else {
            viewHolder.buttonBuy.setVisibility(View.GONE);
            viewHolder.textViewBought.setVisibility(View.VISIBLE);
            viewHolder.textViewVoiceTrial.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Mirrors the voice row with its own layout and holder, without the preview button and trial
     * text; reuse again requires a matching PremiumViewHolder tag.
     */
    private View getViewForPremium(final int position, View convertView, ViewGroup parent, final SelmemexPurchase selmemexPurchase) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView;
        final PremiumViewHolder viewHolder;

        if ((convertView != null) && (convertView.getTag() instanceof PremiumViewHolder)) {
            rowView = convertView;
            viewHolder = (PremiumViewHolder) convertView.getTag();
        } else {
            viewHolder = new PremiumViewHolder();
            rowView = inflater.inflate(R.layout.shop_premium_row, parent, false);

            // configure view holder
            viewHolder.buttonInfo = (ImageButton) rowView.findViewById(R.id.buttonInfo);
            viewHolder.textViewDescription = (TextView) rowView.findViewById(R.id.textViewDescription);
            viewHolder.buttonBuy = (Button) rowView.findViewById(R.id.buyButton);
            viewHolder.textViewBought = (TextView) rowView.findViewById(R.id.textViewBought);
            viewHolder.textViewPrice = (TextView) rowView.findViewById(R.id.textViewPrice);


            // configure click listeners (should be done only once)
            viewHolder.buttonInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = (Integer) v.getTag();
                    SelmemexPurchase item = selmemexPurchases.get(position);
                    itemInfoClickedListener.itemInfoClickedCallback(item);
                }
            });
            viewHolder.buttonInfo.setTag(position); // will be used inside the listener in order to receive it

            viewHolder.buttonBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    SelmemexPurchase selmemexPurchase = selmemexPurchases.get(position);
                    itemBuyClickedListener.itemBuyClickedCallback(selmemexPurchase);
                }
            });
            viewHolder.buttonBuy.setTag(position);

            rowView.setTag(viewHolder);
        }

        viewHolder.textViewDescription.setText(selmemexPurchase.getDescription());

        // fill data
        viewHolder.buttonInfo.setTag(position);
        viewHolder.textViewPrice.setText(selmemexPurchase.getPrice());

        // The premium row shows bought once premium is purchased.
        if (settings.isPurchasedPremium()) {
            // Unlike a voice row, no per-sku setting is checked; the premium flag alone decides
            // between the bought label and the buy button.
            viewHolder.buttonBuy.setVisibility(View.GONE);
            viewHolder.textViewBought.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textViewBought.setVisibility(View.GONE);
            viewHolder.buttonBuy.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

    /**
     * Builds the more row once and returns a recycled more row as it is, since the row holds no
     * item data to rebind; its button ignores the position tag and just calls moreClickedCallback.
     */
    private View getViewForMore(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if ((convertView == null) || !(convertView.getTag() instanceof MoreViewHolder)) {
            MoreViewHolder viewHolder = new MoreViewHolder();
            View rowView = inflater.inflate(R.layout.shop_more_row, parent, false);
            viewHolder.buttonMore = (Button) rowView.findViewById(R.id.moreButton);
            viewHolder.buttonMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreClickedListener.moreClickedCallback();
                }
            });
            viewHolder.buttonMore.setTag(position);
            rowView.setTag(viewHolder);
            convertView = rowView;
        }
        return convertView;
    }


    /**
     * Header text is the group name of the item at position, so items that share a header id are
     * expected to share a group name as well.
     */
    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final HeaderViewHolder viewHolder;
        final View rowView;

        if (convertView == null) {
            viewHolder = new HeaderViewHolder();
            rowView = inflater.inflate(R.layout.shop_header_row, parent, false);
            viewHolder.text = (TextView) rowView.findViewById(R.id.header_text);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
            rowView = convertView;
        }
        SelmemexPurchase selmemexPurchase = selmemexPurchases.get(position);
        viewHolder.text.setText(selmemexPurchase.getGroup().getName());

        return rowView;
    }

    /**
     * StickyListHeaders puts adjacent rows with equal header ids under one header; with the
     * builder's list, premium (group built with 2) forms one section and the voices plus the more
     * row (built with 1) form another.
     */
    @Override
    public long getHeaderId(int i) {
        return selmemexPurchases.get(i).getGroup().getId();
    }


    /**
     * Caches the header's text view so a recycled header only needs new text.
     */
    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Child views of a shop_row, looked up once at inflation and stored as the row's tag so later
     * binds skip findViewById.
     */
    class VoiceViewHolder {
        ImageButton buttonPlayVoice;
        ImageButton buttonInfoVoice;
        TextView textViewVoiceDescription;
        Button buttonBuy;
        TextView textViewBought;
        TextView textViewVoiceTrial;
        TextView textViewPrice;
    }

    /**
     * Marks a row as a more row for the reuse check and holds its single button.
     */
    class MoreViewHolder {
        Button buttonMore;
    }

    /**
     * Child views of a shop_premium_row, cached on the row tag the same way as for voice rows.
     */
    class PremiumViewHolder {
        ImageButton buttonInfo;
        TextView textViewDescription;
        Button buttonBuy;
        TextView textViewBought;
        TextView textViewPrice;
    }

}

/*
 * Shows three phone-holder offers, each with a price line where the old price is struck through
 * and greyed and the sale price follows it. Tapping an offer's button or its image opens that
 * offer's web page. onCreate inflates the layout and caches the three price views and three
 * images. onResume then attaches all six click listeners and writes the price texts, so both are
 * set again on every resume. Binding to the background service is inherited from the superclass.
 */
package ru.selmemex.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.selmemex.android.R;

public class PhoneHolderShop extends RoboBindToServiceActivity {

    private TextView firstPriceView;
    private TextView secondPriceView;
    private TextView thirdPriceView;
    private ImageView easyFlexMountImage;
    private ImageView easyViewMountImage;
    private ImageView oneTouchMiniImage;
    /**
     * Each page address is shared by one button listener and one image listener, so changing one
     * address here changes both targets.
     */
    private String easyFlexUrl = "http://holders.example/product/easy-flex-iii-mount/";
    private String easyViewUrl = "http://holders.example/product/mount-easy-view-2/";
    private String oneTouchMiniUrl = "http://holders.example/product/one-touch-mini/";

    /**
     * Prices are kept as strings because they are only joined into text, and the original price's
     * length alone decides how many leading characters get struck through.
     */
    String firstSalePrice = "900";
    String firstOriginalPrice = "1150";

    String secondSalePrice = "800";
    String secondOriginalPrice = "1050";

    String thirdSalePrice = "1000";
    String thirdOriginalPrice = "1300";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_holder);
        // The views are looked up once here; onResume uses them, and the lifecycle always runs it
        // after onCreate.
        this.firstPriceView = (TextView) findViewById(R.id.firstHolderPriceTextView);
        this.secondPriceView = (TextView) findViewById(R.id.secondHolderPriceTextView);
        this.thirdPriceView = (TextView) findViewById(R.id.thirdHolderPriceTextView);
        this.easyFlexMountImage = (ImageView) findViewById(R.id.onetto_easy_flex_3_mount);
        this.easyViewMountImage = (ImageView) findViewById(R.id.onetto_mount_easy_view_2);
        this.oneTouchMiniImage = (ImageView) findViewById(R.id.onetto_one_touch_mini);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {
        super.onResume();

        // An ACTION_VIEW intent with an http URI is resolved by the system to an app that can show
        // the address, usually a browser; if no app can handle it, startActivity throws
        // ActivityNotFoundException.
        findViewById(R.id.firstHolderSiteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(easyFlexUrl));
                startActivity(i);
            }
        });

        findViewById(R.id.secondHolderSiteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(easyViewUrl));
                startActivity(i);
            }
        });

        findViewById(R.id.thirdHolderSiteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(oneTouchMiniUrl));
                startActivity(i);
            }
        });

        // The images repeat the button targets, so either the picture or the button opens the same
        // page.
        easyFlexMountImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(easyFlexUrl));
                startActivity(i);
            }
        });

        easyViewMountImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(easyViewUrl));
                startActivity(i);
            }
        });

        oneTouchMiniImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(oneTouchMiniUrl));
                startActivity(i);
            }
        });

        // This produces "1150 900". The spans below cover indices 0 up to 4, exclusive, which is
        // exactly "1150"; the space and "900" stay plain.
        firstPriceView.setText(firstOriginalPrice+ " " + firstSalePrice, TextView.BufferType.SPANNABLE);
        // The SPANNABLE buffer type makes getText return a Spannable, which is why this cast holds
        // and why spans can be added in place.
        Spannable firstPriceText = (Spannable) firstPriceView.getText();
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the span is not covered
        // by it.
        firstPriceText.setSpan(new StrikethroughSpan(), 0, firstOriginalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        firstPriceText.setSpan(new ForegroundColorSpan(Color.GRAY), 0, firstOriginalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // This produces "1050 800"; the struck and grey span covers indices 0 to 4, which is
        // "1050".
        secondPriceView.setText(secondOriginalPrice+ " " + secondSalePrice, TextView.BufferType.SPANNABLE);
        Spannable secondPriceText = (Spannable) secondPriceView.getText();
        secondPriceText.setSpan(new StrikethroughSpan(), 0, secondOriginalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        secondPriceText.setSpan(new ForegroundColorSpan(Color.GRAY), 0, secondOriginalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // This produces "1300 1000"; the span again covers indices 0 to 4, which is "1300", while
        // the five-character sale part stays plain.
        thirdPriceView.setText(thirdOriginalPrice+ " " + thirdSalePrice, TextView.BufferType.SPANNABLE);
        Spannable thirdPriceText = (Spannable) thirdPriceView.getText();
        thirdPriceText.setSpan(new StrikethroughSpan(), 0, thirdOriginalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        thirdPriceText.setSpan(new ForegroundColorSpan(Color.GRAY), 0, thirdOriginalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


    }
}

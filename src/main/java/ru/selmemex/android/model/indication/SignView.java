/*
 * Renders the currently active sign recognition as a sign image plus an optional distance line.
 * Callers store a recognition with setActiveSign, or drop it with clearActiveSign, and then call
 * updateSign, which redraws from that recognition and reports whether it could. The views and the
 * injected formatter and settings are resolved once in the constructor. When the distance is
 * positive, updateSign also broadcasts a show-warning intent so that other components can react.
 */
package ru.selmemex.android.model.indication;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.RoboGuice;

import ru.selmemex.android.R;

import unnamed.AppSettings;
import unnamed.LocalFormatter;
import unnamed.RecognitionQueue;
import unnamed.SignImageLoader;

public class SignView extends LinearLayout
{
    private ImageView signImageView;
    private TextView distanceTextView;
    private TextView valueTextView;
    private TextView slugTextView;
    private RecognitionQueue.SignRecognition activeSign;
    @Inject
    private AppSettings settings;
    @Inject
    private LocalFormatter distanceFormatter;

    public SignView(Context context)
    {
        this(context, null);
    }

    public SignView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SignView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Layout inflation, view lookup and injection are skipped in the layout editor, which
        // leaves those fields null.
        if (!isInEditMode())
        {
            LayoutInflater.from(context).inflate(R.layout.sign_view, this);
            signImageView = (ImageView) findViewById(R.id.upcoming_node_image_view);
            distanceTextView = (TextView) findViewById(R.id.upcoming_node_distance_text_view);
            slugTextView = (TextView) findViewById(R.id.upcoming_node_slug_text_view);
            valueTextView = (TextView) findViewById(R.id.upcoming_node_value_text_view);

            RoboGuice.getInjector(getContext()).injectMembers(this);

            settings.isShowDebugInfo();
        }
    }

    public RecognitionQueue.SignRecognition getActiveSign()
    {
        return activeSign;
    }

    public void setActiveSign(RecognitionQueue.SignRecognition recognition)
    {
        this.activeSign = recognition;
    }

    public void clearActiveSign()
    {
        this.activeSign = null;
    }

    /**
     * Returns false when there is no active sign or its image cannot be loaded. In that second
     * case the distance line has already been updated, while the image view keeps its previous
     * picture.
     */
    public boolean updateSign(Context context)
    {
        if (null == activeSign)
            return false;

        // A zero distance hides the line entirely. A negative one is still shown but sends no
        // broadcast, so only distances above zero trigger the warning intent.
        if (activeSign.getDistance() != 0)
        {
            distanceTextView.setText(distanceFormatter.formatDistanceWarning(activeSign.getDistance()));
            distanceTextView.setVisibility(View.VISIBLE);
            if(activeSign.getDistance() > 0)
                context.sendBroadcast(new Intent("ru.selmemex.android.show_warning"));
        } else
        {
            distanceTextView.setText("");
            distanceTextView.setVisibility(View.GONE);
        }

        if (!activeSign.hasBitmap())
        {
            Drawable drawable = SignImageLoader.loadSignDrawable(activeSign.getSlug(), context, 60);

            if (null == drawable)
                return false;

            signImageView.setImageDrawable(drawable);
        } else
        {
            Bitmap bitmap = activeSign.getBitmap();
            if (null != bitmap)
                signImageView.setImageBitmap(bitmap);
        }

        settings.isShowDebugInfo();

        return true;
    }
}

/*
 * Shows a recording lamp and an elapsed-time label as one compound view. The constructor inflates
 * its layout, then RoboGuice fills the child views and both drawables. After that, callers switch
 * the lamp with setRecordingState and push the clock text with setCurrentTime.
 */
package ru.selmemex.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

import ru.selmemex.android.R;

public class RecordingIndicatorView extends LinearLayout {

    private static final String DEFAULT_TIME = "00:00";

    @InjectView(R.id.recordingImage)
    ImageView indicatorImage;

    @InjectView(R.id.recordingTime)
    TextView timeText;

    @InjectResource(R.drawable.rec_on)
    Drawable recordingOnDrawable;

    @InjectResource(R.drawable.rec_off)
    Drawable recordingOffDrawable;

    public RecordingIndicatorView(Context context) {
        this(context, null);
    }

    public RecordingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation must come before injectViewMembers, which looks the children up in the inflated
     * layout. In the layout editor injection is skipped, so the fields stay null there.
     */
    public RecordingIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.recording_indicator_view, this);
        if (!isInEditMode()) {
            RoboGuice.getInjector(getContext()).injectMembers(this);
            RoboGuice.getInjector(getContext()).injectViewMembers(this);
        }
    }

    /**
     * Turning recording on leaves the label unchanged for the caller to update; turning it off
     * also resets the label to "00:00".
     */
    public void setRecordingState(boolean recording) {
        if (recording) {
            indicatorImage.setImageDrawable(recordingOnDrawable);
        } else {
            indicatorImage.setImageDrawable(recordingOffDrawable);
            setCurrentTime(DEFAULT_TIME);
        }
    }

    public void setCurrentTime(String time) {
        timeText.setText(time);
    }
}

/*
 * Builds a dialog with a text label above a SeekBar whose progress runs from 0 to max - min, so
 * progress p stands for the value min + p. onSetInitialValue parses the stored or default string
 * into value, and onCreateDialogView positions the slider from it. onProgressChanged keeps the
 * label in step. When the user confirms, onDialogClosed persists min + progress if the change
 * listener accepts it. setMin and setMax affect only dialogs opened after they are called.
 */
package ru.selmemex.android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A number between a minimum and a maximum chosen with a slider in a dialog. The value is stored,
 * and handed to the change listener, as a String.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private int min = 0;
    private int max = 100;
    /**
     * Last accepted value. It can lie outside min..max if it was stored that way; the slider
     * clamps it when shown.
     */
    private int value;
    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        valueText = new TextView(getContext());
        seekBar = new SeekBar(getContext());
        // The range is shifted to start at 0, so min 10 and max 50 give a bar of 0..40. A max
        // below min gives 0.
        seekBar.setMax(Math.max(max - min, 0));
        // Clamps value into range: with min 10 and max 50, a value of 70 shows progress 40 and a
        // value of 5 shows 0.
        seekBar.setProgress(Math.max(Math.min(value, max) - min, 0));
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(valueText);
        layout.addView(seekBar);
        // setProgress ran before the listener was attached, so the label is filled here.
        showValue(min + seekBar.getProgress());
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // seekBar is null if the dialog view was never created.
        if (positiveResult && seekBar != null) {
            String newValue = String.valueOf(min + seekBar.getProgress());
            // The listener sees the string form. If it returns false, the choice is dropped and
            // both value and the stored string stay unchanged.
            if (callChangeListener(newValue)) {
                value = Integer.parseInt(newValue);
                persistString(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default stays a String, matching how the value is stored.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With nothing persisted, the text of min is the fallback. A default that is null or not a
        // number throws NumberFormatException, and value becomes min.
        String stored = restorePersistedValue ? getPersistedString(String.valueOf(min)) : (String) defaultValue;
        try {
            value = Integer.parseInt(stored);
        } catch (NumberFormatException e) {
            value = min;
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        showValue(min + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    private void showValue(int shown) {
        if (valueText != null) {
            valueText.setText(String.valueOf(shown));
        }
    }
}

/*
 * Shows the current GPS speed as a whole number and colours it active once readings arrive. A
 * callback is registered with the injected GPSRealSpeed on resume and removed on pause. Readings
 * are moved to the UI thread before the text view is touched, and resetSpeedColor lets the caller
 * return the text to the inactive colour.
 */
package ru.selmemex.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

import ru.selmemex.android.R;
import ru.selmemex.android.model.sensor.GPSRealSpeed;
import ru.selmemex.android.model.sensor.GPSRealSpeedCallback;

public class SpeedFragment extends RoboFragment {

    private static final String TAG = "SpeedFragment";

    @InjectView(R.id.plankSpeedText)
    TextView speedText;

    @Inject
    GPSRealSpeed speedSensor;

    @InjectResource(R.color.active_color)
    private int activeColor;

    @InjectResource(R.color.inactive_color)
    private int inactiveColor;

    private boolean speedHighlighted = false;
    private GPSRealSpeedCallback speedCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.plank_speed, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new callback is made on each resume; onPause unregisters the previous one, so only one
        // is registered at a time.
        speedCallback = new GPSRealSpeedCallback() {
            @Override
            public void speedReceived(final float speed) {
                if (SpeedFragment.this.isAdded()) {
                    Activity mainActivity = getActivity();
                    if (mainActivity != null && SpeedFragment.this.isAdded()) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
	                            // isAdded is checked before posting and again inside the Runnable,
	                            // because the fragment can be detached between a reading and the
	                            // UI-thread run.
	                            if (!SpeedFragment.this.isAdded()) {
		                            return;
	                            }

                                // The cast truncates, so a speed of 12.9 shows as 12.
                                speedText.setText(String.valueOf((int) speed));
                                highlightSpeed();
                            }
                        });
                    }
                }
            }
        };

        speedSensor.registerCallback(speedCallback);
    }

    private void highlightSpeed() {
        // The flag makes the colour change happen once per highlight rather than on every reading.
        if (!speedHighlighted) {
            speedText.setTextColor(activeColor);
            speedHighlighted = true;
        }
    }

    public void resetSpeedColor() {
        if (speedHighlighted) {
            speedText.setTextColor(inactiveColor);
            speedHighlighted = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        speedSensor.unregisterCallback(speedCallback);
        // The colour is not restored here; clearing the flag makes the first reading after resume
        // apply the active colour again.
        speedHighlighted = false;
    }
}

/*
 * Keeps the camera service's preview shown in the compass view while the fragment is resumed, and
 * holds a toggle for the full map's north lock. onResume restarts the camera service, reads the
 * lock setting and wires the toggle. onPause detaches the preview and stops the service. The
 * toggle writes setLockFullMapNorth through SettingsPreferences, and MapFragment reads
 * isLockFullMapNorth on every tick.
 */
package ru.selmemex.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.CameraActivity;
import ru.selmemex.android.views.CompassView;

import unnamed.CameraService;
import unnamed.SettingsPreferences;
import unnamed.SettingsReaderImpl;
import unnamed.StateListener;

/**
 * Small round camera preview. A tap opens CameraActivity and finishes the current activity.
 */
public class MiniCameraFragment extends RoboFragment {

    @InjectView(R.id.cameraCompassView)
    CompassView compassView;
    @InjectView(R.id.borderCircle)
    ImageView borderCircleView;
    @InjectView(R.id.bearingLockButton)
    ImageView bearingLockButton;
    @Inject
    SettingsReaderImpl prefs;
    /**
     * Local copy of the full-map north lock. It is reloaded from settings on each resume, so a
     * change made elsewhere shows after the next resume.
     */
    private boolean bearingLocked;

    @Inject
    CameraService cameraService;

    /**
     * Stop before start so a resume with the manager already running restarts it rather than
     * starting it twice. The restart stops any recording, so if recording is enabled and the host
     * implements StateListener, its startRecording is called.
     */
    private void startCamera() {
        cameraService.stop();
        cameraService.start();
        cameraService.attachPreview(getActivity(), compassView);
        // Recording restarts only when the setting is on and the host activity is a StateListener.
        // Any other host gets the preview alone.
        if (prefs.isRecordingEnabled()) {
            if (getActivity() instanceof StateListener) {
                ((StateListener) getActivity()).startRecording();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mini_camera_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                // A tap after the fragment is detached does nothing.
                if (activity != null) {
                    Intent intent = new Intent(activity, CameraActivity.class);
                    startActivity(intent);
                    activity.finish();
                }
            }
        });
        if (Build.VERSION.SDK_INT < 18) {
            borderCircleView.setVisibility(View.GONE);
        } else {
            borderCircleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
        SettingsReaderImpl settings = new SettingsReaderImpl(getActivity());
        bearingLocked = settings.isLockFullMapNorth();
        updateLockIcon();
        // The listener is set again on every resume and replaces the previous one, so toggles
        // never stack.
        bearingLockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                bearingLocked = !bearingLocked;
                updateLockIcon();
                // The new state is saved at once, because the next resume reloads bearingLocked
                // from settings and would otherwise undo the toggle.
                SettingsPreferences settings = new SettingsPreferences(getActivity());
                settings.setLockFullMapNorth(bearingLocked);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Teardown runs in reverse of startCamera: detach the preview, then stop.
        cameraService.detachPreview(compassView);
        cameraService.stop();
    }

    /**
     * The icon follows bearingLocked only, so callers must update the field before calling this.
     */
    private void updateLockIcon() {
        if (bearingLocked) {
            bearingLockButton.setBackgroundResource(R.drawable.compass_button_locked);
        } else {
            bearingLockButton.setBackgroundResource(R.drawable.compass_button_unlocked);
        }
    }
}

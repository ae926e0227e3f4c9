/*
 * Hosts a SignsView and forwards recognition-queue updates and clear requests to it, ignoring both
 * until the view has been injected.
 */
package ru.selmemex.android.fragments.indication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.selmemex.android.R;
import ru.selmemex.android.views.SignsView;

import unnamed.RecognitionQueue;

public class SignsFragment extends RoboFragment {

    @InjectView(R.id.signSlots)
    SignsView signsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signs_fragment, container, false);
    }

    /**
     * Synchronized on the fragment, so updates from several threads reach the view one at a time.
     */
    synchronized public void updateSigns(RecognitionQueue queue) {
        if (signsView != null) {
            signsView.updateSigns(queue);
        }
    }

    public void clearSigns() {
        if (signsView != null) {
            signsView.hideAll();
        }
    }
}

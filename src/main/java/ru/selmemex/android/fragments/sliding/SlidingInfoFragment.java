/*
 * Info panel fragment that inflates its own layout and uses the host activity's left_panel_bg view
 * as the tap target for sliding. On every resume it slides itself back to the closed position if
 * it was left open.
 */
package ru.selmemex.android.fragments.sliding;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.SelmemexActivity;

public class SlidingInfoFragment extends LeftSlidingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sliding_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        // Only a SelmemexActivity host has the camera icon to refresh; any other host skips this
        // step.
        if (activity instanceof SelmemexActivity) {
            ((SelmemexActivity) activity).updateActiveCameraIcon();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    View getPanelView() {
        // The panel is looked up in the activity, not in this fragment's view, so the activity
        // layout must contain left_panel_bg before onResume attaches the touch listener.
        return getActivity().findViewById(R.id.left_panel_bg);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The opened flag lives on the fragment instance, so a panel left open when the screen was
        // paused returns to its dimmed spot when it comes back.
        if (isOpened()) {
            slideOut();
        }
    }
}

/*
 * Makes a fragment's root view switch between a dimmed resting spot and an opaque spot shifted 200
 * dp to the right, driven by taps on a panel view that each subclass supplies. onActivityCreated
 * dims the view to half alpha. onResume attaches a touch listener to the panel, and each
 * touch-down below the indicator height flips between slideIn and slideOut. The opened flag is the
 * only state; it is set as soon as each animation starts, so isOpened reports the target position,
 * not the animation's progress.
 */
package ru.selmemex.android.fragments.sliding;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import roboguice.fragment.RoboFragment;

import ru.selmemex.android.R;

/**
 * The sliding fragment is able to slide out from one side of the screen and slide back
 */
public abstract class SlidingFragment extends RoboFragment {

    private static final int ANIMATION_DURATION_MS = 500;

    private static final float OPAQUE_ALPHA = 1f;
    private static final float DIMMED_ALPHA = 0.5f;
    private boolean opened = false;

    abstract View getPanelView();

    abstract int getSlideDirection();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view starts dimmed, matching the closed state that opened = false holds at creation.
        getView().setAlpha(DIMMED_ALPHA);
    }

    protected boolean isClosed() {
        return ! opened;
    }

    protected boolean isOpened() {
        return opened;
    }

    @Override
    public void onResume() {
        super.onResume();

        getPanelView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The height is read again on every touch. A touch-down inside the top strip of
                // that height is not consumed (the listener returns false), so other handlers
                // still get it.
                final int widerRecordIndicatorHeight = getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.widerRecordIndicatorHeight);

                if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > widerRecordIndicatorHeight) {
                    if (isClosed()) {
                        slideIn();
                    } else {
                        slideOut();
                    }

                    // Consuming the touch-down keeps a single tap from toggling the panel more
                    // than once.
                    return true;
                }
                return false;
            }
        });
    }

    public void hideShopIcon() {
        getActivity().findViewById(R.id.shopIconNew).setVisibility(View.GONE);
    }

    public void slideOut() {
        // The view moves back to its resting offset 0, also from part way through slideIn.
        getView().animate()
            .setDuration(ANIMATION_DURATION_MS)
            .translationX(0)
            .alpha(DIMMED_ALPHA)
            .start();

        this.opened = false;
    }

    public void slideIn() {
        // 200 dp is turned into pixels, so at density 2.0 the view ends 400 px to the right of its
        // resting place.
        float density = getContext().getResources().getDisplayMetrics().density;
        float widthDp = 200;

        getView().animate()
            .setDuration(ANIMATION_DURATION_MS)
            .translationX(widthDp * density)
            .alpha(OPAQUE_ALPHA)
            .start();

        opened = true;
    }
}

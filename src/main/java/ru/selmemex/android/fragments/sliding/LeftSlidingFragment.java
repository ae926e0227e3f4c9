/*
 * Sliding fragments whose getSlideDirection reports 0, leaving the panel view to subclasses.
 */
package ru.selmemex.android.fragments.sliding;

public abstract class LeftSlidingFragment extends SlidingFragment {

    @Override
    int getSlideDirection() {
        return 0;
    }
}

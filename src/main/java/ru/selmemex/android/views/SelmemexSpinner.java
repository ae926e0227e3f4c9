/*
 * Adds no behaviour to Spinner. The three constructors pass straight to the superclass and cover
 * creation in code and inflation from XML, with or without a default style.
 */
package ru.selmemex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The app's drop-down list (the video gallery filter), declared by class name in layouts. It is
 * a plain Spinner; its rows take their look from the item layouts given to its adapter.
 */
public class SelmemexSpinner extends Spinner {

  public SelmemexSpinner(Context context) {
    super(context);
  }

  public SelmemexSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SelmemexSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}

/*
 * TextView that swaps in the Comfortaa font at construction, choosing the bold or regular file
 * from the typeface set by its XML attributes.
 */
package ru.selmemex.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.RoboGuice;

import unnamed.TypefaceCache;

public class SelmemexTextView extends TextView {

  @Inject
  TypefaceCache fontLoader;

  public SelmemexTextView(Context context) {
    super(context);
    applyFont();
  }

  public SelmemexTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyFont();
  }

  public SelmemexTextView(Context context, AttributeSet attrs,
                        int defStyle) {
    super(context, attrs, defStyle);
    applyFont();
  }

  /**
   * Same font choice as SelmemexButton, but without a catch: a failure here propagates out of the
   * constructor and aborts inflation.
   */
  private void applyFont() {
    if (isInEditMode()) {
      return;
    }

    // Injection has to happen here, before fontLoader is read on the next lines; otherwise
    // fontLoader would still be null.
    RoboGuice.getInjector(getContext()).injectMembers(this);
    Typeface tf = getTypeface();
    setTypeface(tf != null && tf.isBold() ? fontLoader.getTypeface(getContext(), "fonts/comfortaa-bold.ttf") : fontLoader.getTypeface(getContext(), "fonts/comfortaa-regular.ttf"));
  }
}

/*
 * Button that replaces its font with Comfortaa when it is built. It uses the bold file when the
 * typeface from XML is bold and the regular file otherwise.
 */
package ru.selmemex.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;

import roboguice.RoboGuice;

import unnamed.TypefaceCache;

public class SelmemexButton extends Button {

  @Inject
  TypefaceCache fontLoader;

  public SelmemexButton(Context context) {
    super(context);
    applyFont();
  }

  public SelmemexButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyFont();
  }

  public SelmemexButton(Context context, AttributeSet attrs,
                        int defStyle) {
    super(context, attrs, defStyle);
    applyFont();
  }

  /**
   * Runs after the super constructor so getTypeface reflects XML attributes. Any failure,
   * including injection, is logged to Crashlytics and the button keeps its default font.
   */
  private void applyFont() {
    if (isInEditMode()) {
      return;
    }

    try {
      RoboGuice.getInjector(getContext()).injectMembers(this);
      Typeface tf = getTypeface();
      setTypeface(tf != null && tf.isBold() ? fontLoader.getTypeface(getContext(), "fonts/comfortaa-bold.ttf") : fontLoader.getTypeface(getContext(), "fonts/comfortaa-regular.ttf"));
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }
}

/*
 * Turns raw sensor angles from OrientationEventListener into a coarse display rotation. When that
 * rotation changes, it computes a Configuration portrait or landscape value and passes it to the
 * subclass's setOrientation. The device's natural orientation is computed on first use from the
 * current configuration and display rotation. Rotations of 90 and 270 then swap portrait and
 * landscape relative to that natural orientation.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ScreenOrientationListener extends OrientationEventListener {
  /**
   * 0 equals Surface.ROTATION_0. It is also the "not yet computed" marker for naturalOrientation,
   * because Configuration portrait and landscape values are never 0.
   */
  public static final int PORTRAIT = 0;
  private volatile int naturalOrientation = PORTRAIT;
  private Context context;
  /**
   * Starts at -1 (ORIENTATION_UNKNOWN), so the first valid reading always counts as a change.
   */
  public int orientation = -1;
  private ReentrantLock lock = new ReentrantLock(true);

  public ScreenOrientationListener(Context context) {
    super(context);
    this.context = context;
  }

  public ScreenOrientationListener(Context context, int rate) {
    super(context, rate);
    this.context = context;
  }

  @Override public void onOrientationChanged(int degrees) {
    int screenOrientation;

    // Degrees are mapped to display rotations; gaps between the ranges stay unknown
    if (degrees < 330 && degrees >= 30) {
      if (degrees >= 60 && degrees < 120)
        screenOrientation = Surface.ROTATION_90;
      else if (degrees >= 150 && degrees < 210)
        screenOrientation = Surface.ROTATION_180;
      else if (degrees >= 240 && degrees < 300)
        screenOrientation = Surface.ROTATION_270;
      else
        screenOrientation = ORIENTATION_UNKNOWN;
    } else
      screenOrientation = PORTRAIT;

    // A reading in a gap sets orientation to unknown without applying it. The next real reading is
    // then treated as a change and is applied again, even if it matches the earlier rotation.
    if ((orientation != screenOrientation) && (degrees != ORIENTATION_UNKNOWN)) {
      orientation = screenOrientation;

      if (screenOrientation != ORIENTATION_UNKNOWN)
        applyOrientation(orientation);
    }
  }

  private void applyOrientation(int screenOrientation) {
    int naturalOrientation = getNaturalOrientation();
    // PORTRAIT and ROTATION_180 keep the natural orientation, and 90 or 270 swap it. Example: on a
    // device whose natural orientation is landscape, ROTATION_90 yields ORIENTATION_PORTRAIT.
    boolean isNatural =
        screenOrientation == PORTRAIT || screenOrientation == Surface.ROTATION_180;

    int orientation;
    if (isNatural)
      orientation = naturalOrientation;
    else
      orientation = naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ?
          Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

    setOrientation(orientation);
  }

  public abstract void setOrientation(int orientation);

  private int getNaturalOrientation() {
    // Computed once. After that, the stored Configuration value is never 0, so this branch is
    // skipped.
    if (naturalOrientation == PORTRAIT) {
      lock.lock();
      naturalOrientation = computeNaturalOrientation(context);
      lock.unlock();
    }

    return naturalOrientation;
  }

  private int computeNaturalOrientation(Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Configuration config = context.getResources().getConfiguration();
    int rotation = windowManager.getDefaultDisplay().getRotation();

    int orientation;

    boolean landscapeDevice = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    // Example: configuration landscape at rotation 90 means natural portrait. Configuration
    // landscape at rotation 0 means natural landscape.
    boolean zeroRotation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;

    if ((zeroRotation && landscapeDevice) || (!zeroRotation && !landscapeDevice))
      orientation = Configuration.ORIENTATION_LANDSCAPE;
    else
      orientation = Configuration.ORIENTATION_PORTRAIT;

    return orientation;
  }
}

package ru.selmemex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Layout that draws its children inside a circle, or an ellipse when it is not square.
 */
public class CompassView extends RelativeLayout {
  Paint clipPaint, maskPaint;
  Bitmap maskBitmap;

  private static float cornerRadius = 10f;

  public CompassView(Context context) {
    super(context);
    init();
  }

  public CompassView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CompassView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {}

  @Override
  public void dispatchDraw(Canvas canvas) {

    // On API 18 and newer, clipping to a rounded rect with radii of half the width and height
    // yields an ellipse.
    if (Build.VERSION.SDK_INT >= 18) {
      Path path = new Path();
      path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), getWidth()/2, getHeight()/2, Path.Direction.CW);
      canvas.clipPath(path);
    }

    super.dispatchDraw(canvas);

    // On older APIs the children are drawn first, then DST_IN keeps only the pixels under the
    // opaque ellipse of the mask.
    if (Build.VERSION.SDK_INT < 18 && maskBitmap != null && clipPaint != null) {
      canvas.drawBitmap(maskBitmap,0f, 0f,clipPaint);
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Bitmap.createBitmap rejects zero dimensions, so the mask is built only once the view has a
    // real size.
    if((w == 0) || (h == 0)) { return; }
    clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    maskPaint.setColor(0xff000000);
    maskPaint.setStyle(Paint.Style.FILL);
    // The mask is w by h with the ellipse that fills it, as the clip on API 18 and newer. For
    // example, 200 by 200 gives a circle of radius 100 centred at (100, 100).
    maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas maskCanvas = new Canvas(maskBitmap);
    maskCanvas.drawOval(new RectF(0, 0, w, h), maskPaint);
  }
}

/*
 * Transparent overlay view that draws recognition rectangles, blue normally and red for missed
 * ones, scaled from preview pixel coordinates to its own measured size. AndroidCameraView replaces
 * or prunes the box list under this view's monitor, and onDraw takes the same lock, so each draw
 * sees a whole update. setPreviewSize must run after the view is measured, because the scale
 * factors come from its measured width and height.
 */
package ru.selmemex.android.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.CameraService;
import unnamed.Logger;

public class CameraPreviewDrawer
		extends View
{
	private static final String TAG = "CameraPreviewDrawer";
	private ArrayList<CameraService.RecognitionBox> boxes;
	private Paint paint;
	/**
	 * Scale factors applied to preview coordinates, 1 until setPreviewSize. Example: measured
	 * width 1080 over preview width 1280 gives 0.84375, so a box at x 100 and width 200 spans left
	 * 84 to right 253.
	 */
	public float xCoef = 1.0f;
	public float yCoef = 1.0f;

	public CameraPreviewDrawer(Context context)
	{
		super(context);
		boxes = new ArrayList<>();
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setTextSize(30);
		// Without this, a plain View skips onDraw.
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		synchronized (CameraPreviewDrawer.this)
		{
			// Clearing to transparent on each draw removes the previous boxes.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			drawBoxes(canvas);
		}
	}

	private void drawBoxes(Canvas canvas)
	{
		if (this.boxes == null)
		{
			return;
		}

		for (CameraService.RecognitionBox box : this.boxes)
		{
			int color = Color.BLUE;
			if (box.isMiss())
			{
				color = Color.RED;
			}

			paint.setColor(color);

			int bottom = (int) ((box.getY() + box.getHeight()) * this.yCoef);
			int right = (int) ((box.getX() + box.getWidth()) * this.xCoef);
			int left = (int) (box.getX() * this.xCoef);
			int top = (int) (box.getY() * this.yCoef);

			canvas.drawRect(new Rect(left, top, right, bottom), paint);
		}
	}

	public void setRecognitionBoxes(CameraService.RecognitionBox[] boxes)
	{
		synchronized (CameraPreviewDrawer.this)
		{
			// Copying into a new ArrayList lets hideRecognitions remove items; the fixed-size list
			// from Arrays.asList cannot shrink.
			this.boxes = new ArrayList<>(Arrays.asList(boxes));
		}
	}

	public void hideRecognitions(Integer[] arrayIndexes)
	{
		synchronized (CameraPreviewDrawer.this)
		{
			// Each index removes at most the first box with that id; the break right after removal
			// stops iterating the list it just changed.
			for (int index : arrayIndexes)
			{
				for (CameraService.RecognitionBox box : this.boxes)
				{
					if (index == box.getId())
					{
						this.boxes.remove(box);
						break;
					}
				}
			}
		}
	}

	public void setPreviewSize(int width, int height)
	{
		Logger.getInstance().info(TAG, "setPreviewSize previewWidth: " + width + " getMeasuredWidth: " + this.getMeasuredWidth());
		// A view not yet measured has size 0, which gives factors of 0 and collapses every box to
		// the origin.
		this.xCoef = (float) this.getMeasuredWidth() / width;
		this.yCoef = (float) this.getMeasuredHeight() / height;
	}
}

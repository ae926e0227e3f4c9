/*
 * Shows the camera preview on this surface and copies each accepted preview frame into a small
 * pool of buffers, tagged with rising frame numbers, that consumers read through getFrameAfter.
 * The surface callbacks mark the surface ready and call startPreview, which applies the camera
 * parameters, starts a worker thread, fills the pool and queues three callback arrays before it
 * starts the camera. surfaceDestroyed and orientation changes go through stopPreview. Each frame
 * is copied, or rotated when the orientation is 180, into the oldest pool buffer; the worker is
 * then woken on this view's monitor to hand the view to the frame listener and tick the fps
 * counter. Recognition boxes reach an attached drawer only while the recognizer setting is on.
 */
package ru.selmemex.android.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import ru.selmemex.android.helper.ColorHelper;

import unnamed.SettingsReaderImpl;
import unnamed.CameraService;
import unnamed.CameraManager;
import unnamed.FpsCounter;
import unnamed.FrameBuffer;
import unnamed.FrameListenerManager;
import unnamed.Logger;
import unnamed.TextSource;

public class AndroidCameraView
		extends SurfaceView
		implements Camera.PreviewCallback, SurfaceHolder.Callback, TextSource
{
	private static final String TAG = "AndroidCameraView";

	/**
	 * Requested preview size in pixels; it sizes the frame arrays, sets the layout scale and is
	 * passed to the rotation helper.
	 */
	private final int previewWidth;
	private final int previewHeight;
	private final SettingsReaderImpl settings;
	private final CameraManager cameraSource;
	@Nullable
	private CameraPreviewDrawer drawView;
	private FrameListenerManager frameListener;
	private Thread workerThread;
	private FpsCounter fpsMeter = null;
	/**
	 * startPreview fills this pool and stopPreview empties it; code locks the list itself around
	 * each compound access, so the camera callback, getFrameAfter and stop do not interleave.
	 */
	private final List<FrameBuffer> frameBuffers = Collections.synchronizedList(new ArrayList<>());
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Loop flag of the worker thread; stopPreview clears it before it interrupts the thread.
	 */
	private boolean running = false;
	private boolean started = false;
	private boolean surfaceReady = false;
	/**
	 * -1 means not yet read; ensureOrientation fills it from the camera once the camera is open.
	 */
	private int displayOrientation = -1;
	private SurfaceHolder surfaceHolder;
	/**
	 * Source of frame tags; each accepted frame takes the current value and then increments it.
	 */
	private int frameCount = 0;

	public AndroidCameraView(
			Context context,
			CameraManager cameraSource,
			int previewWidth,
			int previewHeight
	)
	{
		super(context);
		this.setZOrderMediaOverlay(true);

		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;

		this.settings = new SettingsReaderImpl(context);
		this.cameraSource = cameraSource;

		this.fpsMeter = new FpsCounter();

		this.surfaceHolder = getHolder();
		// Registering this view as the callback lets the surface lifecycle drive startPreview and
		// stopPreview.
		this.surfaceHolder.addCallback(this);
	}

	public synchronized void startPreview()
	{
		// surfaceCreated and surfaceChanged both call this, so a second call while started returns
		// here; nothing starts before the surface exists.
		if (started || !surfaceReady)
		{
			return;
		}
		// A closed camera or missing parameters returns silently and leaves started false, so a
		// later surface callback can try again.
		if (!cameraSource.isCameraOpen())
		{
			return;
		}
		Camera.Parameters parameters = cameraSource.getParameters();
		if (parameters == null)
		{
			return;
		}

		Logger.getInstance().info(TAG, String.format("Start preview mPreviewWidth: %d mPreviewHeight: %d", this.previewWidth, this.previewHeight));

		// A null result counts as failure and is thrown before started is set.
		if (cameraSource.applyParameters(previewWidth, previewHeight, settings) == null)
		{
			Logger.getInstance().error(TAG, "Start preview selmemexCamera.setParameters(...) == null");
			throw new IllegalStateException("Error setting camera parameters");
		}

		started = true;

		// The worker starts here and spends its time waiting on this view's monitor for frame
		// notifications.
		running = true;
		workerThread = new Thread(new FrameWorker());
		workerThread.setName("CameraWorker");
		workerThread.start();

		// Each start gets a fresh counter, so the fps text restarts with this preview.
		fpsMeter = new FpsCounter();

		// getBitsPerPixel gives bits, hence the division by 8. For example, an NV21 preview at 12
		// bits and 640 by 480 needs 640*480*12/8 = 460800 bytes per array.
		int bytesPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
		byte[] previewData1 = new byte[previewWidth * previewHeight * bytesPerPixel / 8];
		byte[] previewData2 = new byte[previewWidth * previewHeight * bytesPerPixel / 8];
		byte[] previewData3 = new byte[previewWidth * previewHeight * bytesPerPixel / 8];

		synchronized (frameBuffers)
		{
			// Five pool buffers share the camera arrays' length; onPreviewFrame drops any frame
			// whose length differs from the first pool buffer.
			for (int i = 0; i < 5; i++)
			{
				FrameBuffer frameBuffer = new FrameBuffer(previewData1.length, previewWidth, previewHeight);
				frameBuffers.add(frameBuffer);
			}
		}

		Camera selmemexCamera = cameraSource.getCamera();
		if (selmemexCamera == null)
		{
			throw new RuntimeException("Camera not initialized");
		}

		try
		{
			selmemexCamera.setPreviewDisplay(surfaceHolder);
		}
		catch (IOException e)
		{
			Crashlytics.logException(e);
			throw new RuntimeException(e);
		}
		selmemexCamera.setPreviewCallback(this);
		// Three arrays are queued. The camera fills one per frame and onPreviewFrame queues it
		// again, so these three arrays circulate.
		selmemexCamera.addCallbackBuffer(previewData1);
		selmemexCamera.addCallbackBuffer(previewData2);
		selmemexCamera.addCallbackBuffer(previewData3);
		selmemexCamera.setPreviewCallbackWithBuffer(this);

		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		selmemexCamera.startPreview();
	}

	public synchronized void stopPreview()
	{
		if (!started)
		{
			return;
		}

		// Clearing started first makes repeated calls return early.
		started = false;

		synchronized (this.frameBuffers)
		{
			// With the pool empty, frames that still arrive before the camera stops are dropped by
			// onPreviewFrame's size check.
			this.frameBuffers.clear();
		}

		// Clearing running and then interrupting makes the worker leave its wait and exit the
		// loop.
		running = false;

		if (workerThread != null)
		{
			workerThread.interrupt();
			workerThread = null;
		}

		if (cameraSource.isCameraOpen())
		{
			Camera selmemexCamera = cameraSource.getCamera();
			if (selmemexCamera == null)
			{
				throw new RuntimeException("Camera not initialized");
			}
			selmemexCamera.stopPreview();
		}

		Logger.getInstance().debug(TAG, "stopPreview");
	}

	public void setFrameListener(FrameListenerManager frameListener)
	{
		this.frameListener = frameListener;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		Logger.getInstance().debug(TAG, "AndroidCameraView.surfaceCreated");

		this.surfaceHolder = surfaceHolder;

		surfaceReady = true;
		updateLayout();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		Logger.getInstance().debug(TAG, "AndroidCameraView.surfaceDestroyed");

		surfaceReady = false;
		stopPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
		Logger.getInstance().debug(TAG, "AndroidCameraView.surfaceChanged");

		if (this.surfaceHolder.getSurface() == null)
		{
			return;
		}

		this.surfaceReady = true;

		// The view size is taken only once, while both values are still zero; later size changes
		// keep the first values.
		if (viewWidth == 0 && viewHeight == 0)
		{
			viewWidth = getWidth();
			viewHeight = getHeight();
		}

		try
		{
			if (cameraSource.isCameraOpen())
			{
				Camera selmemexCamera = cameraSource.getCamera();
				if (selmemexCamera == null)
				{
					throw new RuntimeException("Camera not initialized");
				}
				// Each change binds the preview display to the holder again; an IOException is
				// logged, and the layout update and start still run.
				selmemexCamera.setPreviewDisplay(this.surfaceHolder);
			}
		}
		catch (IOException e)
		{
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		updateLayout();
		startPreview();
	}

	// Scales the preview to the view width; a taller result is shifted up by a negative top margin.
	private void updateLayout()
	{
		int deviceHeight = viewHeight;

		int newHeight;
		int newWidth;
		int topMargin;
		float widthRatio;
		// Example: a 1080 by 600 view and a 1280 by 720 preview give ratio 0.84375 and height 607,
		// which is taller than 600, so the top margin is -7. With a 1080 by 1920 view, height 607
		// is raised to 1920 and the margin is 0.
		widthRatio = viewWidth;
		widthRatio = widthRatio / previewWidth;
		newHeight = (int) (previewHeight * widthRatio);
		newWidth = viewWidth;
		if (newHeight > deviceHeight)
		{
			topMargin = deviceHeight - newHeight;
		}
		else
		{
			if (newHeight < deviceHeight)
			{
				newHeight = deviceHeight;
			}
			topMargin = 0;
		}

		if (drawView != null)
		{
			// The drawer's own layout params object is changed and also set on this view, so both
			// views get the same size and margin; the drawer then recomputes its scale from its
			// measured size.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) drawView.getLayoutParams();
			layoutParams.setMargins(0, topMargin, 0, 0);
			layoutParams.width = newWidth;
			layoutParams.height = newHeight;

			this.setLayoutParams(layoutParams);

			drawView.setPreviewSize(previewWidth, previewHeight);
		}
	}

	@Override
	public void onPreviewFrame(byte[] bytes, Camera selmemexCamera)
	{
		synchronized (frameBuffers)
		{
			// Frames are skipped while the pool is empty, that is before start or after stop, and
			// when their length does not match the pool.
			if (bytes == null || frameBuffers.size() == 0)
			{
				return;
			}

			if (frameBuffers.get(0).data.length != bytes.length)
			{
				return;
			}

			// Picks the buffer with the smallest tag, the oldest frame, to overwrite; a tag of -1
			// also selects its buffer. Example: tags 7, 8, 9, 10, 11 overwrite the buffer tagged
			// 7, which then gets tag 12.
			int minFrame = Integer.MAX_VALUE;
			int minFrameIx = 0;
			for (int i = 0; i < frameBuffers.size(); i++)
			{
				FrameBuffer f = frameBuffers.get(i);
				if (f.nextFrameId < minFrame || f.nextFrameId == -1)
				{
					minFrame = f.nextFrameId;
					minFrameIx = i;
				}
			}

			FrameBuffer frameBuffer = frameBuffers.get(minFrameIx);
			// At 180 degrees the native helper writes rotated NV21 data into the buffer; other
			// orientations copy the bytes unchanged.
			if (this.displayOrientation == 180)
			{
				ColorHelper.nativeRotateNv21(bytes, frameBuffer.data, this.previewWidth, this.previewHeight);
			}
			else
			{
				System.arraycopy(bytes, 0, frameBuffer.data, 0, bytes.length);
			}
			frameBuffer.nextFrameId = frameCount++;
		}

		// The notify runs after the list lock is released and wakes FrameWorker, which waits on
		// this view's monitor.
		synchronized (this)
		{
			this.notifyAll();
		}

		// The camera's array is queued again only while the camera is open.
		if (cameraSource.isCameraOpen())
		{
			if (selmemexCamera == null)
			{
				throw new RuntimeException("Camera not initialized");
			}
			selmemexCamera.addCallbackBuffer(bytes);
		}
	}

	/**
	 * Returns the buffer with the smallest tag greater than previousFrame, or null when none is
	 * newer. Example: with tags 12, 8, 9, 10, 11 and previousFrame 9, it returns the buffer tagged
	 * 10. The pool buffer itself is returned, so a later frame may overwrite it once it becomes
	 * the oldest.
	 */
	public FrameBuffer getFrameAfter(int previousFrame)
	{
		synchronized (frameBuffers)
		{
			int minFrame = Integer.MAX_VALUE;
			int minFrameIx = -1;
			for (int i = 0; i < frameBuffers.size(); i++)
			{
				FrameBuffer f = frameBuffers.get(i);
				if (f.nextFrameId > previousFrame && f.nextFrameId < minFrame)
				{
					minFrame = f.nextFrameId;
					minFrameIx = i;
				}
			}

			if (minFrameIx == -1)
			{
				return null;
			}

			return frameBuffers.get(minFrameIx);
		}
	}

	public void showRecognitions(CameraService.RecognitionBox[] boxes)
	{
		if (!settings.isRecognizerEnabled())
		{
			return;
		}

		// Locking the drawer matches the drawer's own synchronized blocks; postInvalidate
		// schedules the redraw from a thread other than the UI thread.
		if (drawView != null)
		{
			synchronized (drawView)
			{
				drawView.setRecognitionBoxes(boxes);
				drawView.postInvalidate();
			}
		}
	}

	public void hideRecognitions(Integer[] indexes)
	{
		if (!settings.isRecognizerEnabled())
		{
			return;
		}

		if (drawView != null)
		{
			synchronized (drawView)
			{
				drawView.hideRecognitions(indexes);
				drawView.postInvalidate();
			}
		}
	}

	@Override
	public String getText()
	{
		// Supplies the fps text for the TextSource interface.
		return fpsMeter.getFpsText();
	}

	public synchronized void setDrawView(CameraPreviewDrawer drawView)
	{
		this.drawView = drawView;
	}

	public int getDisplayOrientation()
	{
		// Still -1 if the camera was not open when any orientation call was made.
		ensureOrientation();
		return this.displayOrientation;
	}

	public int getPreviewWidth()
	{
		return previewWidth;
	}

	public int getPreviewHeight()
	{
		return previewHeight;
	}

	public String getCameraId()
	{
		return String.valueOf(cameraSource.getCameraId());
	}

	public void setDisplayOrientation(int newOrientation)
	{
		ensureOrientation();

		// Acts only while the preview runs, the camera is open and the value differs. The new
		// value is stored before stopPreview, so the restart and the 180-degree check in
		// onPreviewFrame use it; the camera's display orientation is set between stop and start.
		if (started && displayOrientation != newOrientation)
		{
			if (cameraSource.isCameraOpen())
			{
				Logger.getInstance().info(TAG, "Camera orientation change to " + newOrientation + " " + this);
				displayOrientation = newOrientation;
				stopPreview();
				if (cameraSource.isCameraOpen())
				{
					cameraSource.getCamera().stopPreview();
					cameraSource.getCamera().setDisplayOrientation(displayOrientation);
				}
				startPreview();
			}
		}
	}

	private void ensureOrientation()
	{
		if (displayOrientation == -1)
		{
			if (cameraSource.isCameraOpen())
			{
				displayOrientation = cameraSource.getCameraOrientation();
			}
		}
	}

	/**
	 * Waits on the view's monitor; each notify from onPreviewFrame hands the view to the frame
	 * listener and ticks the fps counter, and an interrupt from stopPreview ends the loop.
	 */
	class FrameWorker
			implements Runnable
	{

		@Override
		public void run()
		{
			while (running)
			{
				synchronized (AndroidCameraView.this)
				{
					try
					{
						AndroidCameraView.this.wait();
					}
					catch (InterruptedException e)
					{
						break;
					}

					if (frameListener != null)
					{
						frameListener.setCameraView(AndroidCameraView.this);
					}
					fpsMeter.tick();
				}
			}
		}
	}

}

/*
 * Turns the current time, GPS speed and position, recognized road signs and a label image into a
 * flat list of integers describing what to draw over a frame. Each drawn item adds four values: an
 * image id from the glyph cache, x, y, and a flag that is 1 for sign and icon images and 0 for
 * text characters. setScreenSize must run before any fill method, since it creates the image cache
 * and derives every size from the screen width. Time, speed and label entries are kept in their
 * own lists and replayed until their inputs change, while signs are rebuilt on every call.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.RoboGuice;

import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.helper.ColorHelper;
import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.sensor.GPSListener;
import ru.selmemex.android.model.sensor.GPSRealSpeed;
import ru.selmemex.android.model.sensor.SelmemexLocation;

public class OverlayRenderer
{
	/**
	 * Handle from the native draw-image setup; it is static, so each new renderer replaces the
	 * value for every reader.
	 */
	public static long drawImgHandle;
	private static final float REFERENCE_WIDTH = 1280.0f;
	private static final float BASE_ICON_SIZE = 90.0f;
	private static final float BASE_MARGIN = 15.0f;

	SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private int screenWidth;
	private int screenHeight;

	/**
	 * Screen width divided by 1280; a 1920-pixel-wide screen gives 1.5, and glyph, icon and margin
	 * sizes all follow from it.
	 */
	private double scale;

	private int lineHeight;
	private int iconSize;
	private int rowHeight;
	private int margin;

	@Inject private LocalFormatter unitsProvider;
	@Inject private GPSListener gpsListener;
	@Inject private GPSRealSpeed speedSensor;

	private final RecognitionQueue recognitionQueue;
	private OverlayImageCache glyphs;
	private final Context context;

	public OverlayRenderer(Context context)
	{
		this.context = context;

		if (!(context instanceof SelmemexApplication))
			throw new IllegalArgumentException("Context fail");

		RoboGuice.getInjector(context).injectMembers(this);

		recognitionQueue = ((SelmemexApplication) context).getRecognitionsCache();
		drawImgHandle = ColorHelper.nativeInitDrawImg();
	}

	private void addSignOverlay(MetaSign sign, int x, int y, int width, int height, ArrayList<Integer> output)
	{
		CachedOverlay image = this.glyphs.getSignImage(sign, width, height);
		if (image != null)
		{
			output.add(image.imageId);
			output.add(x);
			output.add(y);
			output.add(1);
		}
	}

	private void addIconOverlay(int id, int x, int y, int width, int height, ArrayList<Integer> output)
	{
		CachedOverlay image = this.glyphs.getResourceImage(id, width, height);
		if (image != null)
		{
			output.add(image.imageId);
			output.add(x);
			output.add(y);
			output.add(1);
		}
	}

	/**
	 * Each character's glyph is placed at the running x, which then moves right by that glyph's
	 * width, so the text runs left to right in one row.
	 */
	private void addTextOverlay(String text, int x, int y, ArrayList<Integer> output)
	{
		for (int i = 0; i < text.length(); ++i)
		{
			CachedOverlay image = this.glyphs.getCharImage(text.charAt(i), this.scale);
			output.add(image.imageId);
			output.add(x);
			output.add(y);
			output.add(0);
			x += image.width;
		}
	}

	private long lastTimeUpdate = 0;
	private ArrayList<Integer> timeOverlayData = new ArrayList<>();

	public void fillTimeOverlay(ArrayList<Integer> output, long time) {
		// Rebuilds at most about once per second of the caller's clock, while the text itself
		// comes from the system clock rather than from time.
		if (time - lastTimeUpdate > 1000) {
			timeOverlayData.clear();
			String selmemexTime = timeFormat.format(new Date());
			Point point = originForRow(3);
			addTextOverlay(selmemexTime, point.x, point.y, timeOverlayData);
			lastTimeUpdate = time;
		}
		output.addAll(timeOverlayData);
	}

	private SelmemexLocation lastLocation = null;
	private ArrayList<Integer> speedOverlayData = new ArrayList<>();

	public void fillSpeedOverlay(ArrayList<Integer> output) {
		SelmemexLocation location = gpsListener.getLocation();
		// The == check keeps the cached text until the listener hands out a different location
		// object; with no location it replays the last text built, which is empty at first.
		if (location == null || lastLocation == location) {
			output.addAll(speedOverlayData);
			return;
		}

		speedOverlayData.clear();
		lastLocation = location;
		// UP rounds the decimal form away from zero at six decimals, so -37.1234561 becomes
		// -37.123457 and 55.1 stays 55.1.
		BigDecimal bdlat = BigDecimal.valueOf(location.getLatitude()).setScale(6, RoundingMode.UP);
		BigDecimal bdlon = BigDecimal.valueOf(location.getLongitude()).setScale(6, RoundingMode.UP);
		double lat = bdlat.doubleValue();
		double lon = bdlon.doubleValue();
		Point point = originForRow(1);
		addTextOverlay("Speed: " + (int)(speedSensor.getSpeed()) + " " + unitsProvider.getSpeedUnit(), point.x, point.y, speedOverlayData);
		point = originForRow(2);
		addTextOverlay("lat: " + lat + " lon: " + lon, point.x, point.y, speedOverlayData);
		output.addAll(speedOverlayData);
	}

	// Up to five signs, placed right to left along the bottom edge.
	public void fillSigns(ArrayList<Integer> output) {
		synchronized (this) {
			List<RecognitionQueue.SignRecognition> signs = recognitionQueue.getRecognitions();
			int count = 0;
			for (int i = 0; i < signs.size(); ++i)
			{
				if (count >= 5)
					break;

				RecognitionQueue.SignRecognition sign = signs.get(i);
				// Skipped entries do not raise count, so they take none of the five slots.
				if (sign == null || sign.getMetaSign() == null)
					continue;

				// count rises before use, so the first sign sits one step of 1.05 icons left of
				// the right margin; with width 1280, margin 15 and iconSize 90 the x values are
				// 1170, 1076, 980, each cut to an even number.
				int x = (int) ((screenWidth - margin) - iconSize * 1.05 * (++count)) / 2 * 2;
				// All signs share one row ending margin above the bottom edge; height 720 gives
				// (720 - 15 - 90) = 615, stored as 614.
				int y = ((screenHeight - margin) - rowHeight) / 2 * 2;
				addSignOverlay(sign.getMetaSign(), x, y, iconSize, rowHeight, output);
			}
		}
	}

	private int labelResId = -1;
	private ArrayList<Integer> labelData = new ArrayList<>();

	public void fillLabel(ArrayList<Integer> output) {
		// -1 marks the label as not built, so the lookup and image request happen only on the
		// first call; it is sized from the screen height then, 720 giving 96 pixels square, and
		// later calls replay labelData.
		if (this.labelResId == -1) {
			this.labelResId = this.context.getResources().getIdentifier("label", "drawable", this.context.getPackageName());
			addIconOverlay(this.labelResId, 40, 40, (int)(Math.round(screenHeight / 7.5)), (int)(Math.round(screenHeight / 7.5)), labelData);
		}
		output.addAll(labelData);
	}

	/**
	 * Rows count upward from the bottom margin, 1.3 line heights apart; with height 720, margin 15
	 * and lineHeight 20, row 1 is at y 679 and row 3 at 627.
	 */
	private Point originForRow(int row)
	{
		Point point = new Point();
		point.x = margin;
		point.y = (int) (screenHeight - margin - lineHeight * 1.3 * row);
		return point;
	}

	public void setScreenSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		scale = screenWidth / REFERENCE_WIDTH;

		// Each resize makes a new cache, and the height of 'A' at the new scale becomes the text
		// line height.
		glyphs = new OverlayImageCache(this.context);
		lineHeight = glyphs.getCharImage('A', scale).height;
		iconSize = ((int) (scale * BASE_ICON_SIZE)) / 2 * 2;
		rowHeight = iconSize;
		margin = (int) (scale * BASE_MARGIN);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}
}

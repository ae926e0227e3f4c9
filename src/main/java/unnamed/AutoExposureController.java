/*
 * Steers camera exposure compensation from preview frames. onFrame counts frames in a
 * ThresholdCounter built with 25. Each time the counter reports its threshold while the camera is
 * open, onFrame asks computeExposure for a level and writes it to the camera only when it differs
 * from the last written one. computeExposure averages nine bytes sampled along a row at 90% of the
 * frame height. It picks day or night brightness bounds from settings according to SunlightChecker
 * and moves currentCompensation by at most one step inside the range the camera reports.
 */
package unnamed;

import android.content.Context;
import android.hardware.Camera;

import com.crashlytics.android.Crashlytics;

public class AutoExposureController extends FrameListener {
    private final static String TAG = "AutoExposureCompensation";
    private final static boolean DEBUG = false;

    /**
     * Level last written to the parameters. It is updated even when the camera was null or
     * setParameters threw, so an unchanged level is not sent again.
     */
    private int lastCompensation = 0;
    /**
     * Both bounds stay 0 when the constructor gets no parameters, and then neither stepping
     * condition can pass, so the level stays 0.
     */
    private int minCompensation = 0;
    private int maxCompensation = 0;

    /**
     * Fractions of width and height. At 640x480 the first point is x=64, y=432, which is buffer
     * index 64+432*640=276544.
     */
    private float[][] samplePoints = {
            {0.1f, 0.9f}, {0.2f, 0.9f}, {0.3f, 0.9f}, {0.4f, 0.9f}, {0.5f, 0.9f},
            {0.6f, 0.9f}, {0.7f, 0.9f}, {0.8f, 0.9f}, {0.9f, 0.9f}
    };

    private int currentCompensation = 0;

    private SunlightChecker lightMeter;
    private CameraManager cameraHolder;
    private Context context;
    private ThresholdCounter brightnessWindow;

    public AutoExposureController(Context context, CameraManager cameraHolder,
                                  SunlightChecker lightMeter) {
        this.context = context;
        this.cameraHolder = cameraHolder;
        this.lightMeter = lightMeter;

        Camera.Parameters cameraParams = cameraHolder.getParameters();

        if (cameraParams != null) {
            minCompensation = cameraParams.getMinExposureCompensation();
            maxCompensation = cameraParams.getMaxExposureCompensation();
        }

        brightnessWindow = new ThresholdCounter(25);
    }

    @Override
    public void onFrame(byte[] frameBuffer, int width, int height) {
        brightnessWindow.increment();

        if (brightnessWindow.reachedThreshold() && cameraHolder.isCameraOpen()) {
            // Resetting before computing means the next evaluation needs another full window of
            // frames.
            brightnessWindow.reset();

            int computedCompensation = computeExposure(frameBuffer, width, height);

            if (computedCompensation != lastCompensation && cameraHolder.isCameraOpen()) {
                Camera.Parameters cameraParams = cameraHolder.getParameters();

                if (cameraParams != null) {
                    cameraParams.setExposureCompensation(computedCompensation);

                    try {
                        Camera camera = cameraHolder.getCamera();

                        if (camera != null) {
                            camera.setParameters(cameraParams);
                        }
                    } catch (RuntimeException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }

                    lastCompensation = computedCompensation;
                }
            }
        }
    }

    /**
     * Grab 9 pixels from frame buffer and count average brightness.
     * Based on brightness and threshold see if we need to apply exposure compensation.
     *
     * @return Exposure compensation level
     */
    private int computeExposure(byte[] frameBuffer, int width, int height) {
        SettingsReaderImpl preferences = new SettingsReaderImpl(context);

        // With adjustment off this returns 0, so a nonzero level written earlier is replaced by 0.
        // currentCompensation keeps its value for when adjustment is turned back on.
        if (!preferences.isAdjustExposure()) {
            return 0;
        }

        int aggr = 0;

        for (float[] point : samplePoints) {
            // The casts truncate, and each fraction is below 1, which keeps x below width and y
            // below height.
            int x = (int) (point[0] * width);
            int y = (int) (point[1] * height);
            // bytes are signed, mask to get the unsigned 0..255 value
            aggr += (frameBuffer[x + y * width] & 0xFF);
        }

        // decide thresholds
        int brightness = aggr / samplePoints.length;
        int minValue;
        int maxValue;

        if (lightMeter.isDaylight()) {
            Logger.getInstance().info(TAG, "Enough light");

            minValue = preferences.getMinDailyBrightness();
            maxValue = preferences.getMaxDailyBrightness();
        } else {
            Logger.getInstance().info(TAG, "Not enough light");

            minValue = preferences.getMinNightlyBrightness();
            maxValue = preferences.getMaxNightlyBrightness();
        }

        // The level moves one step per evaluation. With bounds 60..180 and an average of 40, it
        // rises by 1 each time until it reaches maxCompensation or the average reaches 60.
        if (brightness < minValue && currentCompensation < maxCompensation) {
            currentCompensation++;
        }

        if (brightness > maxValue && currentCompensation > minCompensation) {
            currentCompensation--;
        }

        Logger.getInstance().info(TAG, "Current exposure compensation: " + currentCompensation);

        return currentCompensation;
    }
}

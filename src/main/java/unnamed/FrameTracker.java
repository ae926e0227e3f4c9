/*
 * Keeps a running frame count and the last frame size seen. onFrame logs on the first frame, since
 * the size starts at 0 by 0, and again whenever the columns or rows differ from the previous
 * frame.
 */
package unnamed;

import org.opencv.core.Mat;

/**
 * Follows the frames handed to the sign recognizer: counts them and logs when the frame size
 * changes, e.g. after the camera resolution was switched.
 */
public class FrameTracker {
    private static final String TAG = "FrameTracker";

    private long frameCount;
    private int width;
    private int height;

    public void onFrame(Mat frame) {
        frameCount++;
        if (frame.cols() != width || frame.rows() != height) {
            width = frame.cols();
            height = frame.rows();
            Logger.getInstance().debug(TAG, String.format("Frame %d: Mat size %dx%d", frameCount, width, height));
        }
    }
}

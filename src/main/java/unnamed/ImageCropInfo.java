/*
 * Holds a camera frame and two rectangles in final fields; CroppedImage.save converts the frame
 * and stores the source rect relative to the target rect's corner.
 */
package unnamed;

import android.graphics.Rect;

import org.opencv.core.Mat;

public class ImageCropInfo
{
    private final Mat image;
    private final Rect sourceRect;
    private final Rect targetRect;

    public ImageCropInfo(final Mat image, final Rect sourceRect, final Rect targetRect)
    {
        this.image = image;
        this.sourceRect = sourceRect;
        this.targetRect = targetRect;
    }

    public Mat getImage()
    {
        return image;
    }

    public Rect getSourceRect()
    {
        return sourceRect;
    }

    public Rect getTargetRect()
    {
        return targetRect;
    }
}

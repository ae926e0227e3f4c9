/*
 * Stores image crops as JPEG files whose names encode an id and a rectangle as
 * id_left_top_right_bottom.jpg, and rebuilds CroppedImage objects from such names. save() converts
 * a camera frame from ImageCropInfo and writes it under a name built from its rectangle.
 * listInDirectory() and fromFile() can later recover the same id and rect from the file name
 * alone. expandRect() computes a padded area around a rectangle, limited to the frame.
 */
package unnamed;

import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CroppedImage
{
    private static final float PADDING_RATIO = 0.5f;
    /**
     * Five digit groups, in order id, left, top, right, bottom; any other file name is ignored. A
     * group too long for an int makes Integer.valueOf throw NumberFormatException.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("(\\d+)_(\\d+)_(\\d+)_(\\d+)_(\\d+)\\.jpg");
    private int id;
    private String path;
    private Rect rect;

    public static List<CroppedImage> listInDirectory(final String path)
    {
        final List<CroppedImage> list = new ArrayList<>();
        final File parentDir = new File(path);

        // A missing path or a plain file yields an empty list rather than null, and entries come
        // in File.listFiles order, which has no guaranteed sort.
        if (parentDir.exists() && parentDir.isDirectory())
        {
            final File[] children = parentDir.listFiles();

            if (children != null)
            {
                for (final File child : children)
                {
                    final Matcher matcher = FILE_NAME_PATTERN.matcher(child.getName());

                    if (matcher.matches())
                    {
                        final int id = Integer.valueOf(matcher.group(1));
                        final int left = Integer.valueOf(matcher.group(2));
                        final int top = Integer.valueOf(matcher.group(3));
                        final int right = Integer.valueOf(matcher.group(4));
                        final int bottom = Integer.valueOf(matcher.group(5));
                        final CroppedImage croppedImage = new CroppedImage(id);

                        croppedImage.setRect(new Rect(left, top, right, bottom));
                        croppedImage.setPath(path + "/" + child.getName());
                        list.add(croppedImage);
                    }
                }
            }
        }

        return list;
    }

    public static CroppedImage fromFile(final String path)
    {
        final File file = new File(path);

        // Returns null when the file is missing or its name does not match the pattern; the stored
        // path is the argument as given.
        if (file.exists())
        {
            final Matcher matcher = FILE_NAME_PATTERN.matcher(file.getName());

            if (matcher.matches())
            {
                final int id = Integer.valueOf(matcher.group(1));
                final int left = Integer.valueOf(matcher.group(2));
                final int top = Integer.valueOf(matcher.group(3));
                final int right = Integer.valueOf(matcher.group(4));
                final int bottom = Integer.valueOf(matcher.group(5));
                final CroppedImage croppedImage = new CroppedImage(id);

                croppedImage.setRect(new Rect(left, top, right, bottom));
                croppedImage.setPath(path);

                return croppedImage;
            }
        }

        return null;
    }

    public CroppedImage(int id)
    {
        this.id = id;
    }

    public void save(final String path, final ImageCropInfo cropInfo)
    {
        final Mat image = cropInfo.getImage();
        final Rect sourceRect = cropInfo.getSourceRect();
        final Rect targetRect = cropInfo.getTargetRect();
        final Mat croppedImage = new Mat();

        // The whole NV21 frame is converted to BGR, the channel order Imgcodecs.imwrite expects
        // for JPEG output.
        Imgproc.cvtColor(image, croppedImage, Imgproc.COLOR_YUV2BGR_NV21);

        this.rect = new Rect();

        // The rect is the source rect expressed relative to the target rect's top-left corner,
        // keeping its width and height. Example: source (120,80,170,130) with target left/top
        // (100,50) gives (20,30,70,80).
        rect.left = sourceRect.left - targetRect.left;
        rect.top = sourceRect.top - targetRect.top;
        rect.right = (sourceRect.right - sourceRect.left) + rect.left;
        rect.bottom = (sourceRect.bottom - sourceRect.top) + rect.top;

        // The name uses this shifted rect in the FILE_NAME_PATTERN layout, so reading the file
        // back restores this id and rect.
        this.path = String.format("%s/%d_%d_%d_%d_%d.jpg", path, id, rect.left, rect.top, rect.right, rect.bottom);

        Imgcodecs.imwrite(this.path, croppedImage);
    }

    public void setRect(Rect rect)
    {
        this.rect = rect;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

    public Rect getRect()
    {
        return rect;
    }

    public static Rect expandRect(final Mat image, final Rect rect)
    {
        final Rect result = new Rect();
        // Pads each side by half the rect's size, clamped to the image's left, top and right edges
        // and to two-thirds of its height at the bottom. Example: a 640x480 image and rect
        // (100,200,140,260) give offsets 20 and 30 and the result (80,170,160,290), under the
        // bottom limit 480/3*2 = 320.
        final int xOffset = (int) (PADDING_RATIO * rect.width());
        final int yOffset = (int) (PADDING_RATIO * rect.height());

        result.left = Math.max(rect.left - xOffset, 0);
        result.top = Math.max(rect.top - yOffset, 0);
        result.right = Math.min(rect.right + xOffset, image.width());
        result.bottom = Math.min(rect.bottom + yOffset, image.height() / 3 * 2);

        return result;
    }
}

/*
 * Turns a sign slug into an image file path under the StorageHelper root, decodes it and scales it
 * to the size a caller asks for. Every public loader goes through decode. decode returns null for
 * a null slug, a missing file or undecodable data, and the loaders pass that null on. The path is
 * worked out again on every call, so it always follows the current root.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

import roboguice.RoboGuice;

import ru.selmemex.android.model.api.MetaSign;

/**
 * Loads the sign images that MetaSignImageDownloadJob stores as {@code <root>/signs/<slug>.png}.
 * Every loader returns null when the sign has no image (not downloaded or unreadable).
 */
public class SignImageLoader {
    private static final String TAG = "SignImageLoader";
    private static final String SIGNS_DIR = "signs";

    private SignImageLoader() {
    }

    /**
     * Where the image of the sign with this slug is stored, under the StorageHelper root; the
     * folder may not exist yet.
     */
    public static File imageFile(Context context, String slug) {
        // The StorageHelper is looked up from the RoboGuice injector on each call rather than
        // kept, so a root changed through setDirectory is used at once.
        StorageHelper storage = RoboGuice.getInjector(context).getInstance(StorageHelper.class);
        return new File(new File(storage.getRootDir(), SIGNS_DIR), slug + ".png");
    }

    /**
     * The image scaled so that its longer side is sizeDp density-independent pixels.
     */
    public static Drawable loadSignDrawable(String slug, Context context, int sizeDp) {
        Bitmap bitmap = decode(context, slug);
        if (bitmap == null) {
            return null;
        }

        // The target size is converted from dp to pixels, and both sides are scaled by the same
        // ratio. For example, sizeDp 48 at density 2 gives 96 px, and a 200x100 image gives ratio
        // 0.48, so 96x48.
        float size = sizeDp * context.getResources().getDisplayMetrics().density;
        float ratio = size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Math.max(1, ...) stops a very thin image from rounding a side down to 0, which
        // createScaledBitmap refuses.
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    public static Drawable loadSignDrawable(MetaSign sign, Context context, int sizeDp) {
        return loadSignDrawable(sign.getSlug(), context, sizeDp);
    }

    /**
     * The image scaled to exactly width x height pixels.
     */
    public static Bitmap loadSignBitmap(MetaSign sign, Context context, int width, int height) {
        Bitmap bitmap = decode(context, sign.getSlug());
        if (bitmap == null) {
            return null;
        }
        // Unlike loadSignDrawable, this ignores the aspect ratio, and width and height must both
        // be positive.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static Bitmap decode(Context context, String slug) {
        if (slug == null) {
            return null;
        }
        File file = imageFile(context, slug);
        // isFile is false both for a missing file and for a directory with that name.
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // BitmapFactory.decodeFile returns null when the file exists but cannot be decoded, so
        // that case alone is logged.
        if (bitmap == null) {
            Logger.getInstance().warning(TAG, "Unreadable sign image " + file.getAbsolutePath());
        }
        return bitmap;
    }
}

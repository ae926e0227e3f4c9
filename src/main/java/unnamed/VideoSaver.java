/*
 * Builds a Video record from a recording's file path and metadata and inserts it through the DAO.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import ru.selmemex.android.video.gallery.Video;

public class VideoSaver
{
    private static final String TAG = "VideoSaver";

    private final VideoDao videoDao;

    public VideoSaver(VideoDaoImpl videoDao)
    {
        this.videoDao = videoDao;
    }

    @Nullable
    public Video saveVideo(String path, Date created, int duration, String distance, boolean favorite, boolean shaked, long vsize)
    {
        final Video v = new Video();
        // Only the file name is kept, with every .mp4 removed, the form findByFileName matches.
        v.setFileName(new File(path).getName().replace(".mp4", ""));
        v.setCreatedAt(created);
        v.setDuration(duration);
        v.setFavorite(favorite);
        v.setShaked(shaked);
        v.setSize(vsize);

        Logger.getInstance().info(TAG, String.format("Saving %s video to DB", v.toString()));

        // A failed insert is sent to Crashlytics and printed, and the unsaved Video is still
        // returned.
        try {
            videoDao.create(v);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return v;
    }
}

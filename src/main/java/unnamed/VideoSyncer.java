/*
 * Brings the video table in line with files on disk: startSync() launches a background AsyncTask
 * that lists rootDir/videos and creates a record for each plain .mp4 file that has none yet.
 * Records are matched by file name without the extension, and existing records are left as they
 * are.
 */
package unnamed;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

import ru.selmemex.android.video.gallery.Video;

public class VideoSyncer implements SyncStarter
{
    private static final String TAG = "SyncVideoDatabase";

    private final VideoDaoImpl videoDao;
    private final String rootDir;

    public VideoSyncer(final VideoDaoImpl videoDao, final String rootDir)
    {
        this.videoDao = videoDao;
        this.rootDir = rootDir;
    }

    @Override
    public void startSync()
    {
        // A fresh task is created on each call, since an AsyncTask instance can run only once.
        ScanVideosTask scanVideosTask = new ScanVideosTask();
        scanVideosTask.execute(new Void[0]);
    }

    class ScanVideosTask extends AsyncTask
    {
        @Override
        public Object doInBackground(Object... params)
        {
            return syncVideos((Void[]) params);
        }

        protected Void syncVideos(Void... args)
        {
            final File internalVideoDir = new File(rootDir + File.separator + "videos");
            final File internalThumbsDir = new File(rootDir + File.separator + "thumbs");
            final File[] videoFiles;

            // Both the videos and thumbs directories must exist, otherwise nothing is scanned.
            if (!internalVideoDir.exists() || !internalThumbsDir.exists())
            {
                return null;
            }

            videoFiles = internalVideoDir.listFiles();

            if (videoFiles == null)
            {
                return null;
            }

            for (final File file : videoFiles)
            {
                // Skips directories, non-mp4 files and the -audio.mp4 and -muxed.mp4 variants.
                if (file.isFile() && file.getName().endsWith(".mp4") && !file.getName().endsWith("-audio.mp4") && !file.getName().endsWith("-muxed.mp4"))
                {
                    // replace removes every '.mp4' in the name, so clip.mp4 becomes clip.
                    final String fileName = file.getName().replace(".mp4", "");

                    if (videoDao.findByFileName(fileName).isEmpty())
                    {
                        // Creation time comes from the file's last-modified time, while duration
                        // is stored as 0 and both flags as false.
                        final long createdAt = file.lastModified();

                        final Video videoRecord = new Video();
                        videoRecord.setFileName(fileName);
                        videoRecord.setCreatedAt(new Date(createdAt));
                        videoRecord.setDuration(0);
                        videoRecord.setFavorite(false);
                        videoRecord.setShaked(false);
                        videoRecord.setSize(file.length());

                        Logger.getInstance().info(TAG, "Creating video " + videoRecord);

                        try
                        {
                            videoDao.createIfNotExists(videoRecord);
                        }
                        catch (final SQLException e)
                        {
                            // A failed insert is reported to Crashlytics, and the loop goes on
                            // with the next file.
                            Crashlytics.logException(e);
                        }
                    }
                }
            }

            return null;
        }
    }
}

/*
 * Keeps the root folder path and derives every working folder from it. The constructor reads the
 * root once from settings, and setDirectory or setRootFrom replace it later. The folder getters
 * create their folder on every call through subDir, so callers can write straight away. It also
 * measures free space, sums the videos folder, and deletes files while counting the bytes freed.
 */
package unnamed;

import android.content.Context;
import android.os.StatFs;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;

/**
 * The program's folders. The root is the "pref_directory" setting, or the app's external files
 * folder when none is set; videos, thumbnails, voices, the neural network and recognized photos
 * live in sub-folders of it. DirectoryChangeListener keeps the injected instance on the setting.
 */
@Singleton
public class StorageHelper {
    private static final String TAG = "StorageHelper";

    private final Context context;
    private String root;

    @Inject
    public StorageHelper(final Context context) {
        // The application context is kept when there is one, so this singleton does not hold on to
        // an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The default root is worked out before settings are read and is passed to
        // getStringSetting, so the fallback comes from getDefaultRoot.
        this.root = new SettingsReaderImpl(this.context).getStringSetting(getDefaultRoot());
    }

    public String getDefaultRoot() {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is not available, and the app's
        // internal files folder is used then.
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public String getRootDir() {
        return root;
    }

    public void setDirectory(final String directory) {
        Logger.getInstance().info(TAG, "Root directory " + directory);
        // Only the path changes here, and nothing is created. Sub-folders appear under the new
        // root the next time a getter is called.
        root = directory;
    }

    public void setRootFrom(final SettingsPreferences preferences) {
        setDirectory(preferences.getStringSetting(getDefaultRoot()));
    }

    public boolean rootExists() {
        return new File(root).isDirectory();
    }

    public String getVideosDir() {
        return subDir(root, "videos");
    }

    public String getThumbsDir() {
        return subDir(root, "thumbs");
    }

    /**
     * The internal temp folder is in the app's private storage; the other one is under the root.
     */
    public String getTempDir(final boolean internal) {
        return subDir(internal ? context.getFilesDir().getAbsolutePath() : root, "temp");
    }

    public String getNeuronDir() {
        return subDir(root, "neuron");
    }

    public String getVoicesDir() {
        return subDir(root, "voices");
    }

    public String getRecognizedPhotosDir() {
        return subDir(root, "recognized");
    }

    public String getDebugLogPath() {
        // Unlike the folder getters, this neither creates the root nor checks that it exists.
        return root + File.separator + "debug.log";
    }

    public void cleanRecognizedPhotos() {
        DirectoryHelper.clearDirectory(getRecognizedPhotosDir());
    }

    /**
     * Free bytes in the root's file system.
     */
    public long getAvailableSpace() {
        return getAvailableBytes(root);
    }

    public long getAvailableBytes(final String path) {
        File dir = new File(path);
        // StatFs needs a path that exists, so this climbs to the nearest existing ancestor. If the
        // root and all its parents are missing, it returns 0 instead.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return 0;
        }
        StatFs stat = new StatFs(dir.getAbsolutePath());
        return stat.getAvailableBytes();
    }

    /**
     * Bytes of all files in the videos folder.
     */
    public long getVideosSize() {
        long size = 0;
        // listFiles returns null when the folder cannot be listed. Sub-folders add only their own
        // length, not the size of their contents.
        File[] files = new File(getVideosDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    public boolean isUsableDir(final String path) {
        File dir = new File(path);
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * Deletes the files that exist and returns the bytes freed.
     */
    public long deleteFiles(final File[] files) {
        long freed = 0;
        // The array itself must not be null, but null entries are skipped. The length is read
        // before delete because afterwards the file reports 0, and files that fail to delete add
        // nothing.
        for (File file : files) {
            if (file != null && file.exists()) {
                long length = file.length();
                if (file.delete()) {
                    freed += length;
                }
            }
        }
        return freed;
    }

    /**
     * Creating the folder is a side effect of every getter that goes through here, even when the
     * caller only wants the path.
     */
    private static String subDir(final String parent, final String name) {
        String path = parent + File.separator + name;
        DirectoryHelper.ensureDirectory(path);
        return path;
    }
}

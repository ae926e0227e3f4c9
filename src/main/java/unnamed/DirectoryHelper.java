/*
 * Static file-system helpers for storage folders. They create a directory path, empty or delete a
 * tree while sparing .nomedia files, move the top-level files of one directory into another, and
 * test whether a directory accepts new files. deleteDirectory and clearDirectory call each other
 * to walk a tree depth first. Failures are mostly shown by a return value or a log line; only
 * moveDirectoryContents passes on an IOException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;

public class DirectoryHelper {
    private static final String TAG = "DirectoryHelper";

    private DirectoryHelper() {
    }

    /**
     * Also returns true when the path already exists as a plain file.
     */
    public static boolean ensureDirectory(String path) throws IllegalArgumentException {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates missing parents; false means the path could not be created.
            if (!dir.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Children are removed first because File.delete removes only empty directories. A .nomedia
     * file left inside keeps the directory itself in place.
     */
    public static void deleteDirectory(String path) {
        File dir = new File(path);
        clearDirectory(path);
        dir.delete();
    }

    public static void clearDirectory(String path) {
        File dir = new File(path);

        if (dir.exists() && dir.isDirectory()) {
            // list returns null on an I/O error, which leaves the directory as it is.
            String[] children = dir.list();

            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File childDir = new File(dir, children[i]);

                    // .nomedia entries are never removed, at any depth.
                    if (!children[i].equals(".nomedia")) {
                        if (childDir.isDirectory()) {
                            // Going through deleteDirectory empties the subdirectory before it is
                            // removed.
                            deleteDirectory(childDir.getPath());
                        } else {
                            childDir.delete();
                        }
                    }
                }
            }
        }
    }

    public static void moveDirectoryContents(String srcPath, String dstPath) throws IOException {
        File fromDir = new File(srcPath);
        File toDir = new File(dstPath);

        Logger.getInstance().info(TAG, String.format("Move directory %s to %s", fromDir, toDir));

        // A missing or non-directory source is only logged, and nothing is moved.
        if (!fromDir.exists() || !fromDir.isDirectory()) {
            Logger.getInstance().warning(TAG, "srcPath must exists and must be directory");
            return;
        }

        // ensureDirectory also returns true for an existing plain file, so the isDirectory check
        // is what rejects that case.
        if (!ensureDirectory(dstPath) || !toDir.isDirectory()) {
            Logger.getInstance().warning(TAG, "dstPath must be a directory");
            return;
        }

        String[] children = fromDir.list();

        // Only top-level regular files are moved; subdirectories stay in srcPath. A file that
        // already exists in dstPath is skipped and remains in the source.
        for (int i = 0; i < children.length; i++) {
            File childFile = new File(fromDir, children[i]);

            if (childFile.isFile()) {
                try {
                    // createDestDir is false because the target was made above. Commons IO moves
                    // by rename and falls back to copy and delete, for example across storage
                    // volumes. Any IOException other than FileExistsException reaches the caller
                    // and stops the remaining moves.
                    FileUtils.moveFileToDirectory(childFile, toDir, false);
                } catch (FileExistsException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Tests writability by creating and then deleting a probe file, after first removing any
     * leftover probe. Returns false if a directory with the probe's name exists.
     */
    public static boolean isDirectoryWritable(String path) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            File f = new File(path, "is_writable_test.tmp");
            // A probe left from an earlier run would make createNewFile return false, so it is
            // removed first.
            if (f.isFile()) {
                f.delete();
            }
            if (!f.exists()) {
                try {
                    // createNewFile returns true only when it made a new file, which shows the
                    // directory accepts writes. finally removes the probe in either case.
                    return f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    f.delete();
                }
            }
        }

        // Also reached when the path is not a directory or when createNewFile throws.
        return false;
    }
}

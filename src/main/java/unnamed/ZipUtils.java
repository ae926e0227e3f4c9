/*
 * Unpacks a zip archive into a folder, streaming it one entry at a time. Each entry's path is
 * resolved against the target folder and checked before anything is written. Folders are created
 * as needed, and file bytes go through copy with one shared buffer. The first failing entry throws
 * IOException and ends the unzip, and entries already written stay on disk.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks downloaded zip archives (voice packs, the neural network model) into a folder.
 */
public final class ZipUtils {
    private static final String TAG = "ZipUtils";
    private static final int BUFFER_SIZE = 8192;

    private ZipUtils() {
    }

    /**
     * Extracts every entry of the zip into destDir, keeping the entries' sub-folders and
     * overwriting files that exist. An entry whose path would lead outside destDir is refused.
     */
    public static void unzip(File zip, File destDir) throws IOException {
        // The target folder is created up front, and a failure to create it is reported before the
        // archive is opened.
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("Cannot create " + destDir);
        }
        // The trailing separator matters. Without it, a sibling folder such as "dest2" would pass
        // a startsWith check against "dest".
        String destPath = destDir.getCanonicalPath() + File.separator;

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            // One buffer is allocated per archive and reused for every entry.
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                // getCanonicalPath resolves "..", so a name like "../x" leaves destPath and is
                // refused before anything is written.
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Cannot create " + target);
                    }
                } else {
                    File parent = target.getParentFile();
                    // Archives may list files without separate folder entries, so each file's
                    // parent folder is created on demand.
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent);
                    }
                    // ZipInputStream.read returns -1 at the end of the current entry, so copy
                    // writes only this entry's bytes.
                    copy(zis, target, buffer);
                }
                zis.closeEntry();
            }
        }
        Logger.getInstance().debug(TAG, "Unzipped " + zip.getName() + " to " + destDir);
    }

    private static void copy(InputStream in, File target, byte[] buffer) throws IOException {
        // Only the output stream is closed here. The zip stream must stay open for the next entry.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}

/*
 * Gives each installation a stable random identifier. The first call writes a UUID string to a
 * file in the app's private files directory, reads it back and keeps it in a static field, which
 * later calls return directly.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static final String INSTALLATION_FILE_NAME = "INSTALLATION";
    private static String cachedId;

    /**
     * Synchronized, so two first calls cannot both write the file. Any I/O failure is wrapped in a
     * RuntimeException and leaves the cache unset, so the next call tries again.
     */
    public synchronized static String getInstallationId(Context context) {
        if (cachedId != null) {
            return cachedId;
        }

        File file = new File(context.getFilesDir(), INSTALLATION_FILE_NAME);
        try {
            if (!file.exists()) {
                writeIdFile(file);
            }
            cachedId = readIdFile(file);
            return cachedId;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String readIdFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decodes with the platform default charset, the same one getBytes used when the file was
        // written.
        return new String(bytes);
    }

    private static void writeIdFile(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        String id = generateId();
        out.write(id.getBytes());
        out.close();
    }

    private static String generateId() {
        return UUID.randomUUID().toString();
    }
}

/*
 * Holds one frame's bytes with its timestamp and key-frame flag. The constructor keeps the given
 * array as is, while copy and clone build a frame around a cloned array. writeToFile writes a
 * UTF-8 text header followed by the raw bytes.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

public class ImageFrame {
    private final byte[] data;
    private final long timestamp;
    private final boolean keyFrame;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy instead of super.clone, so it never throws CloneNotSupportedException.
        return copy();
    }

    public ImageFrame(@NotNull byte[] data, long timestamp, boolean keyFrame) {
        this.data = data;
        this.timestamp = timestamp;
        this.keyFrame = keyFrame;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public ImageFrame copy() {
        return new ImageFrame(data.clone(), timestamp, keyFrame);
    }

    public void writeToFile(String pathname) {
        try {
            FileOutputStream fos = new FileOutputStream(pathname);

            // A timestamp of 1000 on a key frame gives the header "1000 true ".
            byte[] header = String.format("%s %s ", timestamp, keyFrame)
                    .getBytes(Charset.forName("UTF-8"));

            fos.write(header);
            fos.write(data);
            fos.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}

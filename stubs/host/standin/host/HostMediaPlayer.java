// Stand-in for a device's media player behind android.media.MediaPlayer (a Robolectric shadow):
// every data source plays, for its length, where Robolectric refuses a source no test described.
package standin.host;

import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * A source no test gave {@code ShadowMediaPlayer.addMediaInfo} for is played as Robolectric plays a
 * described one (prepare, start, completion after its duration on the main looper's clock). The
 * duration is read from a WAV resource (android.resource://package/id, as MediaPlayer.create(context,
 * resId) gives) or WAV file path; other sources last one second.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    private static final int DEFAULT_DURATION_MS = 1000;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        if (getMediaInfo(source) == null) {
            addMediaInfo(source, new MediaInfo(duration(path), 0));
        }
        super.setDataSource(path);
    }

    @Override
    public void doSetDataSource(DataSource source) {
        if (getMediaInfo(source) == null) {
            addMediaInfo(source, new MediaInfo(DEFAULT_DURATION_MS, 0));
        }
        super.doSetDataSource(source);
    }

    private static int duration(String path) {
        Uri uri = Uri.parse(path);
        // Only a file that javax.sound.sampled can parse, such as a WAV, gives a length here; MP3,
        // AAC and the other formats a device's player reads last one second.
        try (InputStream in = new BufferedInputStream("android.resource".equals(uri.getScheme())
                ? RuntimeEnvironment.getApplication().getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))
                : new FileInputStream(path))) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
            float rate = format.getFormat().getFrameRate();
            if (format.getFrameLength() > 0 && rate > 0) {
                return (int) (format.getFrameLength() * 1000L / rate);
            }
        } catch (Exception e) {
            // Not a WAV that can be read: the default length.
        }
        return DEFAULT_DURATION_MS;
    }
}

/*
 * Combines the first track of a video file with the first track of an audio file into one MP4 file
 * using the mp4parser library. mux reads both files, works out each track's length in seconds,
 * builds a new movie holding both tracks, and writes it through BufferedChannel. BufferedChannel
 * gathers the builder's writes in a 1,000,000-byte array before they reach the file. Any exception
 * is reported to Crashlytics, printed and turned into a false result.
 */
package unnamed;

import com.coremedia.iso.boxes.Container;
import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.apache.commons.io.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class Mp4AudioMuxer implements AudioMuxer {
    private static final String TAG = "Mp4ParserAudioMuxer";

    @Override
    public boolean mux(String videoPath, String audioPath, String outputPath) {
        // Start time for the total duration logged once the file is written.
        long lastTime = System.currentTimeMillis();
        double durationVideo, durationAudio;
        double timescaleVideo, timescaleAudio;
        Movie videoMovie, audioMovie;

        try {
            videoMovie = MovieCreator.build(videoPath);
            audioMovie = MovieCreator.build(audioPath);
            // Duration is in timescale units, so dividing gives seconds: 90000 over a timescale of
            // 30000 is 3.0.
            durationVideo = videoMovie.getTracks().get(0).getDuration();
            timescaleVideo = videoMovie.getTracks().get(0).getTrackMetaData().getTimescale();
            durationVideo = durationVideo / timescaleVideo;
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }

        try {
            // Same conversion for the audio track; an empty track list throws here and gives
            // false.
            durationAudio = audioMovie.getTracks().get(0).getDuration();
            timescaleAudio = audioMovie.getTracks().get(0).getTrackMetaData().getTimescale();
            durationAudio = durationAudio / timescaleAudio;
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }

        // Milliseconds by which the video outlasts the audio: 12.0 s against 11.5 s gives 500. It
        // is negative when the audio is longer.
        long silenceLen = (long) ((durationVideo - durationAudio) * 1000);

        FileOutputStream fos = null;
        try {
            Logger.getInstance().info(TAG, "durationVideo: " + durationVideo);
            Logger.getInstance().info(TAG, "durationAudio: " + durationAudio);

            Movie resultMovie = new Movie();
            // Only track 0 of each file is taken; any other tracks are not copied.
            resultMovie.addTrack(videoMovie.getTracks().get(0));

            Logger.getInstance().info(TAG, "silenceLen: " + silenceLen);
            resultMovie.addTrack(audioMovie.getTracks().get(0));

            Container outFile = new DefaultMp4Builder().build(resultMovie);
            fos = new FileOutputStream(outputPath);
            // bc.close must come before fos.close, since closing the channel is what pushes the
            // last buffered bytes into fos.
            BufferedChannel bc = new BufferedChannel(fos);
            outFile.writeContainer(bc);
            bc.close();
            fos.close();
            Logger.getInstance().info(TAG, "Muxer audio and video: " + (System.currentTimeMillis() - lastTime));
            Logger.getInstance().info(TAG, "----------------------------------");
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            IOUtils.closeQuietly(fos);
            return false;
        }

        return true;
    }

    /**
     * Channel the MP4 container writes into. It keeps bytes in one array and hands them to the
     * stream whenever an incoming write would not fit, and on close.
     */
    static class BufferedChannel implements WritableByteChannel {
        private static final int BUFFER_SIZE = 1000000;

        private final byte[] buffer = new byte[BUFFER_SIZE];
        private final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        private final OutputStream out;
        private boolean open = true;

        private BufferedChannel(OutputStream out) {
            this.out = out;
        }

        @Override
        public int write(ByteBuffer inputBuffer) throws IOException {
            int inputBytes = inputBuffer.remaining();

            // Example: with 999,000 bytes held and 5,000 arriving, the 999,000 go to the stream,
            // the buffer is emptied and the 5,000 are stored. A single write larger than 1,000,000
            // bytes cannot fit even then and throws.
            if (inputBytes > byteBuffer.remaining()) {
                flushBuffer();
                byteBuffer.clear();

                if (inputBytes > byteBuffer.remaining()) {
                    throw new BufferOverflowException();
                }
            }

            byteBuffer.put(inputBuffer);
            // Reports the whole input as written, since put consumed all of it.
            return inputBytes;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void close() throws IOException {
            flushBuffer();
            open = false;
        }

        /**
         * Writes bytes 0 up to position without resetting position; write clears it afterwards.
         * IOException is wrapped because this method declares none, and mux's catch of Exception
         * still receives it.
         */
        private void flushBuffer() {
            try {
                out.write(buffer, 0, byteBuffer.position());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

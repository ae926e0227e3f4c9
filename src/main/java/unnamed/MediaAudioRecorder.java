/*
 * Records audio from the camcorder source as AAC in an MPEG-4 file, on top of Android's
 * MediaRecorder. The prepared and recording flags track how far the wrapped recorder has got, so
 * start works only after a successful prepare, and stop only acts on a running recording. The
 * expected order is prepare, start, stop, release. prepare creates a recorder itself when none
 * exists, so the same object can be prepared again after release. Every method is synchronized on
 * the instance.
 */
package unnamed;

import android.media.MediaRecorder;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

public class MediaAudioRecorder implements AudioRecorder {
    private static final String TAG = "MediaRecorderAudioRecorder";

    /**
     * 44,100 samples per second and 96,000 bits per second for the AAC encoder.
     */
    private static final int sampleRate = 44100;
    private static final int bitRate = 96000;

    private MediaRecorder recorder;

    private boolean prepared = false;
    private boolean recording = false;
    private String outputPath;

    @Override
    public synchronized void init() {
        recorder = new MediaRecorder();
    }

    @Override
    public synchronized boolean prepare(String outputPath) {
        Logger.getInstance().info(TAG, "MediaRecorderAudioRecorder.prepare()");

        // An IOException or IllegalStateException from any call below, including a MediaRecorder
        // call made in the wrong state, leaves prepared unchanged and gives false.
        try {
            if (recorder == null) {
                init();
            }

            this.outputPath = outputPath;
            recorder.setOutputFile(outputPath);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncodingBitRate(bitRate);
            recorder.setAudioSamplingRate(sampleRate);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.prepare();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }

        prepared = true;
        return true;
    }

    @Override
    public synchronized boolean start() {
        if (prepared) {
            Logger.getInstance().info(TAG, "MediaRecorderAudioRecorder.start()");

            try {
                recorder.start();
            } catch (RuntimeException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                return false;
            }

            recording = true;
        }

        // False when prepare has not succeeded; when recorder.start throws, false comes from the
        // catch instead.
        return prepared;
    }

    @Override
    public synchronized boolean stop() {
        if (prepared) {
            if (recording) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    // After a failed stop, whatever was written to outputPath is removed, so the
                    // partial file is not left behind.
                    new File(outputPath).delete();
                    recording = false;
                    return false;
                }

                recording = false;
            }

            // Also true when prepared but never started, as there is nothing to stop.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized void release() {
        // Needs a recorder, that is, init or prepare since the last release. Afterwards prepared
        // is false, so start and stop return false until the next prepare.
        recorder.release();
        recorder = null;
        prepared = false;
    }
}

/*
 * Feeds NV21 camera frames to a MediaCodec H.264 encoder and pulls the encoded frames back out.
 * setSize() fixes the frame size and default bitrate; initialize() then builds the MediaFormat and
 * creates, configures and starts the codec chosen by MediaCodecPreferences. process() converts
 * each frame into the codec's input layout and queues it, and nextFrame() dequeues one encoded
 * buffer at a time. reset() stops and frees the codec, after which process() and nextFrame() do
 * nothing until initialize() runs again. Input and output have separate locks, so one thread can
 * queue frames while another drains output.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.TimingLogger;

import com.crashlytics.android.Crashlytics;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.selmemex.android.helper.ColorHelper;

@TargetApi(16)
public class MediaCodecVideoEncoder extends VideoEncoder {
    private static final String TAG = "MediaCodecVideoEncoder";
    private static final boolean DEBUG = false;

    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Both timeouts are in microseconds: 10 ms waiting for output, 100 ms waiting for a free input
     * buffer.
     */
    private static final int OUTPUT_TIMEOUT_USEC = 10000;
    private static final int INPUT_TIMEOUT_USEC = 100000;

    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private byte [] convertBuffer;
    private ByteBuffer[] outputBuffers;
    private ByteBuffer[] inputBuffers;
    private MediaCodecInfo codecInfo;
    private Integer colorFormat;
    private boolean started = false;
    /**
     * Default used until setSize() computes one from the frame size; initialize() scales it by
     * quality.
     */
    private int bitrate = 1000000;
    private float quality = 1;

    /**
     * Where both locks are taken, the order is always inputLock then outputLock; process() holds
     * only the first and nextFrame() only the second.
     */
    private final Object inputLock = new Object();
    private final Object outputLock = new Object();

    /**
     * Takes both locks so no frame is queued or dequeued while the codec and its buffers are
     * replaced. Returns false, with started left unchanged, when no codec name or color format is
     * known or the codec cannot be created, started or read.
     */
    @Override
    public synchronized boolean initialize(Context context) {
        synchronized (inputLock) {
            synchronized (outputLock) {
                // Cleared so process() reallocates the chroma buffer for the current size.
                convertBuffer = null;
                bufferInfo = new MediaCodec.BufferInfo();

                MediaCodecPreferences mediaCodecPreferences = new MediaCodecPreferences(context);
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                        AvcEncoderSelector.AVC_MIME,
                        getWidth(),
                        getHeight()
                );

                String codecName = mediaCodecPreferences.getCodecName();
                colorFormat = mediaCodecPreferences.getCodecColor();
                codecInfo = mediaCodecPreferences.getCodecInfo();
                if (codecName == null || colorFormat == null) {
                    Logger.getInstance().error(TAG, "Unable to find supported media codec and / or color format");
                    return false;
                }

                Logger.getInstance().debug(TAG, String.format(
                        "%s: Selected %s media codec and %d color format",
                        TAG, codecName, colorFormat
                ));

                mediaFormat.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        colorFormat
                );
                SettingsReaderImpl settings = new SettingsReaderImpl(context);
                // A bitrate from the settings overrides the one derived from setSize() and
                // setVideoQuality().
                if (settings.isManuallyVideoQuality()) {
                    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, settings.getManuallyVideoBitrate());
                } else {
                    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int) (quality * bitrate));
                }
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, getFrameRate());
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

                Logger.getInstance().debug(TAG, String.format(
                        "VideoRecorder format: %s, UVoffset: %d", mediaFormat, getPaddedFrameSize()
                ));

                try {
                    codec = MediaCodec.createByCodecName(codecName);
                } catch (Exception exception) {
                    Logger.getInstance().error(TAG, "error mMediaCodec == null");
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                    return false;
                }

                if (codec == null) {
                    Logger.getInstance().error(TAG, "error mMediaCodec == null");
                    return false;
                }

                codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                try {
                    codec.start();
                } catch (IllegalStateException e){
                    Logger.getInstance().error(TAG, "Error mMediaCodec.start()");
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    return false;
                }
                try {
                    outputBuffers = codec.getOutputBuffers();
                    inputBuffers = codec.getInputBuffers();
                } catch (IllegalStateException exception) {
                    Logger.getInstance().error(TAG, "Error retrieving MediaCodec buffers");
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                    return false;
                }
                // One output dequeue right after start; any buffer it returns is released unread.
                try {
                    int outIndex = codec.dequeueOutputBuffer(bufferInfo, OUTPUT_TIMEOUT_USEC);
                    if (outIndex >= 0) {
                        codec.releaseOutputBuffer(outIndex, false);
                    }
                } catch (IllegalStateException exception) {
                    Logger.getInstance().error(TAG, "Error mMediaCodec.dequeueOutputBuffer(mBufferInfo, OUTPUT_TIMEOUT_USEC);");
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                   return false;
                }
                started = true;
            }
        }
        return true;
    }

    @Override
    public boolean process(@NotNull byte[] data) {
        final TimingLogger timings = new TimingLogger(TAG, "queueFrame");
        synchronized (inputLock) {
            timings.addSplit("wait lock");
            // Frames arriving before initialize() or after reset() are refused.
            if (!started) {
                return false;
            }
            int index;
            try {
                index = codec.dequeueInputBuffer(INPUT_TIMEOUT_USEC);
            } catch (IllegalStateException exception) {
                Crashlytics.logException(exception);
                // The rethrown exception carries the codec name and color format in its message.
                throw new IllegalStateException("Thrown by " +
                        codecInfo.getName() + " with format " + colorFormat,
                    exception
                );
            }
            timings.addSplit("mMediaCodec.dequeueInputBuffer");

            // A negative index means no input buffer freed up within 100 ms, so the frame is
            // dropped and false returned.
            if (index >= 0) {
                if (convertBuffer == null) {
                    // Half the luma size holds the planar U and V planes, each a quarter of width
                    // × height.
                    convertBuffer = new byte[getWidth() * getHeight() / 2];
                }

                final ByteBuffer buffer = inputBuffers[index];
                ((Buffer) buffer).clear();

                // Input is expected as NV21: width × height luma bytes followed by width × height
                // / 2 bytes of interleaved chroma.
                buffer.put(data, 0, getWidth() * getHeight());
                timings.addSplit("Copy Y");

                // Zero bytes fill the gap between the luma plane and the padded chroma offset.
                if (getPaddedFrameSize() != getWidth() * getHeight()) {
                    buffer.put(new byte[getPaddedFrameSize() - getWidth() * getHeight()]);
                    timings.addSplit("Add space");
                }

                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    // Starting one byte into the NV21 chroma shifts the interleaved pairs from
                    // V-then-U to U-then-V order; one byte fewer than the chroma plane is copied
                    // so the read ends at the end of data.
                    buffer.put(data, getWidth() * getHeight() + 1, getWidth() * getHeight() / 2 - 1);
                    timings.addSplit("Hack copy NV21toNV21");
                } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    ColorHelper.nativeNV21toYUV420PlanarOnlyUV(data, convertBuffer, getWidth(), getHeight());
                    buffer.put(convertBuffer, 0, convertBuffer.length);
                    timings.addSplit("ColorHelper.NV21toYUV420Planar");
                }

                // The declared size is padded luma plus chroma. Example: 320×240 with padding
                // gives 77,824 + 38,400 = 116,224 bytes. The timestamp is the queueing time in
                // microseconds, not the camera's.
                codec.queueInputBuffer(
                        index,
                        0,
                        getPaddedFrameSize() + getWidth() * getHeight() / 2,
                        System.nanoTime() / 1000,
                        0
                );
                timings.addSplit("mMediaCodec.queueInputBuffer");
                return true;
            }

            return false;
        }
    }

    /**
     * Returns at most one encoded frame per call and null for every status without data, including
     * a buffer-array change, whose new array the next call uses. Bytes are copied out before the
     * buffer goes back to the codec. Codec-config output is not filtered, so it comes back like
     * any other frame.
     */
    @Override
    @Nullable
    public ImageFrame nextFrame() throws EncoderException {
        synchronized (outputLock) {
            if (!started) {
                return null;
            }
            int encoderStatus;
            try {
                encoderStatus = codec.dequeueOutputBuffer(bufferInfo, OUTPUT_TIMEOUT_USEC);
            } catch (IllegalStateException exception) {
                Crashlytics.logException(exception);
                throw new EncoderException("MediaCodec.dequeueOutputBuffer() thrown IllegalStateException");
            }
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return null;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Logger.getInstance().debug("selmemex", "VideoEncoder: output buffers changed");
                outputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Logger.getInstance().debug("selmemex", "VideoEncoder: encoder format changed " + codec.getOutputFormat());
                return null;
            } else if (encoderStatus < 0) {
                Logger.getInstance().warning("selmemex", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                return null;
            } else {
                final ByteBuffer encoderOutputBuffer = outputBuffers[encoderStatus];

                if (encoderOutputBuffer == null) {
                    throw new RuntimeException(
                            "encoderOutputBuffer " + encoderStatus + " was null"
                    );
                }

                final byte [] data;
                // A zero-size buffer still has to be released, but yields no frame.
                if (bufferInfo.size != 0) {
                    ((Buffer) encoderOutputBuffer).position(bufferInfo.offset);
                    ((Buffer) encoderOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                    data = new byte[bufferInfo.size];
                    encoderOutputBuffer.get(data);
                } else {
                    data = null;
                }

                codec.releaseOutputBuffer(encoderStatus, false);

                if (data != null) {
                    return new ImageFrame(
                            data,
                            bufferInfo.presentationTimeUs,
                            (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                    );
                }
            }
            return null;
        }
    }

    @Override
    public synchronized void setVideoQuality(float quality) {
        // Takes effect only at the next initialize(), where the bitrate is built.
        if (quality <= 0) {
            throw new IllegalArgumentException("videoQuality <= 0");
        }
        this.quality = quality;
    }

    @Override
    public void setSize(int width, int height) {
        synchronized (this) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("width <= 0 || height <= 0");
            }
            super.setSize(width, height);

            // Example: 640×480 at 15 fps gives 307,200 × 15 × 2 × 0.07 = 645,120 bits per second.
            int pixels = width * height;
            int fps = getFrameRate();
            int multiplier = 2;

            double pixelRate = pixels * fps * multiplier;
            double bppFactor = 0.07;
            this.bitrate = (int) (pixelRate * bppFactor);
        }
    }

    @Override
    public synchronized void release() {
        // Only signals end of stream, with an empty input buffer flagged BUFFER_FLAG_END_OF_STREAM
        // if one frees up within 100 ms; the codec keeps running until reset().
        synchronized (inputLock) {
            synchronized (outputLock) {
                if (codec != null) {
                    int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_USEC);
                    if (index >= 0) {
                        Logger.getInstance().debug(TAG, "Sending end of stream buffer");
                        codec.queueInputBuffer(
                                index,
                                0,
                                0,
                                System.nanoTime() / 1000,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        );
                    }
                }
            }
        }
    }

    @Override
    public synchronized boolean isAvailable() {
        // True until the codec has been started, and again after reset().
        return !started;
    }

    @Override
    public String getName() {
        return "MediaCodec";
    }

    @Override
    public synchronized void reset() {
        synchronized (inputLock) {
            synchronized (outputLock) {
                // Afterwards process() and nextFrame() see started false and return at once.
                super.reset();
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
                started = false;
            }
        }
    }

    // Older Qualcomm encoders get the luma plane padded to a 2048-byte boundary
    private int getPaddedFrameSize() {
        if (codecInfo != null && codecInfo.getName().contains("OMX.qcom")
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Rounds up to the next multiple of 2048. Example: 320×240 = 76,800 becomes 38 × 2048
            // = 77,824.
            return (getWidth() * getHeight() + 2047) & ~0x7ff;
        }
        return getWidth() * getHeight();
    }
}

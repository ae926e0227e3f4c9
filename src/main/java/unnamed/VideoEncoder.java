/*
 * An abstract frame source that shares its image geometry base with VideoMuxer. Subclasses take
 * raw frame bytes through process and hand out ImageFrames through nextFrame, which may return
 * null or throw EncoderException. initialize and release mark the subclass's lifetime, and reset
 * does nothing unless a subclass overrides it.
 */
package unnamed;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies frames to the pipeline. nextFrame may return null.
 */
public abstract class VideoEncoder extends ImageGeometry {
    /**
     * Reports through the returned boolean whether setup succeeded, instead of throwing.
     */
    abstract public boolean initialize(Context context);
    abstract public boolean process(@NotNull byte[] frameBuffer);

    @Nullable
    abstract public ImageFrame nextFrame() throws EncoderException;

    abstract public void release();
    abstract public String getName();
    abstract public boolean isAvailable();
    abstract public void setVideoQuality(float videoQuality);

    /**
     * Does nothing by default. Subclasses override it as needed.
     */
    public void reset() {
    }

    /**
     * Static, so it can be created without an enclosing VideoEncoder.
     */
    public static class EncoderException extends Exception {
        public EncoderException(String message) {
            super(message);
        }
    }
}

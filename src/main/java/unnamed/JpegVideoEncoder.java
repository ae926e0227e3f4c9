/*
 * Compresses NV21 preview frames to JPEG on a background thread and hands the results out one at a
 * time. process() drops input frames to approach the target rate, copies a kept frame into a free
 * FrameBuffer and queues it. The FramesProcessor thread started by setSize() takes it, compresses
 * it, frees the buffer and queues the JPEG bytes, which nextFrame() polls without blocking. The
 * target rate and buffer count both follow from the size given to setSize(), which must run before
 * frames are processed.
 */
package unnamed;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.TimingLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns NV21 frames into standalone JPEGs on a worker thread. Input frames are dropped to hold the
 * rate that getFrameRate() gives.
 */
public class JpegVideoEncoder extends VideoEncoder {
    private static final String TAG = "selmemex";
    private static final boolean DEBUG = false;

    /**
     * Both capacities are replaced in setSize() by getBufferCount().
     */
    private BlockingQueue<FrameBuffer> filledBuffers = new ArrayBlockingQueue<>(1);
    private BlockingQueue<byte[]> jpegFrames = new ArrayBlockingQueue<>(1);

    /**
     * Empty until the first process() call, which sizes every buffer to that frame's byte count.
     */
    private List<FrameBuffer> buffers = new ArrayList<>();
    private int framesRecorded = 0;
    /**
     * Cleared by reset(); the worker reads it only at the top of its loop.
     */
    private boolean running = true;
    private Thread worker;

    private final FpsCounter inputTimer = new FpsCounter();
    private final FpsCounter sendTimer = new FpsCounter();

    @Override
    public boolean initialize(Context context) {
        return true;
    }

    @Override
    public boolean process(@NotNull byte[] data) {
        // Buffers are sized from the first frame, so later frames must not be longer than it or
        // the copy in fill() throws.
        if (buffers.size() == 0) {
            allocateBuffers(data.length);
        }
        final TimingLogger timings = new TimingLogger(TAG, "JpegVideoEncoder.queueFrame");
        // Skip frames to keep the target frame rate
        inputTimer.tick();
        // Example: input at 30 fps with getFrameRate() of 10 gives 3, so every third frame is kept.
        final int skipCount = (int) inputTimer.getFps() / getFrameRate();
        // Raising 0 to 1 keeps every frame when input is slower than the target and stops the
        // modulo below from dividing by zero; e.g. 8 fps in with a target of 10 gives 0, then 1.
        final int aSkipCount = (skipCount<=0)?1:skipCount;
        framesRecorded++;
        timings.addSplit("Minor processing");

        if (framesRecorded % aSkipCount == 0) {
            FrameBuffer outFreeBuffer = null;

            // The first buffer not yet filled is taken; when all are waiting for the worker the
            // frame is dropped and false is returned.
            for (int i = 0; i < getBufferCount(); i++) {
                final FrameBuffer frameBuffer = buffers.get(i);
                if (!frameBuffer.isFilled()) {
                    outFreeBuffer = frameBuffer;
                    break;
                }
            }
            timings.addSplit("Find buffer");

            if (outFreeBuffer != null) {
                sendTimer.tick();
                // Queue frame
                outFreeBuffer.fill(data);
                timings.addSplit("Send frame");
                // Notify about new frame
                final boolean result = filledBuffers.offer(outFreeBuffer);
                // A full queue means the frame is dropped, so the buffer is freed at once rather
                // than left marked filled with no one to release it.
                if (!result) {
                    outFreeBuffer.release();
                }
                return result;
            }
        }

        return false;
    }

    @Override
    public void setVideoQuality(float videoQuality) {

    }

    /**
     * Each call starts a new worker and replaces the queues and buffers, also after reset(). The
     * next process() allocates the buffers again.
     */
    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        buffers = new ArrayList<>();
        filledBuffers = new ArrayBlockingQueue<>(getBufferCount());
        jpegFrames = new ArrayBlockingQueue<>(getBufferCount());
        running = true;
        worker = new Thread(new FramesProcessor());
        worker.setName("JpegFramesProcessor");
        worker.start();
    }

    @Override
    @Nullable
    public ImageFrame nextFrame() {
        // Never blocks: returns null when no JPEG is ready.
        final byte [] jpegFrame = jpegFrames.poll();
        if (jpegFrame != null) {
            // Each JPEG is standalone, so each is marked a key frame; the timestamp is always 0.
            return new ImageFrame(jpegFrame, 0, true);
        } else {
            return null;
        }
    }

    private void allocateBuffers(int mem) {
        for (int j = 0; j < getBufferCount(); j++) {
            buffers.add(j, new FrameBuffer(mem));
        }
    }

    @Override
    public int getFrameRate() {
        return computeFps(getWidth(), getHeight());
    }

    @Override
    public void reset() {
        super.reset();
        // The worker checks this flag only between frames, so a worker waiting in take() is
        // interrupted; no frame comes after a reset.
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    private int countBusyBuffers() {
        int count = 0;
        for (FrameBuffer buffer : buffers) {
            if (buffer.isFilled()) {
                count++;
            }
        }
        return count;
    }

    private int getBufferCount() {
        // getFrameRate()/5, clamped to 1..5. Example: 25 gives 5, 10 gives 2, 5 gives 1.
        final int aBufferCount = getFrameRate()/5;
        return (aBufferCount > 5) ? 5:
               (aBufferCount < 1) ? 1:
               aBufferCount;
    }

    /**
     * factor is the NV21 frame size in bytes, width × height × 3/2. Example: 640×480 gives
     * 460,800, under 500,000, so 20 fps; 320×240 gives 115,200, so 25; 1280×720 gives 1,382,400,
     * so 5.
     */
    public static int computeFps(int width, int height) {
        int factor = width * height * 3 / 2;

        if (factor < 300000) {
            return 25;
        }

        if (factor < 500000) {
            return 20;
        }

        if (factor < 700000) {
            return 15;
        }

        if (factor < 1050000) {
            return 10;
        }

        return 5;
    }

    @Override
    public String getName() {
        return "JPEG";
    }

    @Override
    public void release() {

    }

    /**
     * Compresses queued frames to JPEG on a worker thread
     */
    class FramesProcessor implements Runnable {
        private FramesProcessor() {}

        @Override
        public void run() {
            while (running) {
                try {
                    final TimingLogger timings = new TimingLogger(TAG, "JpegVideoEncoder.FramesProcessor.run");
                    // Blocks until a frame is queued; an interrupt from reset() ends the loop
                    // through the catch below.
                    final FrameBuffer frameBuffer = filledBuffers.take();
                    timings.addSplit("take");
                    final byte [] buffer = frameBuffer.getData();
                    timings.addSplit("frameBuffer.getBuffer()");
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    timings.addSplit("prepare buffer");
                    // Null strides let YuvImage use the default NV21 row layout for the given
                    // width and height.
                    final YuvImage yuvImage = new YuvImage(
                            buffer,
                            ImageFormat.NV21,
                            getWidth(),
                            getHeight(),
                            null
                    );
                    timings.addSplit("prepare YuvImage");

                    // Compresses the whole frame at JPEG quality 40.
                    yuvImage.compressToJpeg(
                            new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()),
                            40,
                            output
                    );
                    timings.addSplit("compress to JPEG");
                    // Freed only after compression, since YuvImage reads the same array getData()
                    // returned and a new fill() would overwrite it.
                    frameBuffer.release();
                    timings.addSplit("frameBuffer.release()");
                    final byte[] newBuffer = output.toByteArray();
                    timings.addSplit("get new buffer");
                    // offer() does not wait: if nextFrame() has not drained the queue, this JPEG
                    // is discarded.
                    jpegFrames.offer(newBuffer);
                    timings.addSplit("put to queue");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Buffer with lock for single producer/consumer threads
     */
    class FrameBuffer {
        private byte [] data;
        private boolean filled = false;

        private FrameBuffer(int size) {
            data = new byte[size];
        }

        /**
         * Marks the buffer busy, then copies data.length bytes into the fixed array from index 0.
         */
        private synchronized void fill(byte [] data) {
            filled = true;
            System.arraycopy(data, 0, this.data, 0, data.length);
        }

        private byte [] getData() {
            return data;
        }

        private boolean isFilled() {
            return filled;
        }

        private synchronized void release() {
            filled = false;
        }
    }
}

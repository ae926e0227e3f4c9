/*
 * Writes an H.264 stream into an MP4 file with jcodec, one encoded frame at a time. open() creates
 * the output channel, the muxer and a video track timed in frame-rate units. addFrame() converts
 * each frame from microsecond timestamps into that timebase and from start-code to length-prefixed
 * form. finish() writes the header with the SPS and PPS taken from the first frame, closes the
 * file and clears the counters so the object can be opened again. The three are synchronized, so
 * calls from different threads do not interleave.
 */
package unnamed;

import android.util.TimingLogger;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.FileChannelWrapper;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.Rational;
import org.jcodec.common.model.Unit;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jetbrains.annotations.NotNull;

public class JcodecMp4Muxer extends VideoMuxer {
    private static final String TAG = "JcodecMp4VideoMuxer";
    private static final boolean DEBUG = false;

    /**
     * Frame and timing state for the current file; finish() puts all of it back to its initial
     * values.
     */
    private int frameCount = 0;
    private long startTimeUs = 0;
    private long lastTimestampUs = 0;
    private int totalDuration = 0;
    private boolean started = false;

    private FileChannelWrapper channel;
    private MP4Muxer muxer;
    private FramesMP4MuxerTrack videoTrack;
    private ArrayList<ByteBuffer> sps;
    private ArrayList<ByteBuffer> pps;


    @Override
    public synchronized boolean open() {
        sps = new ArrayList<ByteBuffer>();
        pps = new ArrayList<ByteBuffer>();

        try {
            Logger.getInstance().info(TAG, "getOutputFilePath " + getOutputFilePath());
            channel = NIOUtils.writableFileChannel(getOutputFilePath());

            // Muxer that will store the encoded frames
            muxer = new MP4Muxer(channel, Brand.MP4);
            // The track timescale is the frame rate, so one tick is one frame interval.
            videoTrack = muxer.addTrack(TrackType.VIDEO, getFrameRate());
            // Samples are grouped into chunks of about two seconds.
            videoTrack.setTgtChunkDuration(new Rational(2, 1),Unit.SEC);
            started = true;
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public synchronized void addFrame(@NotNull final ImageFrame frame) {
        final TimingLogger timings = new TimingLogger(TAG, TAG + ".addFrame");
        // A zero start time means no frame yet, so the first frame's timestamp becomes the origin
        // and gets pts 0.
        if (startTimeUs == 0) {
            startTimeUs = frame.getTimestamp();
            lastTimestampUs = frame.getTimestamp();
        }

        final long timebase = getFrameRate();
        // Example: at 25 fps a frame 2,000,000 µs after the first gets pts 2.0 × 25 = 50.
        long pts = (long) (((frame.getTimestamp() - startTimeUs) / 1.0E6F) * (float) timebase);
        // Rounds down when the summed durations are already past pts and up otherwise, keeping the
        // running total close to pts. Example at 25 fps: the first frame gives ceil(0) = 0, raised
        // to 1 below; a frame 40,000 µs later has pts 1, the total of 1 is not past it, so
        // ceil(1.0) = 1.
        long duration = (totalDuration>pts)?
                (long) Math.floor(((frame.getTimestamp() - lastTimestampUs) / 1.0E6F) * (float) timebase):
                (long) Math.ceil(((frame.getTimestamp() - lastTimestampUs) / 1.0E6F) * (float) timebase);
        // A zero duration would give a sample no length, so at least one tick is used.
        if(duration==0)
            duration = 1;
        timings.addSplit("math stuff");
        ByteBuffer buffer = ByteBuffer.wrap(frame.getData());
        timings.addSplit("wrap buffer");
        // The first frame's SPS and PPS are taken out and kept for the sample entry that finish()
        // writes; the key frame slice after them, if any, is what is left.
        if (frameCount == 0) {
            H264Utils.wipePS(buffer, sps, pps);
            buffer = buffer.slice();
        }
        if (buffer.hasRemaining()) {
            // Replace the leading start code with the NAL unit length
            buffer.putInt(buffer.remaining() - 4);
            ((Buffer) buffer).position(0);
        }
        timings.addSplit("encodeMOVPacket");
        frame.isKeyFrame();

        try {
            // frameCount is raised before the packet is built, so frame numbers start at 1 and the
            // first-frame check above sees 0 only once per file.
            frameCount++;
            totalDuration += duration;
            videoTrack.addFrame(new MP4Packet(buffer, pts, timebase , duration,
                frameCount, frame.isKeyFrame() , null, pts, 0));
            timings.addSplit("addFrame");
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (IllegalStateException e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        lastTimestampUs = frame.getTimestamp();
    }

    @Override
    public synchronized boolean finish() {
        boolean result = true;
        // Without SPS, PPS or a successful open there is no header to write, so the result is
        // false and the file is only closed.
        if ((sps.size() > 0) && (pps.size() > 0) && started) {
            // The 4 is the NAL length field size, matching the 4-byte length written in
            // addFrame().
            videoTrack.addSampleEntry(H264Utils.createMOVSampleEntry(sps, pps, 4));
            try {
                muxer.writeHeader();
            } catch (IOException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                result = false;
            }
        } else {
            result = false;
        }
        NIOUtils.closeQuietly(channel);

        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        frameCount = 0;
        startTimeUs = 0;
        lastTimestampUs = 0;
        totalDuration = 0;
        started = false;
        return result;
    }

    @Override
    public String getName() {
        return "Jcodec MP4";
    }
}

/*
 * Records camera frames into a chain of fixed-length video files. Frames from onFrame go through
 * FrameSender, which throttles them, draws overlays through native code, saves one thumbnail per
 * file and feeds the encoder. ReceiveWorker pulls encoded frames, keeping the first as initFrame
 * and queueing the rest. A MuxerWorker per file writes them and starts a new file at the first key
 * frame past the duration limit. finishFile keeps or deletes each temp file by its frame counts,
 * then moves it or muxes it with audio and notifies listeners. The volatile flags and frame
 * counters are shared by the caller, the receive, mux and stop threads.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Injector;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.helper.ColorHelper;
import ru.selmemex.android.video.gallery.Video;

/**
 * Orchestrates the full video recording pipeline: starting/stopping the
 * frame encoder and audio recorder, muxing the two into a video file,
 * handling events (favorite / shake), managing storage space, generating
 * thumbnails and overlaying OSD information onto each frame.
 */
public class VideoRecorder extends FrameListener implements SaveEventListener, TextSource {

    /**
     * Copy-on-write lets worker threads iterate listeners while other threads add or remove them.
     */
    private final List<VideoRecorderListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * recording backs isRecording; stopping keeps stop() from queueing a second stopRecording;
     * running keeps ReceiveWorker looping and FrameSender accepting frames.
     */
    private volatile boolean recording = false;
    private volatile boolean stopping = false;
    private volatile boolean running = false;

    /**
     * First encoded frame of the session; each MuxerWorker writes it before anything else in its
     * file.
     */
    private ImageFrame initFrame = null;

    private static final String TAG = "VideoRecorder";
    /**
     * Formats the file start time into the shared base name of the temp video, audio and thumbnail
     * files and the new-file broadcast extra.
     */
    public final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());

    private FpsCounter sendMeter;
    private FpsCounter returnMeter;
    private FpsCounter muxMeter;

    /**
     * ReceiveWorker uses offer, so once 100 frames are waiting further encoded frames are dropped
     * rather than blocking the receive thread.
     */
    private final BlockingQueue<ImageFrame> frameQueue = new ArrayBlockingQueue<>(100);
    /**
     * Single-threaded, so audio mux jobs run one at a time in the order files finish.
     */
    private final Executor muxExecutor = Executors.newSingleThreadExecutor();
    private final Executor stopExecutor = Executors.newSingleThreadExecutor();
    /**
     * Frames written right after initFrame at the start of the next file; a split puts the
     * triggering key frame here.
     */
    private final java.util.List<ImageFrame> pendingFrames = new ArrayList<>();

    /**
     * sentFrameCount counts frames the encoder accepted; the other two count frames and key frames
     * written to the current file, which finishFile uses to keep or discard it.
     */
    private int sentFrameCount = 0;
    private int muxedFrameCount = 0;
    private int syncFrameCount = 0;
    VideoEncoder encoder;

    private final Context context;
    private int width;
    private int height;
    private int frameRate;

    private MuxerWorker muxerWorker;

    private String thumbnailPath;
    private FrameSender frameSender;
    /**
     * Chooses the temp directory; it only ever changes from true to false, when storage validation
     * fails.
     */
    private boolean internalStorage = true;
    private float videoQuality;
    private int videoDurationSeconds;
    private OverlayRenderer drawer;
    private AudioMuxer muxer;

    private Date recordStartDate;
    private long recordStartMillis;

    private AudioRecorder audioRecorder;
    /**
     * Set by onEvent to the current file's elapsed seconds plus 20; replaces the normal duration
     * while a favorite or shake save is pending.
     */
    private long durationLimitSeconds;
    private StorageHelper storage;
    private VideoCleanupManager cleanupManager;
    private RecordingValidator validator;
    private boolean favoriteRequested;
    private boolean shakeRequested;
    private final VideoDaoImpl videoRepository;
    private final SettingsPreferences settings;
    private final EventBus eventBus;

    public VideoRecorder(StorageHelper storage, Context context, int width, int height, float videoQuality, int duration, int frameRate) {
        // Duration is not checked here; it only sets when MuxerWorker splits files.
        if (width <= 0 || height <= 0 || videoQuality <= 0 || frameRate <= 0) {
            throw new IllegalArgumentException("width <= 0 || height <= 0 || videoQuality <= 0 || frameRate <= 0");
        }

        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.videoQuality = videoQuality;
        this.videoDurationSeconds = duration;
        this.context = context;
        this.storage = storage;
        Injector injector = RoboGuice.getInjector(this.context);
        videoRepository = injector.getInstance(VideoDaoImpl.class);
        settings = new SettingsPreferences(this.context);

        sendMeter = new FpsCounter();
        returnMeter = new FpsCounter();
        muxMeter = new FpsCounter();
        drawer = new OverlayRenderer(context);
        cleanupManager = new VideoCleanupManager(context, storage);
        validator = new RecordingValidator(context, storage, cleanupManager);
        eventBus = EventBus.getDefault();
        Logger.getInstance().debug(TAG, toString() + " created");
    }

    public void addListener(VideoRecorderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VideoRecorderListener listener) {
        listeners.remove(listener);
    }

    public void setSize(int width, int height) {
        Logger.getInstance().info(TAG, "VideoRecorder: set size to " + width + "x" + height);
        this.width = width;
        this.height = height;
        // The renderer is updated only on a real change; the encoder and muxers pick up the new
        // size when they are next created.
        if (drawer.getScreenWidth() != width || drawer.getScreenHeight() != height) {
            drawer.setScreenSize(width, height);
        }
    }

    public void setVideoQuality(float quality) {
        this.videoQuality = quality;
    }

    public void setVideoDuration(int duration) {
        this.videoDurationSeconds = duration;
    }

    /**
     * Does nothing while already recording; a RecordException from startEncoder escapes before
     * EventBus registration, so onEvent then gets no save events.
     */
    public synchronized void start() throws RecordException {
        if (!isRecording()) {
            startEncoder();
            if(!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
            eventBus.post(new LifecycleEventListener.LifecycleEvent(LifecycleEventListener.LifecycleEvent.Phase.STARTED));
        }
    }

    public void waitForEncoder() {
        // Polls every 50 ms, returns at once when no encoder exists, and keeps looping after an
        // interrupt.
        while (encoder != null && !encoder.isAvailable()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void startEncoder() throws RecordException {
        // Clearing leftovers from an earlier session keeps old frames out of the new file.
        pendingFrames.clear();
        frameQueue.clear();
        initFrame = null;

        // Must run before the encoder and muxer are set up, because getVideoPath and getAudioPath
        // depend on the recordStartDate it sets.
        prepareNewFile();

        Injector injector = RoboGuice.getInjector(context);
        encoder = injector.getInstance(VideoEncoder.class);
        encoder.setFrameRate(frameRate);
        encoder.setSize(width, height);
        encoder.setVideoQuality(videoQuality);
        Logger.getInstance().debug(TAG, "VideoRecorder: output file is " + getVideoPath());

        muxer = injector.getInstance(AudioMuxer.class);

        if (!encoder.initialize(context)) {
            throw new RecordException(String.format(context.getString(R.string.videoRecordError), 0));
        }

        // Both flags are set before the worker threads start so ReceiveWorker's loop does not exit
        // on its first check.
        recording = true;
        running = true;

        frameSender = new FrameSender(encoder);
        Thread receiveThread = new Thread(new ReceiveWorker(encoder));
        receiveThread.setName("ReceiveFrames");
        receiveThread.start();

        muxerWorker = startMuxer();
        audioRecorder = startAudioRecorder();
        Intent intent = new Intent("ru.selmemex.android.video_record_start");
        context.sendBroadcast(intent);
        Logger.getInstance().info(TAG, "VideoRecorder start with encoder " + encoder);
    }

    private void prepareNewFile() throws RecordException {
        // A storage or space failure switches to the other temp directory rather than aborting;
        // directory and cleanup failures below end the start.
        if (internalStorage) {
            try {
                validator.validateStorage();
            } catch (RecordingValidator.StorageUnavailableException | RecordingValidator.InsufficientSpaceException e) {
                internalStorage = false;
            }
        }

        try {
            validator.validateDirectory();
        } catch (RecordingValidator.DirectoryUnavailableException e) {
            throw new RecordException(e);
        }

        try {
            cleanupManager.ensureSpace();
        } catch (VideoCleanupManager.NoSpaceException | VideoCleanupManager.FileLimitException | VideoCleanupManager.CleanupException e) {
            throw new RecordException(e);
        }

        cleanupManager.notifyUndeletable();

        // Cleared so FrameSender saves a fresh thumbnail for this file.
        thumbnailPath = null;

        // recordStartDate names the files; recordStartMillis times the split and
        // getElapsedSeconds, so both restart with each file.
        recordStartDate = new Date();
        recordStartMillis = System.currentTimeMillis();
        Intent intent = new Intent("ru.selmemex.android.video_record_file_new");
        intent.putExtra("fileName", fileNameFormat.format(recordStartDate));
        context.sendBroadcast(intent);

        // Resetting sentFrameCount makes each file take its own thumbnail at its tenth accepted
        // frame; the muxed and key frame counts are checked per file.
        sentFrameCount = 0;
        muxedFrameCount = 0;
        syncFrameCount = 0;
    }

    /**
     * The muxer writes to the temp video path. finishFile() later reads that path to delete a
     * rejected file.
     */
    private MuxerWorker startMuxer() throws RecordException {
        Injector injector = RoboGuice.getInjector(context);
        VideoMuxer videoMuxer = injector.getInstance(VideoMuxer.class);
        videoMuxer.setFrameRate(frameRate);
        videoMuxer.setSize(width, height);
        videoMuxer.setOutputFilePath(getVideoPath());

        // A muxer that cannot open aborts the start or the split with a RecordException.
        if (!videoMuxer.open()) {
            throw new RecordException("Error initializing video muxer");
        }

        MuxerWorker muxerWorker = new MuxerWorker(videoMuxer);
        Thread t = new Thread(muxerWorker);
        t.setName("MuxFrames");
        t.start();
        return muxerWorker;
    }

    private AudioRecorder startAudioRecorder() throws RecordException {
        // Any failure in init or prepare, including the RecordException thrown just below, is
        // caught and logged, and null is returned, so recording goes on with video only.
        if (settings.isAudioRecordEnabled()) {
            Injector injector = RoboGuice.getInjector(context);
            AudioRecorder audioRecorder = injector.getInstance(AudioRecorder.class);

            try {
                audioRecorder.init();
                if (!audioRecorder.prepare(getAudioPath())) {
                    throw new RecordException("Error prepare audio recorder");
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                return null;
            }

            audioRecorder.start();
            return audioRecorder;
        }

        return null;
    }

    public synchronized void stop() {
        // The stopping flag makes repeated calls no-ops until stopRecording clears it.
        if (isRecording() && !stopping) {
            stopping = true;
            eventBus.post(new LifecycleEventListener.LifecycleEvent(LifecycleEventListener.LifecycleEvent.Phase.FINISHED));

            if(eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }

            // Finishing the file runs on stopExecutor, so the caller is not blocked by muxer and
            // file work.
            stopExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    stopRecording(false);
                }
            });
        }
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public void onFrame(byte[] data, int width, int height) {
        // Frames arriving before the first start are dropped; after a stop the old sender remains
        // and releases its encoder on the next frame.
        if (frameSender != null) {
            frameSender.sendFrame(data);
        }
    }

    @Override
    public String getText() {
        // Returns null unless recording, otherwise the send, return and mux rates with their
        // labels.
        if (sendMeter != null && returnMeter != null && recording) {
            Resources res = context.getResources();
            return String.format("%s %s / %s %s / %s %s",
                    res.getString(R.string.debug_send_record), sendMeter.getFpsText(),
                    res.getString(R.string.debug_return_record), returnMeter.getFpsText(),
                    res.getString(R.string.debug_mux_record), muxMeter.getFpsText());
        }
        return null;
    }

    private void stopRecording(boolean fromError) {
        // fromError is true only on the muxer thread after a failed split, where the file is not
        // finished and the audio recorder is not released.
        if (!fromError) {
            finishFile();

            if (audioRecorder != null) {
                audioRecorder.release();
            }
        }

        pendingFrames.clear();
        frameQueue.clear();
        // Clearing running ends the ReceiveWorker loop and makes FrameSender release the encoder
        // on its next frame.
        running = false;
        recording = false;
        stopping = false;
        initFrame = null;

        encoder.reset();
        Intent intent = new Intent("ru.selmemex.android.video_record_stop");
        context.sendBroadcast(intent);
        Logger.getInstance().debug(TAG, "VideoRecorder stopped with encoder " + encoder);
    }

    private void finishFile() {
        boolean hasAudio = false;
        if (audioRecorder != null) {
            // stop() reports whether there is audio to mux; without a recorder the file is handled
            // as video only.
            hasAudio = audioRecorder.stop();
        }
        // Finishes the muxer before its output is moved, muxed or deleted.
        muxerWorker.stop();
        // For this encoder initFrame is cleared, so ReceiveWorker takes the next encoded frame as
        // the new init frame instead of queueing it.
        if (frameSender.getEncoder() instanceof JpegVideoEncoder) {
            initFrame = null;
        }

        // A file is kept only with more than 10 frames and at least 2 key frames: 11 frames with 2
        // key frames is kept, 10 frames is deleted.
        if (muxedFrameCount > 10 && syncFrameCount >= 2) {
            final File videoFile = new File(getVideoPath());
            final String destinationPath = new File(storage.getVideosDir() + "/" + videoFile.getName()).getAbsolutePath();
            final File destinationFile = new File(destinationPath);
            // Whole seconds since this file started, truncated: 59.9 s gives 59.
            final int dur = (int) ((System.currentTimeMillis() - recordStartMillis) / 1000);
            final RecordingResult info = new RecordingResult(videoFile.getAbsolutePath(),
                    thumbnailPath,
                    recordStartDate,
                    dur,
                    favoriteRequested,
                    shakeRequested,
                    0);
            // Flags are reset only for a kept file; after a discarded file they carry over to the
            // next one.
            shakeRequested = false;
            favoriteRequested = false;
            if (hasAudio) {
                // When cleanupManager.canRecord() is false no mux task is queued and no listener
                // is notified for this file.
                if (cleanupManager.canRecord()) {
                    MuxTask muxTask = new MuxTask(getVideoPath(), getAudioPath(), destinationPath, info);
                    muxExecutor.execute(muxTask);
                    Logger.getInstance().debug(TAG, "mux");
                } else {
                    Logger.getInstance().debug(TAG, "skip");
                }
            } else {
                // Without audio the file is moved on a new thread, and listeners are notified from
                // that thread only if the move succeeds.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileUtils.moveFile(videoFile, destinationFile);
                            info.setFileSize(destinationFile.length());
                            for (VideoRecorderListener listener : listeners) {
                                listener.onVideoSaved(info);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        } else {
            // The muxer's output path is the temp video path that startMuxer set.
            File videoFile = new File(muxerWorker.muxer.getOutputFilePath());
            if (!videoFile.delete()) {
                Crashlytics.log(String.format("Video %s deletion failed!", videoFile.getAbsolutePath()));
            }
            if (hasAudio) {
                File audioFile = new File(getAudioPath());
                if (!audioFile.delete()) {
                    Crashlytics.log(String.format("Audio %s deletion failed!", audioFile.getAbsolutePath()));
                }
            }
        }

        Intent intent = new Intent("ru.selmemex.android.video_record_file_stop");
        context.sendBroadcast(intent);
    }

    /**
     * Runs on the old MuxerWorker's thread; the encoder, FrameSender and ReceiveWorker keep
     * running across the split, and only the file, counters, muxer thread and audio output are
     * renewed.
     */
    private void restartRecording() throws RecordException {
        finishFile();
        prepareNewFile();
        muxerWorker = startMuxer();

        if (audioRecorder != null) {
            // The audio recorder is reused and prepared with the new file's audio path.
            if (!audioRecorder.prepare(getAudioPath())) {
                throw new RecordException("Error prepare audio recorder");
            }
            audioRecorder.start();
        }
    }

    private void notifyFileSaved(final RecordingResult info) {
        // Called from the mux task on muxExecutor's thread.
        for (VideoRecorderListener listener : listeners) {
            listener.onVideoSaved(info);
        }
    }

    public long getElapsedSeconds() {
        // Measured from the current file's start, not the session's, because recordStartMillis is
        // reset at each split.
        if (isRecording()) {
            return (System.currentTimeMillis() - recordStartMillis) / 1000;
        } else return 0;
    }

    public static class RecordException extends Exception {
        public RecordException(String message) {
            super(message);
        }

        public RecordException(Exception inner) {
            super(inner);
        }
    }

    /**
     * Runs on the thread that calls onFrame and is the only place the encoder is released.
     */
    class FrameSender {
        /**
         * Sized by the first frame copied and reused for every later one.
         */
        byte[] frameBuffer = null;
        final boolean drawText;
        final boolean drawSigns;
        boolean notFinished = true;
        private final VideoEncoder encoder;
        private ArrayList<Integer> overlayIds = new ArrayList<>();
        private long lastSendTime;

        public FrameSender(VideoEncoder encoder) {
            this.encoder = encoder;
            drawText = settings.isVideoRendererText();
            drawSigns = settings.isVideoRendererSigns();
        }

        private int computeFrameInterval() {
            // Starts from 1000 / frameRate ms and shortens it by (target − measured fps) ×
            // (frameRate / 10, integer division). At 15 fps the base is 66 ms; measured 12 fps
            // gives 66 − 3 × 1 = 63. At 25 fps, 40 ms and measured 20 give 40 − 5 × 2 = 30. The
            // result is clamped at 0.
            double fps = sendMeter.getFps();

            int frameInterval = 1000 / frameRate;
            if (fps < frameRate) {
                frameInterval = (int) (frameInterval - (frameRate - fps) * (frameRate / 10));
            }
            frameInterval = Math.max(frameInterval, 0);
            return frameInterval;
        }

        private boolean shouldSendFrame() {
            // At 30 fps every frame is passed on; other rates send a frame only when more than the
            // interval has passed since the last send.
            if (frameRate == 30) {
                return true;
            } else {
                long currentTime = System.currentTimeMillis();
                if (currentTime > lastSendTime + computeFrameInterval()) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        public void sendFrame(byte[] data) {
            if (running) {
                if (shouldSendFrame()) {
                    lastSendTime = System.currentTimeMillis();
                    if (frameBuffer == null) {
                        frameBuffer = new byte[data.length];
                    }
                    // Overlays are drawn into this copy, so the caller's camera buffer is left
                    // untouched.
                    System.arraycopy(data, 0, frameBuffer, 0, data.length);
                    overlayIds.clear();

                    drawer.fillLabel(overlayIds);

                    if (drawText) {
                        drawer.fillTimeOverlay(overlayIds, lastSendTime);
                        drawer.fillSpeedOverlay(overlayIds);
                    }

                    if (drawSigns) {
                        drawer.fillSigns(overlayIds);
                    }

                    int[] idArray = new int[overlayIds.size()];
                    for (int i = 0; i < overlayIds.size(); i++) {
                        idArray[i] = overlayIds.get(i);
                    }
                    ColorHelper.nativeDrawToImg(OverlayRenderer.drawImgHandle, frameBuffer, idArray, width, height);

                    // The thumbnail comes from a frame with overlays already drawn, taken when ten
                    // frames of this file have been accepted by the encoder.
                    if (sentFrameCount == 10 && thumbnailPath == null) {
                        thumbnailPath = saveThumbnail(frameBuffer);
                    }

                    // Only frames the encoder accepts are counted and timed.
                    if (encoder.process(frameBuffer)) {
                        sendMeter.tick();
                        sentFrameCount++;
                    }
                }
            } else {
                stop();
            }
        }

        public void stop() {
            // notFinished makes release happen once even though every frame arriving after running
            // clears calls this.
            if (notFinished) {
                encoder.release();
                notFinished = false;
                Logger.getInstance().debug(TAG, "SendFramesWorker.run finished");
            }
        }

        private String saveThumbnail(byte[] data) {
            String filename = storage.getThumbsDir() + "/" + fileNameFormat.format(recordStartDate) + ".jpg";
            // Treats the buffer as NV21: height × 1.5 rows of one byte per pixel.
            Mat mYuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
            mYuv.put(0, 0, data);
            Mat m = new Mat();
            Imgproc.cvtColor(mYuv, m, Imgproc.COLOR_YUV2BGR_NV21);
            int destWidth = 320;
            // The thumbnail is 320 px wide with the aspect ratio kept: 1280x720 gives a scale of
            // 0.25 and a height of 180.
            float scale = (float) destWidth / width;
            int destHeight = (int) (height * scale);
            Mat scaled = new Mat(new Size(destWidth, destHeight), m.type());
            Imgproc.resize(m, scaled, scaled.size());
            // The file shares the video's base name, and the .jpg extension sets the image format.
            Imgcodecs.imwrite(filename, scaled);
            return filename;
        }

        private VideoEncoder getEncoder() {
            return encoder;
        }
    }

    /**
     * One worker per file; it writes to the muxer given at construction until stopped or until it
     * starts the next file.
     */
    class MuxerWorker implements Runnable {

        private final VideoMuxer muxer;
        private boolean isMuxerRunning = true;
        private boolean initSended = false;
        private boolean keyFrameInit = false;
        private boolean labelSent = false;
        /**
         * Tags for the steps taken in one loop pass; cleared every pass.
         */
        private ArrayList<String> dbg = new ArrayList<>();

        public MuxerWorker(VideoMuxer muxer) {
            super();
            this.muxer = muxer;
        }

        @Override
        public void run() {
            Logger.getInstance().debug(TAG, "MuxerWorker.run started");
            while (isMuxerRunning) {
                try {
                    // Read on every pass, so setVideoDuration affects the file being recorded.
                    final long videoDuration = videoDurationSeconds * 1000;
                    final long timeRecMS = System.currentTimeMillis() - recordStartMillis;

                    // Runs once per worker after 110% of the duration, for example after 66 s of a
                    // 60 s file.
                    if (timeRecMS > videoDurationSeconds * 1.1 * 1000 && !labelSent) {
                        Bundle b = new Bundle();
                        b.putString("label", dbg.toString());
                        labelSent = true;
                    }
                    dbg.clear();

                    long durationLimitMSec = videoDuration;
                    if (favoriteRequested || shakeRequested) {
                        durationLimitMSec = durationLimitSeconds * 1000;
                    }

                    if (!initSended) {
                        dbg.add("!init");
                        // Until ReceiveWorker delivers the first frame, the loop keeps re-checking
                        // without waiting; the init frame is copied because its data is reused for
                        // the next file.
                        if (initFrame != null) {
                            dbg.add("initFrame != null");
                            muxer.addFrame(initFrame.copy());
                            initSended = true;
                            muxedFrameCount++;
                        }
                    } else {
                        dbg.add("else");
                        if (!keyFrameInit) {
                            dbg.add("!keyFrameInit");
                            // Flushed once per file right after the init frame, so a key frame
                            // held over from a split starts this file.
                            for (ImageFrame frame : pendingFrames) {
                                muxer.addFrame(frame);
                                muxedFrameCount++;
                                if (frame.isKeyFrame()) {
                                    dbg.add("lastFrame.isSyncFrame()");
                                    syncFrameCount++;
                                }
                            }

                            keyFrameInit = true;
                        }

                        // The 10 ms timeout lets the loop notice isMuxerRunning going false when
                        // no frames arrive.
                        ImageFrame frameInfo = frameQueue.poll(10, TimeUnit.MILLISECONDS);
                        if (frameInfo != null && isMuxerRunning) {
                            dbg.add("frame != null && isMuxerRunning");
                            // Splits only at a key frame, so the new file starts decodable: with a
                            // 60 s limit, a non-key frame at 60.4 s still goes into this file and
                            // the next key frame triggers the split.
                            if (System.currentTimeMillis() - recordStartMillis > durationLimitMSec && frameInfo.isKeyFrame()) {
                                dbg.add("timeRecMS > videoDuration && frame.isSyncFrame()");
                                // Keeps the init frame's data with the triggering frame's
                                // timestamp, for the next file.
                                initFrame = new ImageFrame(initFrame.getData(), frameInfo.getTimestamp(), initFrame.isKeyFrame());
                                pendingFrames.clear();
                                pendingFrames.add(frameInfo);

                                // a new worker takes over after the restart, so this one ends either way
                                try {
                                    restartRecording();
                                    break;
                                } catch (RecordException e) {
                                    dbg.add("VideoRecordError");
                                    // A failed split ends the session without finishing files,
                                    // then reports the error to every listener.
                                    stopRecording(true);
                                    for (VideoRecorderListener listener : listeners) {
                                        listener.onRecordError(e);
                                    }
                                    e.printStackTrace();
                                    break;
                                }
                            } else {
                                // A frame is not written while stop() finishes the file.
                                synchronized (this) {
                                    // Rechecked under the lock because stop() may have finished
                                    // the file while this thread waited.
                                    if (!isMuxerRunning) {
                                        break;
                                    }
                                    muxer.addFrame(frameInfo);
                                }
                                muxMeter.tick();
                                muxedFrameCount++;
                                if (frameInfo.isKeyFrame()) {
                                    dbg.add("frame.isSyncFrame()");
                                    keyFrameInit = true;
                                    syncFrameCount++;
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    dbg.add("InterruptedException e");
                    break;
                }
            }
            Logger.getInstance().debug(TAG, "MuxerWorker.run finished");
        }

        /**
         * Finishes the file once the frame being written, if any, is complete; the worker writes
         * no frame after that.
         */
        public void stop() {
            // The flag is cleared first so the loop takes no new frame; the lock waits for a frame
            // being written.
            isMuxerRunning = false;
            synchronized (this) {
                muxer.finish();
            }
        }
    }

    /**
     * Runs on muxExecutor at minimum priority and combines a kept video file with its audio file
     * into the videos directory. On success both temp inputs are deleted; if muxing fails, the
     * video alone is copied to the output and the audio file stays. An IOException during that
     * copy is rethrown, so listeners are then not notified. Otherwise the output size is recorded,
     * and listeners are notified.
     */
    class MuxTask implements Runnable {

        private final String videoPath;
        private final String audioPath;
        private final String outputPath;
        private final RecordingResult info;

        private MuxTask(String videoPath, String audioPath, String outputPath, RecordingResult info) {
            this.videoPath = videoPath;
            this.audioPath = audioPath;
            this.outputPath = outputPath;
            this.info = info;
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            File videoFile = new File(videoPath);
            File outputFile = new File(outputPath);
            Logger.getInstance().info(TAG, "Start muxing to " + outputPath);
            final long start = System.currentTimeMillis();
            boolean success = muxer.mux(videoPath, audioPath, outputPath);
            if (success) {
                File audioFile = new File(audioPath);
                if (!audioFile.delete()) {
                    Crashlytics.log(String.format("Audio %s deletion failed!", audioFile.getAbsolutePath()));
                }
                if (!videoFile.delete()) {
                    Crashlytics.log(String.format("Video %s deletion failed!", videoFile.getAbsolutePath()));
                }
            } else {
                if (videoFile.exists()) {
                    try {
                        FileUtils.copyFile(videoFile, outputFile);
                        if (!videoFile.delete()) {
                            Crashlytics.log(String.format("Video %s deletion failed!", videoFile.getAbsolutePath()));
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            info.setFileSize(outputFile.length());
            notifyFileSaved(info);
            final long end = System.currentTimeMillis();
            Logger.getInstance().info(TAG, "Muxed audio in " + (end - start));
        }
    }

    class ReceiveWorker implements Runnable {

        /**
         * Runs until running is cleared; the first frame becomes initFrame and later frames are
         * queued for the muxer.
         */
        private final VideoEncoder encoder;

        public ReceiveWorker(VideoEncoder encoder) {
            this.encoder = encoder;
        }

        @Override
        public void run() {
            Logger.getInstance().debug(TAG, "ReceiveFramesWorker.run started");
            while (running) {
                if (Thread.interrupted()) {
                    return;
                }
                try {
                    ImageFrame frame = encoder.nextFrame();
                    if (frame != null) {
                        if (initFrame == null) {
                            initFrame = frame;
                        } else {
                            frameQueue.offer(frame);
                            returnMeter.tick();
                        }
                    }
                } catch (VideoEncoder.EncoderException e) {
                    Logger.getInstance().info(TAG, "getEncodedFrame() raised an error, stopping record");
                    e.printStackTrace();
                    // This is VideoRecorder.stop(), which finishes the file on stopExecutor; the
                    // loop keeps polling until that clears running.
                    stop();
                    for (VideoRecorderListener listener : listeners) {
                        listener.onRecordError(e);
                    }
                }
            }
        }
    }

    String getVideoPath() {
        // Temp directory chosen by internalStorage plus the file's start time and ".mp4".
        return storage.getTempDir(internalStorage) + "/" + fileNameFormat.format(recordStartDate) + ".mp4";
    }

    private String getAudioPath() {
        // Same base name as the video with an "-audio.mp4" suffix, so each audio file pairs with
        // its video.
        return storage.getTempDir(internalStorage) + "/" + fileNameFormat.format(recordStartDate) + "-audio.mp4";
    }

    @Override
    public void onEvent(SaveEventListener.SaveEvent event) {
        // Save events are ignored unless recording.
        if (!isRecording()) {
            return;
        }

        // Any save event, repeated or not, moves the split point to 20 s past now: at 45 s into
        // the file the limit becomes 65 s.
        durationLimitSeconds = getElapsedSeconds() + 20;

        switch (event.getMethod()) {
            case SAVE_AS_FAVORITE:
                // A repeated favorite only extends the file and shows a message.
                if (favoriteRequested) {
                    eventBus.post(new TextEventListener.TextEvent(context.getString(R.string.currentVideoLengthExtended)));
                } else {
                    favoriteRequested = true;
                    try {
                        long elapsedSeconds = getElapsedSeconds();
                        // Within the first 20 s of a file, the latest saved video is marked too if
                        // it finished less than 10 s before or after this file started.
                        if (elapsedSeconds >= 20) {
                            eventBus.post(new TextEventListener.TextEvent(context.getString(R.string.currentVideoMarkedAsFavorite)));
                        } else {
                            final Video video = videoRepository.findLatest();

                            if (video != null && !video.getIsFavorite()) {
                                long fileStart = recordStartDate.getTime();
                                long previousFinish = video.getFinishedAt().getTime();
                                long delta = Math.abs(fileStart - previousFinish);
                                // For example, a previous file that finished 3 s before this one
                                // started is 3000 ms away and is marked.
                                if (delta < 10 * 1000) {
                                    video.setFavorite(true);
                                    videoRepository.update(video);
                                    eventBus.post(new TextEventListener.TextEvent(context.getString(R.string.currentAndPreviousVideosMarkedAsFavorite)));
                                } else {
                                    eventBus.post(new TextEventListener.TextEvent(context.getString(R.string.currentVideoMarkedAsFavorite)));
                                }
                            } else {
                                eventBus.post(new TextEventListener.TextEvent(context.getString(R.string.currentVideoMarkedAsFavorite)));
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                break;
            case SAVE_BY_SHAKE:
                // Shake follows the favorite rules without messages and returns early in each case
                // that leaves nothing more to mark.
                if (shakeRequested) {
                    return;
                }
                shakeRequested = true;
                try {
                    long elapsedSeconds = getElapsedSeconds();
                    if (elapsedSeconds >= 20) {
                        return;
                    }
                    final Video video = videoRepository.findLatest();

                    if (video != null && !video.getIsShaked()) {
                        long fileStart = recordStartDate.getTime();
                        long previousFinish = video.getFinishedAt().getTime();
                        long delta = Math.abs(fileStart - previousFinish);
                        if (delta < 10 * 1000) {
                            video.setShaked(true);
                            videoRepository.update(video);
                        }
                    } else {
                        return;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;
        }
    }
}

/*
 * Tests preview, recording and the encoders behind them, using the host camera's frames as the
 * preview source and reading back the files the program writes. Screen tests open CameraScreen,
 * record, then decode the AVI with CameraScreen.aviFrames and read its header bytes, the thumbnail
 * and the GPX file. The preview tests move the camera view between the activity's container and an
 * overlay window through a WindowManager. The last two tests drive JpegVideoEncoder and
 * JcodecMp4Muxer directly, without a screen.
 */
package ru.selmemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.opencv.android.OpenCVLoader;

import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.camera.AndroidCameraView;
import ru.selmemex.android.video.gallery.Video;
import standin.StandInServer;
import standin.host.HostCamera;
import ru.selmemex.android.model.api.MetaSign;
import unnamed.ApplicationEventManager;
import unnamed.CameraManager;
import unnamed.ImageFrame;
import unnamed.JcodecMp4Muxer;
import unnamed.JpegVideoEncoder;
import unnamed.SignImageLoader;

/**
 * Preview and recording from the camera screen: the preview feeds the recorder and the exposure
 * controller and keeps its place when the camera restarts, the record button makes a playable
 * video with a thumbnail and a row, files are split at the set duration, overlays are burnt in and
 * each video gets its GPX track; and the encoder and MP4 muxer behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRecordingTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.stopProgram();
    }

    @Test
    public void previewShowsTheCameraAndFeedsTheExposureController() {
        CameraScreen screen = CameraScreen.open();
        ViewGroup container = screen.activity.findViewById(R.id.backgroundContainer);
        // The preview is the container's first child, so views drawn after it lie over the camera
        // picture.
        assertTrue(container.getChildAt(0) instanceof AndroidCameraView);
        assertEquals(640, screen.camera.getWidth());
        assertEquals(480, screen.camera.getHeight());

        // The pattern the camera shows is brighter than the day band: the exposure goes down.
        CameraManager manager = RoboGuice.getInjector(screen.activity).getInstance(CameraManager.class);
        TestSupport.await("a lower exposure", 10000, () -> manager.getCamera().getParameters().getExposureCompensation() < 0);
        // At least 25 frames must have reached the program by the time the exposure has moved.
        assertTrue(HostCamera.getDeliveredFrames() >= 25);
    }

    @Test
    public void aRestartShowsTheNewPreviewWhereTheOldOneWas() {
        CameraScreen screen = CameraScreen.open();
        ViewGroup container = screen.activity.findViewById(R.id.backgroundContainer);
        View first = container.getChildAt(0);
        // The restart replaces the view: index 0 now holds a new AndroidCameraView, not the old
        // instance.
        screen.camera.restart();
        assertTrue(container.getChildAt(0) instanceof AndroidCameraView && container.getChildAt(0) != first);
        // Fresh frames after the restart show that the new preview is being fed.
        awaitPreviewFrames();

        // In the overlay window, as in background mode.
        screen.camera.detachPreview(container);
        // Binding to the WindowManager adds the view as a window of its own, which the shadow
        // window manager lists.
        screen.camera.bindPreviewPresenter(windowManager());
        TestSupport.await("the overlay", 5000, () -> cameraWindows().size() == 1);
        View shown = cameraWindows().get(0);
        screen.camera.restart();
        // A restart followed by a new bind must replace the window, not add a second one: exactly
        // one camera window remains, and it is a different view.
        screen.camera.bindPreviewPresenter(windowManager());
        TestSupport.await("the new view in the overlay", 5000,
                () -> cameraWindows().size() == 1 && cameraWindows().get(0) != shown);
        awaitPreviewFrames();
    }

    @Test
    public void aPreviewWindowRefusedForWantOfTheOverlayRightIsAddedByTheNextBind() {
        CameraScreen screen = CameraScreen.open();
        screen.camera.detachPreview(screen.activity.findViewById(R.id.backgroundContainer));
        WindowManager windowManager = windowManager();
        // A dynamic proxy implements WindowManager: addView throws the exception a missing overlay
        // right gives, and every other call is passed on to the real manager.
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView")) {
                        throw new WindowManager.BadTokenException("permission denied for window type");
                    }
                    return method.invoke(windowManager, args);
                });
        screen.camera.bindPreviewPresenter(refusing);
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal leads to the system settings screen for the overlay right, and no camera
        // window is added.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(cameraWindows().isEmpty());

        // The user allowed the overlay.
        screen.camera.bindPreviewPresenter(windowManager);
        TestSupport.await("the overlay", 5000, () -> cameraWindows().size() == 1);
        awaitPreviewFrames();
    }

    private static WindowManager windowManager() {
        return (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    }

    private static List<View> cameraWindows() {
        // The shadow window manager lists every view added as a window; only camera views are
        // kept.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager())).getViews().stream()
                .filter(view -> view instanceof AndroidCameraView).collect(Collectors.toList());
    }

    private static void awaitPreviewFrames() {
        int delivered = HostCamera.getDeliveredFrames();
        // Waits for more than five new frames counted since the call.
        TestSupport.await("preview frames", 10000, () -> HostCamera.getDeliveredFrames() > delivered + 5);
    }

    @Test
    public void recordButtonMakesAPlayableVideoWithThumbnailAndRow() throws Exception {
        CameraScreen screen = CameraScreen.open();
        View indicator = screen.activity.findViewById(R.id.recording_indicator);
        ImageView image = indicator.findViewById(R.id.recordingImage);
        TextView time = indicator.findViewById(R.id.recordingTime);
        // Counted before recording, so the wait below checks that the encoder thread started for
        // this recording has ended.
        long workers = jpegWorkers();

        screen.startRecording();
        assertEquals(R.drawable.rec_on, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The indicator shows recording time as mm:ss; 00:02 means two seconds have been recorded.
        TestSupport.await("the time", 10000, () -> "00:02".equals(time.getText().toString()));

        List<Video> videos = screen.stopRecording(1);
        assertEquals(1, videos.size());
        assertEquals(R.drawable.rec_off, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("00:00", time.getText().toString());
        TestSupport.await("the encoder's worker to end", 5000, () -> jpegWorkers() <= workers);

        Video video = videos.get(0);
        File file = screen.file(video);
        // The row's size must equal the file's length on disk.
        assertEquals(file.length(), video.getSize());
        assertTrue(video.getDuration() >= 2);
        assertFalse(video.getIsFavorite());
        assertFalse(video.getIsShaked());
        // The decoded frames must number more than ten, each at the preview's 640×480.
        List<BufferedImage> frames = CameraScreen.aviFrames(file);
        assertTrue("frames: " + frames.size(), frames.size() > 10);
        assertEquals(640, frames.get(0).getWidth());
        assertEquals(480, frames.get(0).getHeight());
        // The stream header's rate over scale is the frame rate, 20 per second at 640x480.
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(20.0, (double) avi.getInt(128) / avi.getInt(132), 1e-9);
        BufferedImage thumbnail = ImageIO.read(new File(video.getThumbnailPath(screen.storage)));
        // The thumbnail is 320 wide, half the preview width.
        assertEquals(320, thumbnail.getWidth());
        // Recording leaves nothing in the temp directory.
        assertEquals(0, new File(screen.storage.getTempDir(true)).list().length);
    }

    private static long jpegWorkers() {
        // Counts live threads by name, so a worker that outlived its recording shows up in the
        // count.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("JpegFramesProcessor")).count();
    }

    @Test
    public void filesAreSplitAtTheSetDuration() throws Exception {
        CameraScreen screen = CameraScreen.open("pref_videoDuration", "2");
        screen.startRecording();
        TestSupport.await("two splits", 10000, () -> screen.all().size() == 2);
        // Only the first two rows, both ended by a split, are checked.
        List<Video> videos = screen.stopRecording(2).subList(0, 2);
        for (Video video : videos) {
            // A file ends at the first frame past the limit (a cold start may delay that frame).
            assertTrue(video.getDuration() >= 2 && video.getDuration() <= 3);
            assertTrue(CameraScreen.aviFrames(screen.file(video)).size() > 10);
        }
        // Consecutive files start one duration apart: with a 2 s first file, the gap must be 2000
        // ms within 999, so between 1001 and 2999 ms.
        long gap = videos.get(1).getCreatedAt().getTime() - videos.get(0).getCreatedAt().getTime();
        assertEquals(videos.get(0).getDuration() * 1000, gap, 999);
    }

    @Test
    public void dateSpeedAndSignsAreBurntIntoTheVideo() throws Exception {
        CameraScreen screen = CameraScreen.open();
        // A plain mid-grey frame at level 60 lets the white text, the sign and the blue label
        // stand out.
        HostCamera.setFrames(Collections.singletonList(CameraScreen.grey(60)));
        // A sign the engine shows, whose image was downloaded.
        File image = SignImageLoader.imageFile(screen.activity, "overlay_test");
        // Creates the folder the image file goes into.
        image.getParentFile().mkdirs();
        BufferedImage white = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Filling the whole 64×64 area gives the sign a plain bright picture to find in the frame.
        white.getGraphics().fillRect(0, 0, 64, 64);
        ImageIO.write(white, "png", image);
        // The event manager is told that a sign is shown, under the same name as the image just
        // written.
        RoboGuice.getInjector(screen.activity).getInstance(ApplicationEventManager.class)
                .onSignShown(1, new MetaSign(77, "overlay_test", null, new Date(), 0), 0, "", 100, 0);
        // A position and a speed, so the position and speed lines carry values.
        screen.fix(55.75, 37.61, 12);

        screen.startRecording();
        List<Video> videos = screen.stopRecording(1);
        List<BufferedImage> frames = CameraScreen.aviFrames(screen.file(videos.get(0)));
        BufferedImage frame = frames.get(frames.size() - 1);

        // The centre pixel keeps the grey level 60 within 8, so the overlays leave the middle of
        // the picture untouched.
        assertEquals(60, CameraScreen.luma(frame, 320, 240), 8);
        // Three white text lines at the bottom left: date/time, position and speed.
        int lines = 0;
        boolean inLine = false;
        // Rows 240 to 479 are scanned across the left half. A row with any pixel brighter than 180
        // is text, and each change from a non-text row to a text row starts a new line, so three
        // separate runs count as three lines.
        for (int y = 240; y < 480; y++) {
            boolean text = false;
            for (int x = 0; x < 320 && !text; x++) {
                text = CameraScreen.luma(frame, x, y) > 180;
            }
            lines += text && !inLine ? 1 : 0;
            inLine = text;
        }
        assertEquals(3, lines);
        // The white sign at the bottom right, the (blue) label at the top left of the grey frame.
        assertTrue(brightest(frame, 480, 400) > 180);
        int label = frame.getRGB(70, 70);
        // The pixel's blue byte exceeds its red byte by more than 50, which grey, with equal
        // channels, cannot do.
        assertTrue((label & 0xff) - ((label >> 16) & 0xff) > 50);
    }

    @Test
    public void theJpegEncoderMakesFramesAgainWhenStartedAfterAReset() {
        // The program has loaded OpenCV, which the encoder's frame rate meter uses, by then.
        OpenCVLoader.initDebug();
        JpegVideoEncoder encoder = new JpegVideoEncoder();
        encoder.setSize(640, 480);
        // The second setSize after reset is the start after a reset that this test is about.
        encoder.reset();
        encoder.setSize(640, 480);
        byte[] frame = CameraScreen.grey(100);
        // Each poll feeds one grey frame and asks for output, since the first JPEG may need
        // several frames.
        TestSupport.await("a JPEG", 5000, () -> {
            encoder.process(frame);
            return encoder.nextFrame() != null;
        });
    }

    @Test
    public void theMp4MuxerWritesLengthPrefixedSlicesAndTimesEachFileAlike() throws Exception {
        // A key frame as an H.264 encoder gives it: the parameter sets, then the slice, each behind
        // a start code; later frames hold the slice alone.
        ByteBuffer keyFrame = new H264Encoder().encodeFrame(Picture.create(64, 64, ColorSpace.YUV420),
                ByteBuffer.allocate(1 << 16));
        // duplicate gives the copy its own position and limit, separate from keyFrame's.
        ByteBuffer slice = keyFrame.duplicate();
        H264Utils.wipePS(slice, null, null);
        JcodecMp4Muxer muxer = new JcodecMp4Muxer();
        muxer.setFrameRate(30);
        long[] durations = new long[2];
        // The same muxer writes two files in turn, so any timing state carried over from the first
        // file would show as a different sum in the second.
        for (int file = 0; file < 2; file++) {
            File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), file + ".mp4");
            muxer.setOutputFilePath(out.getPath());
            assertTrue(muxer.open());
            // 25 frames per second against the track's 30.
            for (int i = 0; i < 10; i++) {
                byte[] data = NIOUtils.toArray(i == 0 ? keyFrame : slice);
                // Times are in microseconds, 40 000 apart from 1 s on: 25 frames per second.
                muxer.addFrame(new ImageFrame(data, 1000000 + i * 40000L, true));
            }
            assertTrue(muxer.finish());

            AbstractMP4DemuxerTrack track = new MP4Demuxer(NIOUtils.readableFileChannel(out)).getVideoTrack();
            for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
                ByteBuffer sample = packet.getData();
                // Each sample begins with a 4-byte big-endian length (ByteBuffer's default order)
                // equal to the rest of the sample, not with a start code.
                assertEquals(sample.remaining() - 4, sample.getInt(sample.position()));
                // The low five bits of a NAL unit's first byte are its type, and 5 is an IDR slice
                // in H.264, so no sample starts with a parameter set.
                assertEquals(5, sample.get(sample.position() + 4) & 0x1f);
                durations[file] += packet.getDuration();
            }
        }
        // Ten frames 40 ms apart span 0.4 s, which is 12 units at 30 per second.
        assertEquals(12, durations[0]);
        assertEquals(durations[0], durations[1]);
    }

    private static int brightest(BufferedImage frame, int x0, int y0) {
        int max = 0;
        for (int y = y0; y < y0 + 80; y++) {
            for (int x = x0; x < x0 + 160; x++) {
                max = Math.max(max, CameraScreen.luma(frame, x, y));
            }
        }
        return max;
    }

    @Test
    public void eachVideoGetsAGpxTrackOfItsFixes() throws Exception {
        CameraScreen screen = CameraScreen.open();
        screen.startRecording();
        long[] times = new long[3];
        for (int i = 0; i < 3; i++) {
            // Each returned time is kept, to be compared with the time stamps in the track.
            times[i] = screen.fix(55.75 + i * 0.001, 37.61, 10 + i);
        }
        Video video = screen.stopRecording(1).get(0);
        // The GPX file may appear only after stopRecording returns, so the test waits for it.
        TestSupport.await("the track", 10000, () -> video.gpxExist(screen.storage));

        Document gpx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(video.getGpxFile(screen.storage));
        // The track is named after the video's file name.
        assertEquals(video.getFileName(), gpx.getElementsByTagName("name").item(0).getTextContent());
        NodeList points = gpx.getElementsByTagName("trkpt");
        assertEquals(3, points.getLength());
        for (int i = 0; i < 3; i++) {
            Element point = (Element) points.item(i);
            assertEquals(55.75 + i * 0.001, Double.parseDouble(point.getAttribute("lat")), 1e-9);
            assertEquals(10 + i, Double.parseDouble(point.getAttribute("speed")), 1e-6);
            // Times carry an offset such as +0300 (pattern xx) and no milliseconds, so the
            // millisecond time is divided by 1000 before the comparison.
            String text = point.getElementsByTagName("time").item(0).getTextContent();
            assertEquals(times[i] / 1000, OffsetDateTime.parse(text,
                    DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxx")).toEpochSecond());
        }
    }
}

/*
 * Exercises the gallery activity end to end on top of CameraScreen. setUp opens the camera screen
 * and the StandInServer for every test, and gallery() enters the gallery through the camera
 * screen's button. Test data comes two ways: recordings() makes two real recordings once and
 * replays their files and rows afterwards, while place() stores synthetic rows through VideoSaver
 * with chosen dates and marks. rows, names and text read the laid-out list, and settle advances
 * the main looper so clicks, dialogs and list updates take effect before each check.
 */
package ru.selmemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.video.gallery.Video;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.StandInServer;
import unnamed.ResultCache;
import unnamed.VideoSaver;

/**
 * The video gallery reached from the camera screen's gallery button: the list by day with its
 * marks and filter, favourites, selection and deletion, playing, sharing, the YouTube upload and
 * the track map, on recordings the camera screen made.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {
    /**
     * The three fixes are sent in order during the first recording. The map test expects one
     * segment between each neighbouring pair and a marker at each end.
     */
    private static final double[][] TRACK = {{55.750, 37.610}, {55.751, 37.612}, {55.752, 37.615}};
    /** The two recordings the first test that needed them made (files and rows), for later tests. */
    private static List<Object[]> kept;

    private StandInServer server;
    private CameraScreen screen;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // A camera screen is opened for every test because the gallery is reached from it and
        // recordings are made on it.
        screen = CameraScreen.open();
    }

    @After
    public void tearDown() {
        // Upload statuses cached by one test are cleared before the program and server stop.
        ResultCache.clear();
        TestSupport.stopProgram();
        server.stop();
    }

    @Test
    public void listShowsRecordingsByDayWithThumbnailSizeDurationAndMarks() throws Exception {
        // Before any recording exists, the empty view shows and no row has a thumbnail.
        VideoGalleryActivity empty = gallery();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
        assertEquals(0, rows(empty).size());

        // recordings() returns rows ascending by creation time, so index 1 is the newer recording.
        List<Video> videos = recordings();
        VideoGalleryActivity gallery = gallery();
        assertEquals(View.GONE, gallery.findViewById(R.id.empty).getVisibility());
        List<View> rows = rows(gallery);
        assertEquals(2, rows.size());
        // Newest first, under one header of the day.
        Video first = videos.get(1);
        View row = rows.get(0);
        // The title is the file name and the file's formatted size joined by a comma, a format
        // that names() relies on.
        assertEquals(first.getFileName() + ", " + unnamed.FormatUtils.formatBytes(screen.file(first).length(), true),
                text(row, R.id.videoTitle));
        assertEquals(unnamed.FormatUtils.formatDuration(first.getDuration()), text(row, R.id.videoDuration));
        // The second recording runs for at least 2 s, since recordings() keeps it going that long
        // before stopping.
        assertTrue(first.getDuration() >= 2);
        assertFalse(((CheckBox) row.findViewById(R.id.favorite_checkbox)).isChecked());
        assertEquals(View.GONE, row.findViewById(R.id.videoShakeMark).getVisibility());
        String day = new java.text.SimpleDateFormat("EEEE, d MMMM yyyy").format(first.getCreatedAt());
        // split with limit -1 keeps trailing empty parts, so the number of pieces minus 1 is how
        // often the day appears. Here that must be exactly one header.
        assertEquals(1, TestSupport.texts(gallery).split(day, -1).length - 1);
        // The thumbnail the recorder saved, loaded by the image loader.
        ImageView thumbnail = row.findViewById(R.id.videoThumbnail);
        // The image loader replaces the default drawable asynchronously. The wait ends once the
        // shown bitmap was not created from that resource.
        TestSupport.await("the thumbnail", 10000, () -> shadowOf(bitmap(thumbnail)).getCreatedFromResId() != R.drawable.default_thumbnail);
        java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(new File(first.getThumbnailPath(screen.storage)));
        // The aspect ratios must match, compared by cross-multiplying. For example, a 320x240 file
        // shown at 160x120 gives 320*120 = 240*160 = 38400.
        assertEquals(saved.getWidth() * bitmap(thumbnail).getHeight(), saved.getHeight() * bitmap(thumbnail).getWidth());
    }

    /** Rows placed as the recorder's VideoSaver stores them: the filters and the marks. */
    @Test
    public void filterNarrowsTheListToFavouritesNormalOrShaken() throws Exception {
        // One row is placed today and two yesterday, with the shaken one a minute before the
        // favourite. Newest first, the order is therefore normal, favourite, shaken.
        place("normal", days(0), false, false);
        place("favourite", days(-1), true, false);
        place("shaken", new Date(days(-1).getTime() - 60000), false, true);
        VideoGalleryActivity gallery = gallery();
        assertEquals("[normal, favourite, shaken]", names(gallery).toString());
        // One header per day.
        for (int day = 0; day >= -1; day--) {
            // Each of the two days must appear exactly once as a header.
            String header = new java.text.SimpleDateFormat("EEEE, d MMMM yyyy").format(days(day));
            assertEquals(1, TestSupport.texts(gallery).split(header, -1).length - 1);
        }
        assertEquals(View.VISIBLE, rows(gallery).get(2).findViewById(R.id.videoShakeMark).getVisibility());
        assertTrue(((CheckBox) rows(gallery).get(1).findViewById(R.id.favorite_checkbox)).isChecked());
        // No track: the map button is off.
        assertFalse(rows(gallery).get(0).findViewById(R.id.map_button).isEnabled());

        android.widget.Spinner filter = gallery.findViewById(R.id.gallery_filter);
        String[] filters = gallery.getResources().getStringArray(R.array.gallery_filters);
        String[] expected = {"[normal, favourite, shaken]", "[favourite]", "[normal]", "[shaken]"};
        // The loop runs down from the last filter so that every setSelection changes the
        // selection, since the spinner starts on 0. It also ends back on showing all.
        for (int i = 3; i >= 0; i--) {
            filter.setSelection(i);
            settle();
            // The expected lists follow the order of the filters array, and the filter's name
            // serves as the failure message.
            assertEquals(filters[i], expected[i], names(gallery).toString());
        }
    }

    @Test
    public void favouriteCheckboxMarksAndUnmarksTheRecordingForTheCleanup() throws Exception {
        List<Video> videos = recordings();
        VideoGalleryActivity gallery = gallery();
        // The older recording is the second row; the cleanup deletes the oldest unmarked one first.
        CheckBox star = rows(gallery).get(1).findViewById(R.id.favorite_checkbox);
        // Before any mark, the oldest recording (index 0) is the first one the cleanup would take.
        assertEquals(videos.get(0).getId(), screen.videos.findFirstUnmarked().getId());
        star.performClick();
        assertTrue(star.isChecked());
        assertTrue(screen.videos.queryForId(videos.get(0).getId()).getIsFavorite());
        // Marking it makes the newer recording the first unmarked one, and unmarking restores the
        // old order.
        assertEquals(videos.get(1).getId(), screen.videos.findFirstUnmarked().getId());
        star.performClick();
        assertFalse(screen.videos.queryForId(videos.get(0).getId()).getIsFavorite());
        assertEquals(videos.get(0).getId(), screen.videos.findFirstUnmarked().getId());
    }

    /** Rows placed as VideoSaver stores them: selection, deletion and their confirmations. */
    @Test
    public void selectClearAndDeleteAskFirstAndSharingNothingIsRefused() throws Exception {
        place("a", days(0), false, false);
        place("b", days(-1), false, false);
        place("c", days(-2), true, false);
        VideoGalleryActivity gallery = gallery();
        // With nothing selected, sharing only asks for a selection.
        gallery.findViewById(R.id.share_selected_button).performClick();
        assertEquals(gallery.getString(R.string.confirmSelectionNeeded), shadowOf(dialog()).getMessage());

        select(gallery, 0, 1);
        // Any selection swaps the delete all button for delete selected.
        assertEquals(View.GONE, gallery.findViewById(R.id.delete_all_button).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.delete_selected_button).getVisibility());
        gallery.findViewById(R.id.clear_selection_button).performClick();
        settle();
        assertEquals(View.GONE, gallery.findViewById(R.id.delete_selected_button).getVisibility());
        assertFalse(((CheckBox) rows(gallery).get(0).findViewById(R.id.select_checkbox)).isChecked());

        // This selects a and c; c is a favourite and is deleted all the same.
        select(gallery, 0, 2);
        gallery.findViewById(R.id.delete_selected_button).performClick();
        AlertDialog confirm = dialog();
        assertEquals(gallery.getString(R.string.confirmDeleteSelected), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("[b]", names(gallery).toString());
        assertFalse(new File(screen.storage.getVideosDir(), "a.mp4").exists());
        // Deleting a row removes its thumbnail as well as its video.
        assertFalse(new File(screen.storage.getThumbsDir(), "c.jpg").exists());
        assertTrue(new File(screen.storage.getVideosDir(), "b.mp4").exists());

        // Delete all also takes what no row names.
        new File(screen.storage.getVideosDir(), "stray.gpx").createNewFile();
        gallery.findViewById(R.id.delete_all_button).performClick();
        confirm = dialog();
        assertEquals(gallery.getString(R.string.confirmDeleteAll), shadowOf(confirm).getMessage());
        // The confirmation states that kept recordings go as well.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("kept ones too"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, rows(gallery).size());
        assertEquals(0, screen.all().size());
        // Both directories end empty, favourites and the stray file included.
        assertEquals(0, new File(screen.storage.getVideosDir()).list().length);
        assertEquals(0, new File(screen.storage.getThumbsDir()).list().length);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void selectionOutlivesTheScreenBeingReCreated() throws Exception {
        place("a", days(0), false, false);
        place("b", days(-1), false, false);
        // The gallery is built directly rather than through the camera screen. The local
        // controller named screen hides the field of that name within this method.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        ActivityController<VideoGalleryActivity> screen = Robolectric.buildActivity(VideoGalleryActivity.class).setup();
        select(screen.get(), 1);
        // recreate destroys the activity and rebuilds it from saved state; the tick on row 1 (b)
        // must survive that.
        screen.recreate();
        VideoGalleryActivity gallery = screen.get();
        assertTrue(((CheckBox) rows(gallery).get(1).findViewById(R.id.select_checkbox)).isChecked());
        gallery.findViewById(R.id.delete_selected_button).performClick();
        // No settle is needed between the confirmation and the names check, because names()
        // settles through rows().
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("[a]", names(gallery).toString());
    }

    @Test
    public void rowOpensThePlayerWhichPlaysItsFile() throws Exception {
        Video newest = recordings().get(1);
        VideoGalleryActivity gallery = gallery();
        // Row 0 is the newest recording, which is index 1 of the list.
        rows(gallery).get(0).performClick();
        Intent play = TestSupport.nextActivity(gallery, 5000);
        assertEquals(newest.getId(), play.getIntExtra("video_id", -1));
        VideoPlayerActivity player = TestSupport.open(play);
        VideoView view = player.findViewById(R.id.videoView);
        TestSupport.await("the video to play", 5000, view::isPlaying);
        // The view's private mUri must equal the recording's path parsed as a Uri.
        assertEquals(Uri.parse(screen.file(newest).getPath()), org.robolectric.util.ReflectionHelpers.getField(view, "mUri"));

        // A recording whose file is gone closes the player.
        assertTrue(screen.file(newest).delete());
        // Once the file is deleted, opening the same intent again yields an activity that is
        // already finishing.
        assertTrue(TestSupport.<VideoPlayerActivity>open(play).isFinishing());
    }

    @Test
    public void shareSendsTheSelectedRecordingsThroughAChooser() {
        List<Video> videos = recordings();
        VideoGalleryActivity gallery = gallery();
        // Row 0 alone means a single file, sent as ACTION_SEND with one stream.
        select(gallery, 0);
        Intent send = share(gallery);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(gallery.getString(R.string.pref_shareContentType), send.getType());
        assertEquals(screen.file(videos.get(1)).getPath(), path(gallery, send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // Adding row 1 makes two files, sent as ACTION_SEND_MULTIPLE in row order, so the second
        // stream is the older recording.
        select(gallery, 1);
        send = share(gallery);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals(screen.file(videos.get(0)).getPath(), path(gallery, streams.get(1)));
    }

    @Test
    public void uploadGoesToYouTubeWithTheChosenAccountAndTheRowShowsItsStatus() {
        Video newest = recordings().get(1);
        VideoGalleryActivity gallery = gallery();
        select(gallery, 0);
        // upload() answers the account chooser, after which the upload runs against the
        // StandInServer.
        upload(gallery);

        // The upload counts as done once the server holds one upload with a video id assigned.
        TestSupport.await("the upload", 20000, () -> server.uploads().size() == 1 && server.uploads().get(0).videoId() != null);
        StandInServer.Upload upload = server.uploads().get(0);
        assertEquals(screen.file(newest).length(), upload.size());
        assertEquals(String.format(gallery.getString(R.string.videoSharingTitleTemplate), newest.getFileName()), upload.title());
        String completed = gallery.getString(R.string.videoSharingUploadCompleted);
        TestSupport.await("the status", 5000, () -> completed.equals(text(rows(gallery).get(0), R.id.videoShareStatus)));
        assertEquals(gallery.getString(R.string.videoSharingComplete), ShadowToast.getTextOfLatestToast());
        // The chosen account is remembered in the settings.
        assertEquals("driver@example.com", new unnamed.SettingsPreferences(gallery).getVideoSharingAccount());
    }

    @Test
    public void failedUploadShowsTheFailedStatus() {
        recordings();
        // The next request to the upload path fails once with status 403.
        server.failNext("/upload/youtube/v3/videos", 403, 1);
        VideoGalleryActivity gallery = gallery();
        // Row 1 is the older recording. Only its status shows, because row 0 never started an
        // upload.
        select(gallery, 1);
        upload(gallery);
        String failed = gallery.getString(R.string.videoSharingUploadFailed);
        TestSupport.await("the status", 20000, () -> failed.equals(text(rows(gallery).get(1), R.id.videoShareStatus)));
        assertEquals(View.VISIBLE, rows(gallery).get(1).findViewById(R.id.videoShareStatus).getVisibility());
        assertEquals(View.GONE, rows(gallery).get(0).findViewById(R.id.videoShareStatus).getVisibility());
    }

    @Test
    public void anUploadStatusReachesTheScreensWhileTheGalleryStarts() throws Exception {
        // telling means busy has been reached; started means the other listener is registered and
        // busy may return.
        CountDownLatch telling = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        // The screen told first is still busy with the status when the gallery starts.
        ResultCache.CacheListener busy = () -> {
            telling.countDown();
            try {
                started.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        ResultCache.CacheListener gallery = () -> { };
        ResultCache.addListener(busy);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // put runs on its own thread, so its listener call can block while the test thread
        // registers another listener. Anything put throws is kept for the check below.
        Thread upload = new Thread(() -> {
            try {
                ResultCache.put(7, "uploading");
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        upload.start();
        // This returns once busy runs, so the add below happens while put is still telling its
        // listeners.
        telling.await();
        ResultCache.addListener(gallery);
        started.countDown();
        upload.join();
        // Both listeners are removed so they do not stay registered with the cache for later
        // tests.
        ResultCache.removeListener(busy);
        ResultCache.removeListener(gallery);
        // put must finish without throwing and must keep the value.
        assertEquals(null, failure.get());
        assertEquals("uploading", ResultCache.get(7));
    }

    @Test
    public void mapButtonOfATrackedRecordingShowsTheTrack() {
        List<Video> videos = recordings();
        VideoGalleryActivity gallery = gallery();
        // The second recording had no fixes, so no track.
        assertFalse(rows(gallery).get(0).findViewById(R.id.map_button).isEnabled());
        Button map = rows(gallery).get(1).findViewById(R.id.map_button);
        assertTrue(map.isEnabled());
        map.performClick();
        // The intent names the older, tracked recording by its id.
        Intent next = TestSupport.nextActivity(gallery, 5000);
        assertEquals(videos.get(0).getId(), next.getIntExtra("video_id", -1));
        VideoGalleryMapActivity activity = TestSupport.open(next);
        GoogleMap googleMap = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The track loads asynchronously, and its two markers stand for the start and the end.
        TestSupport.await("the track", 5000, () -> googleMap.getMarkers().size() == 2);

        List<Polyline> lines = googleMap.getPolylines();
        // There is one polyline per segment, so three points give two lines.
        assertEquals(TRACK.length - 1, lines.size());
        assertEquals(android.graphics.Color.rgb(255, 218, 139), lines.get(0).getColor());
        assertPoint(TRACK[0], lines.get(0).getPoints().get(0));
        List<LatLng> last = lines.get(lines.size() - 1).getPoints();
        assertPoint(TRACK[TRACK.length - 1], last.get(last.size() - 1));
        // The start marker sits on the first fix and the end marker on the last, each with its own
        // hue.
        assertPoint(TRACK[0], googleMap.getMarkers().get(0).getPosition());
        assertEquals(41f, googleMap.getMarkers().get(0).getIcon().getHue(), 0);
        assertPoint(TRACK[TRACK.length - 1], googleMap.getMarkers().get(1).getPosition());
        assertEquals(31f, googleMap.getMarkers().get(1).getIcon().getHue(), 0);
        // The camera centres on the middle fix, TRACK[1], at zoom 13.
        assertPoint(TRACK[1], googleMap.getCameraPosition().target);
        assertEquals(13f, googleMap.getCameraPosition().zoom, 0);
    }

    private static void assertPoint(double[] expected, LatLng actual) {
        // A tolerance of 1e-9 degrees absorbs rounding in the stored track but still tells the
        // fixes apart.
        assertEquals(expected[0], actual.latitude, 1e-9);
        assertEquals(expected[1], actual.longitude, 1e-9);
    }

    /** Ticks the rows' selection boxes. */
    private static void select(Activity gallery, int... rows) {
        for (int row : rows) {
            // Each click goes to the layout around the checkbox. A single settle runs after all
            // the clicks.
            rows(gallery).get(row).findViewById(R.id.select_checkbox_layout).performClick();
        }
        settle();
    }

    /**
     * Share, then "upload to YouTube" among the options; the device has a Google account, which
     * the user picks when the account chooser asks. (Robolectric keeps accounts per context's
     * AccountManager, a device has one list: the account is put where the screen looks.)
     */
    private static void upload(Activity gallery) {
        Account account = new Account("driver@example.com", "com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        shadowOf(AccountManager.get(gallery)).addAccount(account);
        gallery.findViewById(R.id.share_selected_button).performClick();
        // Option 0 of the share dialog is the upload.
        shadowOf(dialog()).clickOnItem(0);
        settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
        // The started intent must be the platform account chooser restricted to Google accounts;
        // only its component is compared.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null)
                .getComponent(), picker.intent.getComponent());
        // The result answers the chooser as if the account had been picked.
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
    }

    /** Share, then "other apps": the intent the chooser offers. */
    private static Intent share(Activity gallery) {
        gallery.findViewById(R.id.share_selected_button).performClick();
        // Option 1 is other apps. The chooser carries the actual send intent as EXTRA_INTENT.
        shadowOf(dialog()).clickOnItem(1);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The file a shared address stands for: a media store row the gallery inserted, or a file. */
    private static String path(Activity gallery, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement insert
                : shadowOf(gallery.getContentResolver()).getInsertStatements()) {
            // A content address is matched to the insert whose table address starts it, and that
            // insert's DATA column holds the file path.
            if (uri.toString().startsWith(insert.getUri().toString())) {
                return insert.getContentValues().getAsString(android.provider.MediaStore.Video.Media.DATA);
            }
        }
        // An address that is neither a file nor an inserted row gives null, which fails the
        // caller's equality check.
        return null;
    }

    private static AlertDialog dialog() {
        // Settling first lets a dialog shown by posted work exist before the latest one is
        // fetched.
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Noon of a day counted from today. */
    private static Date days(int offset) {
        // Noon keeps a row placed a minute earlier on the same day, so each day gets exactly one
        // header. A negative offset counts days back.
        java.util.Calendar noon = java.util.Calendar.getInstance();
        noon.set(java.util.Calendar.HOUR_OF_DAY, 12);
        noon.add(java.util.Calendar.DAY_OF_MONTH, offset);
        return noon.getTime();
    }

    private void place(String name, Date created, boolean favourite, boolean shaken) throws Exception {
        File file = new File(screen.storage.getVideosDir(), name + ".mp4");
        // The video is a 1000-byte file of zeros, matching the size passed to saveVideo. No gpx
        // file is written, so the row has no track.
        Files.write(file.toPath(), new byte[1000]);
        Files.write(new File(screen.storage.getThumbsDir(), name + ".jpg").toPath(), new byte[10]);
        // The third argument is the duration (5) and the last is the size, the same positions
        // where recordings() passes k[2] and k[3].
        new VideoSaver(screen.videos).saveVideo(file.getPath(), created, 5, null, favourite, shaken, 1000);
    }

    private VideoGalleryActivity gallery() {
        // A tablet's height: the host's text metrics make each row about 140 px tall.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        // The gallery is opened through the camera screen's gallery button, as a user would open
        // it.
        TestSupport.click(screen.activity, screen.activity.getString(R.string.video_gallery));
        Intent next = TestSupport.nextActivity(screen.activity, 5000);
        VideoGalleryActivity gallery = TestSupport.open(next);
        settle();
        return gallery;
    }

    /**
     * The program's recordings: made on the camera screen the first time (the first with a GPS
     * track), their files and rows put back as the recorder leaves them in later tests.
     */
    private List<Video> recordings() {
        // The first call records for real. kept stays set afterwards, so later calls replay the
        // kept data instead of recording again.
        if (kept == null) {
            screen.startRecording();
            for (double[] point : TRACK) {
                // Each fix waits until the program's GPS callbacks have it, so all three fall
                // inside this recording.
                screen.fix(point[0], point[1], 10);
            }
            // Extra real time lets the recording run on past the last fix.
            CameraScreen.runFor(1500);
            Video tracked = screen.stopRecording(1).get(0);
            // The track file is written separately, so the wait ends once it exists.
            TestSupport.await("the track", 10000, () -> tracked.gpxExist(screen.storage));
            screen.startRecording();
            // The second recording gets no fixes, so it has no track.
            CameraScreen.runFor(2000);
            kept = new ArrayList<>();
            // stopRecording(2) waits for both rows. For each video, its name, date, duration, size
            // and the bytes of its video, thumbnail and track (null if absent) are kept in that
            // order.
            for (Video video : screen.stopRecording(2)) {
                kept.add(new Object[] {video.getFileName(), video.getCreatedAt(), video.getDuration(), video.getSize(),
                        read(screen.file(video)), read(new File(video.getThumbnailPath(screen.storage))),
                        read(video.getGpxFile(screen.storage))});
            }
        } else {
            for (Object[] k : kept) {
                File file = new File(screen.storage.getVideosDir(), k[0] + ".mp4");
                // Files are written first and then the row, as the recorder leaves them. Favourite
                // and shaken are false, so earlier marks are not replayed.
                write(file, (byte[]) k[4]);
                write(new File(screen.storage.getThumbsDir(), k[0] + ".jpg"), (byte[]) k[5]);
                write(new File(screen.storage.getVideosDir(), k[0] + ".gpx"), (byte[]) k[6]);
                new VideoSaver(screen.videos).saveVideo(file.getPath(), (Date) k[1], (Integer) k[2], null, false, false, (Long) k[3]);
            }
        }
        // Rows come back ascending by creation, so index 0 is the tracked recording and index 1
        // the newer one.
        return screen.all();
    }

    private static byte[] read(File file) {
        try {
            // A file that does not exist gives null, which write() then skips.
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void write(File file, byte[] bytes) {
        try {
            // null means the file did not exist when its bytes were kept, so nothing is written.
            if (bytes != null) {
                Files.write(file.toPath(), bytes);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The rows the list shows, top to bottom. */
    private static List<View> rows(Activity gallery) {
        // Settling first makes the list reflect the latest change.
        settle();
        StickyListHeadersListView list = gallery.findViewById(R.id.list);
        ViewGroup wrapped = list.getWrappedList();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < wrapped.getChildCount(); i++) {
            // Only item views have a thumbnail, so header views are skipped. The row returned is
            // the thumbnail's parent view.
            View thumbnail = wrapped.getChildAt(i).findViewById(R.id.videoThumbnail);
            if (thumbnail != null) {
                rows.add((View) thumbnail.getParent());
            }
        }
        return rows;
    }

    private static List<String> names(Activity gallery) {
        List<String> names = new ArrayList<>();
        for (View row : rows(gallery)) {
            // The part of the title before the first comma is the file name.
            names.add(text(row, R.id.videoTitle).split(",")[0]);
        }
        return names;
    }

    private static android.graphics.Bitmap bitmap(ImageView view) {
        // Any drawable other than a BitmapDrawable fails the cast with ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void settle() {
        // This advances the paused main looper's clock by 200 ms, running everything posted up to
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}

/*
 * Drives the recognition pipeline on the camera screen with HostCamera frames and StandInServer.
 * After a GPS fix brings the model, the test waits for frames and a positive fps. It then hands
 * EngineService built events through its private dispatchEvents and checks the preview's boxes,
 * the crop cache, the first sign slot, the upload and the stored node. event builds an EngineEvent
 * from alternating keys and values, and boxes reads CameraPreviewDrawer's private list. A second
 * test fills KeyedReleaseCache past its size and checks which box is dropped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.google.inject.Injector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.activities.CameraActivity;
import ru.selmemex.android.camera.CameraPreviewDrawer;
import ru.selmemex.android.core.EngineEvent;
import ru.selmemex.android.model.recognizer.NativeTrafficSignRecognizer;
import standin.StandInServer;
import standin.host.HostCamera;

/**
 * The recognition pipeline from the camera screen: preview frames go through RecognitionService,
 * the engine's recognition request and the recognizer back to the engine; the boxes and crops the
 * engine reports reach the preview and the sign slots, and its upload and save events post a
 * recognition with its crops and store a node.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    private StandInServer server;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null when a
     * test builds no screen.
     */
    private ActivityController<CameraActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.device();
        // The resolution is written before any screen is set up, so the camera starts at 640x480.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_resolution", "640x480").commit();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TestSupport.stopProgram();
        server.stop();
    }

    @Test
    public void framesAreRecognizedAndTheEngineEventsReachThePreviewTheServerAndTheNodes() throws Exception {
        screen = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = screen.get();
        Injector injector = RoboGuice.getInjector(activity);
        RecognitionService recognition = injector.getInstance(RecognitionService.class);
        // The recognition model comes with the region's data, fetched for the first GPS fix.
        new TestDrive(activity).fix(55.7512, 37.6100, 90, 14);
        NativeTrafficSignRecognizer recognizer = injector.getInstance(NativeTrafficSignRecognizer.class);
        TestSupport.await("the recognition model", 30000, recognizer::isInitialized);
        // Frame count and statistics are taken after the model is ready, so the wait below needs
        // more than five new frames and a positive fps measured from then on.
        int delivered = HostCamera.getDeliveredFrames();
        recognition.getStatistics().reset();
        TestSupport.await("recognized frames", 10000,
                () -> HostCamera.getDeliveredFrames() > delivered + 5 && recognition.getStatistics().getFps() > 0);

        // The engine shows a sign, links its slot to a recognition box and reports the boxes.
        EngineService engine = injector.getInstance(EngineService.class);
        dispatch(engine, event(0, "id", "1001", "slug", "maximum_speed_60", "index", "0", "value", "60",
                "distance", "120.0", "pos", "0"),
                event(4, "id", "1001", "recognitionId", "7"),
                event(19, "id", "7", "slug", "maximum_speed_60", "index", "0", "value", "60",
                        "x", "200", "y", "160", "width", "64", "height", "64"),
                event(21, "id", "8", "slug", "give_way", "index", "0", "value", "",
                        "x", "300", "y", "100", "width", "40", "height", "40"));
        CameraPreviewDrawer drawer = TestSupport.find(activity.findViewById(R.id.backgroundContainer), CameraPreviewDrawer.class);
        // Both boxes reach the drawer; box 7, the one linked to sign 1001's slot, got one
        // non-empty crop, while box 8, linked to no sign, has none.
        assertEquals(2, boxes(drawer).size());
        List<ImageCropInfo> crops = injector.getInstance(KeyedReleaseCache.class).get(7);
        assertEquals(1, crops.size());
        assertFalse(crops.get(0).getImage().empty());
        assertTrue(injector.getInstance(KeyedReleaseCache.class).get(8).isEmpty());
        // The sign's slot shows the crop of its box.
        shadowOf(Looper.getMainLooper()).idle();
        View slot = activity.findViewById(R.id.firstSignSlot);
        assertEquals(View.VISIBLE, slot.getVisibility());
        Bitmap photo = ((BitmapDrawable) ((ImageView) slot.findViewById(R.id.upcoming_node_image_view)).getDrawable()).getBitmap();
        // The slot shows the bitmap of the first queued recognition.
        assertEquals(injector.getInstance(RecognitionQueue.class).getRecognitions().get(0).getBitmap(), photo);

        // An event naming only box 8 removes it, leaving one box in the drawer.
        dispatch(engine, event(20, "id", "8"));
        assertEquals(1, boxes(drawer).size());

        // The engine asks to upload the recognition with its photo, and to keep it as a node.
        dispatch(engine, event(18, "id", "7", "slug", "maximum_speed_60", "index", "0", "value", "60",
                "lat", "55.7512", "lon", "37.6184", "dir", "90.0", "chance", "0.93", "time", "1500000000000",
                "speed", "50.0", "accuracy", "5.0", "fps", "12.0", "screenHistory", "[]", "gpsHistory", "[]",
                "savePicture", "1"),
                event(23, "slug", "maximum_speed_60", "index", "0", "value", "60",
                        "lat", "55.7601", "lon", "37.6001", "dir", "179.9"));
        // The upload runs in the background, so the test allows 20 s for one post; it carries
        // lonlat as POINT(lon lat) and the one non-empty photo requested by savePicture 1.
        TestSupport.await("the recognition upload", 20000, () -> server.posts("/api/v2/recognitions.json").size() == 1);
        StandInServer.Post post = server.posts("/api/v2/recognitions.json").get(0);
        assertEquals("maximum_speed_60", post.fields.get("recognition[meta_sign_slug]"));
        assertEquals("POINT(37.6184 55.7512)", post.fields.get("recognition[lonlat]"));
        assertEquals(1, post.files.size());
        assertTrue(post.files.get(0).size() > 0);
        // The save event's node is found by its coordinates; its direction 179.9 reads back as the
        // integer 179.
        try (Cursor row = injector.getInstance(SQLiteDatabase.class).rawQuery(
                "SELECT name, value, direction, server_id FROM nodes WHERE lat = 55.7601 AND lon = 37.6001", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("maximum_speed_60", row.getString(0));
            assertEquals("60", row.getString(1));
            assertEquals(179, row.getInt(2));
            // server_id is only checked to lie between 10000000 and 19999999.
            assertTrue(row.getLong(3) >= 10000000 && row.getLong(3) < 20000000);
        }
    }

    @Test
    public void theCropCacheDropsItsOldestBoxAndKeepsTheOneJustAdded() {
        // OpenCV is loaded before the Mat objects below are created.
        OpenCVLoader.initDebug();
        KeyedReleaseCache cache = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(KeyedReleaseCache.class);
        // Boxes 1 to 10, then box 0: one more than the cache holds.
        for (int box = 1; box <= 11; box++) {
            cache.put(box % 11, new ImageCropInfo(new Mat(4, 4, CvType.CV_8UC1), new Rect(0, 0, 4, 4), new Rect(0, 0, 4, 4)));
        }
        assertTrue(cache.get(1).isEmpty());
        assertEquals(1, cache.get(0).size());
        assertFalse(cache.get(0).get(0).getImage().empty());
    }

    private static EngineEvent event(int id, String... keysAndValues) {
        EngineEvent event = new EngineEvent(id);
        // Keys and values alternate, so the list needs an even length; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            event.putParameter(keysAndValues[i], keysAndValues[i + 1]);
        }
        return event;
    }

    /** Hands the events to EngineService as the native engine returns them. */
    private static void dispatch(EngineService engine, EngineEvent... events) throws Exception {
        // dispatchEvents is private, so reflection makes it accessible before the call.
        Method dispatch = EngineService.class.getDeclaredMethod("dispatchEvents", EngineEvent[].class);
        dispatch.setAccessible(true);
        // The array is cast to Object so invoke takes it as the one argument instead of spreading
        // its elements as separate arguments.
        dispatch.invoke(engine, (Object) events);
    }

    @SuppressWarnings("unchecked")
    private static List<CameraService.RecognitionBox> boxes(CameraPreviewDrawer drawer) throws Exception {
        // The private boxes field holds the list the drawer draws from, so the test sees its
        // current contents.
        Field boxes = CameraPreviewDrawer.class.getDeclaredField("boxes");
        boxes.setAccessible(true);
        return (List<CameraService.RecognitionBox>) boxes.get(drawer);
    }
}

/*
 * Robolectric tests that run the application against StandInServer and feed it GPS fixes until the
 * area data appear. driveUntil sends one fix per second of looper time and polls a condition
 * between fixes for up to 60 s. onEvent collects every TimedEvent text from EventBus, so tests can
 * count the download start, finish and failure notices. The first tests start the program, drive
 * near a fixed Moscow point and then inspect the node tables, the ORM tables, the sign images and
 * the recognizer's model. The last ones call NodeRepository, the downloaders and the deserializers
 * directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Injector;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.model.api.Region;
import ru.selmemex.android.model.api.RegionRules;
import ru.selmemex.android.model.object.Node;
import ru.selmemex.android.model.recognizer.NativeTrafficSignRecognizer;
import ru.selmemex.android.network.SelmemexServer;
import standin.StandInServer;

/**
 * The area data jobs from the program's start and GPS fixes: rules, nodes, intersections, cities,
 * special zones and cameras (FetchNodesJob), the region's meta signs with their images and its
 * neural-network model, online and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaDataTest {
    /** The stand-in's pedestrian crossing in central Moscow. */
    private static final double LAT = 55.7539, LON = 37.6208;

    private StandInServer server;
    private SelmemexApplication app;
    private Injector injector;
    /**
     * A CopyOnWriteArrayList, since events may be posted from the program's job threads while the
     * test thread streams over the notices.
     */
    private final List<String> notices = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestSupport.device();
        server = TestSupport.server();
        app = SelmemexApplication.getInstance();
        injector = RoboGuice.getInjector(app);
        // Registering before initialize and start means no notice from the first download is
        // missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        TestSupport.stopProgram();
        server.stop();
    }

    /**
     * EventBus finds this public method by its name and event type; every text is added, repeats
     * included, which lets tests count how often a notice appeared.
     */
    public void onEvent(TimedEventListener.TimedEvent event) {
        notices.add(event.getText());
    }

    /** A GPS fix, one second after the last, as the device reports it. */
    private static void fix(double lat, double lon) {
        // Advancing the looper by one second before each fix spaces the fixes a second apart in
        // looper time and runs the work posted in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setSpeed(10);
        // Both the wall-clock time and the elapsed realtime are stamped, so the fix looks current
        // by either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = SelmemexApplication.getInstance();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Fixes at the point until the condition holds. */
    private static void driveUntil(String what, double lat, double lon, BooleanSupplier condition) {
        // The 60 s deadline is wall-clock time and is checked before every fix; the 300 ms await
        // between fixes only decides whether another fix is needed, so its timeout is swallowed.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            fix(lat, lon);
            try {
                TestSupport.await(what, 300, condition);
            } catch (AssertionError notYet) {
                // the next fix
            }
        }
    }

    /** The engine shows the sign the car stands at. */
    private boolean signShown() {
        // Any entry in the recognitions cache counts, whichever sign it is.
        return !app.getRecognitionsCache().getRecognitions().isEmpty();
    }

    /**
     * Nodes and intersections are counted through the SQLiteDatabase bound in the injector, while
     * rules, cities, zones and cameras are read through SelmemexOrmHelper.
     */
    private SQLiteDatabase nodes() {
        return injector.getInstance(SQLiteDatabase.class);
    }

    @Test
    public void theAreaAroundTheCarLandsInTheDatabasesAndTheEngineIsHandedIt() {
        List<String> regionNames = new CopyOnWriteArrayList<>();
        app.initialize();
        app.start();
        // The listener is added after start, so it records the names the engine reports from then
        // on; the await further down allows 5 s for Moscow to appear.
        injector.getInstance(ApplicationEventManager.class).addRegionListener((city, name) -> regionNames.add(name));

        driveUntil("the crossing shown", LAT, LON, this::signShown);

        // Only what the server has near the car: the five Moscow signs and three intersections.
        assertEquals(5, Node.countObjects(nodes(), "traffic_sign"));
        assertEquals(3, Node.countObjects(nodes(), "intersection"));
        SelmemexOrmHelper db = injector.getInstance(SelmemexOrmHelper.class);
        RegionRules rules = db.getRegionRulesDao().findRules();
        // Region id 7 with right-side traffic, one city, one zone that reduces the city and two
        // cameras are what the server holds for this point.
        assertEquals(7, rules.getRegionId());
        assertTrue(rules.isRightSideTraffic());
        assertEquals("Moscow", db.getCityDao().findAll().get(0).getName());
        assertEquals(1, db.getCityDao().findAll().size());
        List<Region> zones = db.getRegionDao().findAll();
        assertEquals(1, zones.size());
        assertEquals(Region.Behaviour.REDUCES, zones.get(0).getBehaviour());
        assertEquals(2, db.getCameraDao().findAll().size());
        // The engine was handed the cities too: it names the city the car is in.
        TestSupport.await("the city named", 5000, () -> regionNames.contains("Moscow"));
        assertTrue(notices.contains(app.getString(R.string.notification_loading_nodes_finished)));
    }

    @Test
    public void offlineTheStoredAreaIsHandedToTheEngineAtOnce() {
        app.initialize();
        app.start();
        // Online 6 km north: the area is stored, but no sign lies within 5 km of the car.
        String started = app.getString(R.string.notification_loading_nodes_started);
        String finished = app.getString(R.string.notification_loading_nodes_finished);
        // 0.054 degrees of latitude is 0.054 / 0.008993 ≈ 6.0 km, beyond the 5 km radius, so the
        // area is fetched and stored while no sign is shown yet.
        driveUntil("the area stored", LAT + 0.054, LON, () -> notices.contains(finished));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network leaves the program without a connection; driving back to the
        // crossing then has to show the sign from the stored area.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        driveUntil("the crossing shown", LAT, LON, this::signShown);
        // No download ran for it.
        assertEquals(1, notices.stream().filter(started::equals).count());
    }

    @Test
    public void aFailedDownloadIsReportedAsFailedAndRetried() {
        // The next single request to position.json answers 500, so the sign can only appear after
        // a second request, and the server counts two hits.
        server.failNext("/api/v2/position.json", 500, 1);
        app.initialize();
        app.start();
        driveUntil("the crossing shown", LAT, LON, this::signShown);
        assertEquals(2, server.hits("/api/v2/position.json"));
        assertTrue(notices.contains(app.getString(R.string.notification_loading_nodes_failed)));
    }

    @Test
    public void theRegionsMetaSignsAndTheirImagesAreFetched() {
        app.initialize();
        app.start();
        // signImagesStored checks the five slugs the server has for the region; fixes keep coming
        // until every image file exists.
        driveUntil("the sign images", LAT, LON, this::signImagesStored);

        MetaSignDao signs = injector.getInstance(MetaSignDao.class);
        assertEquals(5, signs.findAll().size());
        // The give_way image is read back from its stored file as a bitmap for the requested 24 by
        // 24 size.
        assertNotNull(SignImageLoader.loadSignBitmap(signs.findBySlug("give_way"), app, 24, 24));
    }

    private boolean signImagesStored() {
        // One missing file is enough to return false and keep driveUntil sending fixes.
        for (String slug : new String[] {"maximum_speed_60", "maximum_speed_40", "pedestrian_crossing", "give_way", "no_parking"}) {
            if (!SignImageLoader.imageFile(app, slug).isFile()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theRegionsModelIsDownloadedOnceUntilANewerOneComes() {
        app.initialize();
        app.start();
        NativeTrafficSignRecognizer recognizer = injector.getInstance(NativeTrafficSignRecognizer.class);
        // Once the recognizer is initialized, labels.txt is in the neuron dir and the 1.zip
        // archive is no longer there.
        driveUntil("the model", LAT, LON, recognizer::isInitialized);
        File dir = new File(injector.getInstance(StorageHelper.class).getNeuronDir());
        assertTrue(new File(dir, "labels.txt").isFile());
        assertFalse(new File(dir, "1.zip").exists());

        // 3 km on: the area is asked for again, the model is not newer.
        String finished = app.getString(R.string.notification_loading_neuron_finished);
        // 0.027 degrees north is 0.027 / 0.008993 ≈ 3.0 km, enough for the area to be asked for
        // again; the second neuron-finished notice marks that check, and the archive was still
        // fetched only once.
        driveUntil("the model asked for again", LAT + 0.027, LON,
                () -> notices.stream().filter(finished::equals).count() == 2);
        assertEquals(1, server.hits("/files/nn/1.zip"));

        // After the server reports a newer update time, the drive on to 6 km from the start must
        // fetch the archive a second time.
        server.setNeuronUpdatedAt("2018-01-01 00:00:00 UTC");
        driveUntil("the newer model", LAT + 0.054, LON, () -> server.hits("/files/nn/1.zip") == 2);
    }

    @Test
    public void nodesAreFoundInEveryDirectionWithinTheRadius() {
        SQLiteDatabase db = nodes();
        // 0.064 degrees of longitude is 0.064 / 0.01598 ≈ 4.0 km at this latitude and 0.072
        // degrees of latitude is 0.072 / 0.008993 ≈ 8.0 km, so two of the three points fall within
        // 5000 m.
        double[][] points = {{LAT, LON + 0.064}, {LAT, LON - 0.064}, {LAT + 0.072, LON}};
        for (double[] p : points) {
            Node node = new Node();
            node.setNodeType("traffic_sign");
            node.setMetaSignSlug("give_way");
            node.setValue("");
            node.setLat(p[0]);
            node.setLon(p[1]);
            node.insertIntoDatabase(db, false);
        }
        // 4 km east and west lie within 5 km; 8 km north does not.
        List<Node> found = new NodeRepository(db).findNodesNear(LON, LAT, 5000);
        assertEquals(2, found.size());
        // 1000 m is 0.008993 degrees of latitude, and 0.008993 / cos(55.75) of longitude.
        assertEquals(0.01598, DistanceUtils.offsetCoordinates(LAT, LON, 1000).getLonDegrees(), 0.00005);
    }

    @Test
    public void aFailedInsertEndsTheTransactionAndRestoresTheIndexes() {
        SQLiteDatabase db = nodes();
        // A sign sent without its slug, and an intersection without its latitude.
        Node noSlug = new Node();
        noSlug.setNodeType("traffic_sign");
        // The proxy stands in for the API with no network: getNodes yields the slugless sign and
        // every other call yields one coordinate pair holding only a longitude, so both
        // downloaders reach an insert that fails.
        SelmemexServer.API.V2 api = (SelmemexServer.API.V2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SelmemexServer.API.V2.class},
                (proxy, method, args) -> method.getName().equals("getNodes") ? new Node[] {noSlug} : new double[][] {{LON}});
        for (Downloader<?> downloader : new Downloader<?>[] {new NodesDownloader(app, api, db, LON, LAT, 5000),
                new IntersectionsDownloader(app, api, db, LON, LAT, 5000)}) {
            try {
                // Any Exception counts as the expected failure; fail throws an AssertionError,
                // which is an Error and so escapes the catch.
                downloader.download();
                fail("the insert went through");
            } catch (Exception expected) {
                // the next checks
            }
            // After each failure no transaction is left open and both traffic_signs_index_ indexes
            // exist.
            assertFalse(db.inTransaction());
            assertEquals(2, DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = 'index' AND name LIKE 'traffic_signs_index_%'", null));
        }
    }

    @Test
    public void rulesAndZonesFollowTheServersFlags() {
        // Gson with the two deserializers registered reads the server's JSON as the program would;
        // the rules text takes the traffic value through %s.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(RegionRules.class, new RegionRulesDeserializer())
                .registerTypeAdapter(Region.class, new RegionDeserializer()).create();
        String rules = "{\"id\":12,\"measurement_system\":\"imperial\",\"traffic\":\"%s\",\"rules\":{"
                + "\"cancel_on_intersection\":false,\"city_speed_limit\":30,\"highway_speed_limit\":70,\"allowed_speeding\":10}}";
        // left_hand gives left-side traffic and right_hand right-side.
        assertFalse(gson.fromJson(String.format(rules, "left_hand"), RegionRules.class).isRightSideTraffic());
        assertTrue(gson.fromJson(String.format(rules, "right_hand"), RegionRules.class).isRightSideTraffic());

        String zone = "{\"name\":\"z\",\"boundary\":\"POLYGON((1 1, 2 2, 1 1))\",\"params\":{%s}}";
        // The zone behaviour follows whichever flag is true, in either key order; with both false
        // it is UNKNOWN.
        assertEquals(Region.Behaviour.EXTENDS, gson.fromJson(String.format(zone,
                "\"extends_city\":true,\"reduces_city\":false"), Region.class).getBehaviour());
        assertEquals(Region.Behaviour.REDUCES, gson.fromJson(String.format(zone,
                "\"reduces_city\":true,\"extends_city\":false"), Region.class).getBehaviour());
        assertEquals(Region.Behaviour.UNKNOWN, gson.fromJson(String.format(zone,
                "\"reduces_city\":false,\"extends_city\":false"), Region.class).getBehaviour());
    }
}

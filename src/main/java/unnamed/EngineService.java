/*
 * Wraps the native engine: it passes locations, recognitions and configuration into it and turns
 * the EngineEvent arrays it returns into typed callbacks on one EngineListener. Each event carries
 * its data as a string map, which dispatchEvents parses per event type, resolving sign slugs to
 * MetaSign through the sign DAO. Recognition box additions and removals are gathered over a whole
 * batch and delivered as two array callbacks after the batch's other events. With no listener set,
 * events are still parsed and then dropped.
 */
package unnamed;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.selmemex.android.core.EngineEvent;
import ru.selmemex.android.core.NativeEngine;
import ru.selmemex.android.core.geometry.Rectangle;
import ru.selmemex.android.model.api.Camera;
import ru.selmemex.android.model.api.City;
import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.api.Region;
import ru.selmemex.android.model.api.RegionRules;
import ru.selmemex.android.model.object.Node;
import ru.selmemex.android.model.recognizer.NativeRecognition;
import ru.selmemex.android.model.sensor.SelmemexLocation;

@Singleton
public class EngineService {
    private static final String TAG = "EngineService";
    @NotNull
    private NativeEngine engine;
    private MetaSignDao signRepository;

    private static final boolean DEBUG = false;

    /**
     * Only one listener at a time: setListener replaces the previous one, and events that arrive
     * while it is null are discarded after parsing.
     */
    private EngineListener listener = null;

    /**
     * Callbacks run synchronously inside dispatchEvents, on the thread that called the process
     * method.
     */
    public interface EngineListener {
        void onNodesRequested(double lon, double lat, long radiusMeters);

        void onSignShown(long id, MetaSign sign, int index, String value, double distance, int pos);
        void onSignRemoved(long id);
        void onSignMoved(long id, int newPos);
        void onSignDistanceUpdated(long id, double distance);
        void onSignWarningShown(long id, MetaSign sign, int index, String value);
        void onRecognitionWarningRemoved();
        void onSignSoundRequested();
        void onSignReplacedWithRecognition(long signId, int recognitionId);

        void onRecognitionBoxesChanged(CameraService.RecognitionBox[] boxes);
        void onRecognitionBoxesRemoved(Integer[] recIds);
        void onAvgSpeedCameraShown(int id, double speed);
        void onRecognitionRemoved(long id);
        void onAvgSpeedCameraUpdated(int id, double speed);

        void onMissRecognition();
        void onRecognitionInfoRequested(Rectangle recognitionFrame, String signsForVerification);
        void onCameraWarningShown();
        void onCameraWarningRemoved();
        void onCameraDistanceUpdated(int id, double distance);
        void onCameraShown(int id, double distance);
        void onCameraRemoved(int id);
        void onRecognitionSavedLocally(String slug, int index, String value, double lat, double lon, double dir);
        void onRecognitionSent(int id, String slug, int index, String value, double lat, double lon, double dir, double chance,
                               long time, double speed, double accuracy, double fps,
                               String screenHistoryJsonString, String gpsHistoryJsonString, boolean savePictures);
        void onNegativeStatsSent(int id, String gpsHistoryJsonString);
        void onRegionChanged(boolean isCity, String name);
    }

    @Inject
    public EngineService(
            MetaSignDao signRepository
    ) {
        Logger.getInstance().verbose(TAG, "Thread id: " + Thread.currentThread().getId());
        engine = new NativeEngine();
        this.signRepository = signRepository;
    }

    public void init() {
        Logger.getInstance().verbose(TAG, "initEngine");
        engine.init();
    }

    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void setResolution(int width, int height) {
        Logger.getInstance().verbose(TAG, "setResolution");

        engine.setResolution(width, height);
    }

    public void loadNodes(Node[] nodes, Node[] borderNodes, City[] cities, Region[] regions, Camera[] cameras) {
        Logger.getInstance().verbose(TAG, "loadNodes");

        engine.loadNodes(nodes, borderNodes, cities, regions, cameras);
    }

    public void processLocation(SelmemexLocation point) {
        // The point's own time is overwritten with the current wall-clock time before the engine
        // sees it.
        point.setTime(System.currentTimeMillis());
        Logger.getInstance().verbose(TAG, "Point processed " + point.toString());
        EngineEvent[] events = engine.processPoint(point);
        dispatchEvents(events);
    }

    public void processRecognitions(NativeRecognition[] recognitions) {
        Logger.getInstance().verbose(TAG, "processRecognition");

        long timestamp = System.currentTimeMillis();

        // All recognitions in the batch share one wall-clock timestamp.
        dispatchEvents(engine.processRecognitions(recognitions, timestamp));
    }

    public void requestEventForRecognition(boolean emulateSign) {
        Logger.getInstance().verbose(TAG, "getEventForRecognition");

        long timestamp = System.currentTimeMillis();

        EngineEvent event = engine.getEventForRecognition(emulateSign, timestamp);
        // The single event is wrapped in an array so it goes through the same dispatch as batches.
        dispatchEvents(new EngineEvent[]{event});
    }

    public void setRegionRules(RegionRules rules) {
        Logger.getInstance().verbose(TAG, "setGlobalParameters " + rules.toString());

        // RegionRules fields are passed to the engine positionally, so this order must match the
        // native method's parameter order.
        engine.setGlobalParameters(
                rules.getMeasureSystem(),
                rules.getCitySpeedLimit(),
                rules.getHighwaySpeedLimit(),
                rules.getMinWarningThreshold(),
                rules.getMaxWarningThreshold(),
                rules.isCancelByIntersection(),
                rules.isRightSideTraffic()
        );
    }

    /**
     * Numbers arrive as strings and are parsed with valueOf, so a missing key or non-numeric text
     * throws and abandons the rest of the batch, including the collected box callbacks.
     */
    private void dispatchEvents(EngineEvent[] events) {
        // Box changes are collected over the whole batch, so the listener gets one update per
        // batch rather than one per event.
        List<CameraService.RecognitionBox> boxesList = new ArrayList<>();
        List<Integer> boxesRemoving = new ArrayList<>();

        for(EngineEvent e : events) {
            switch(e.getType()) {
                case REQUEST_NODES:
                    double reqLon = Double.valueOf(e.getValues().get("lon"));
                    double reqLat = Double.valueOf(e.getValues().get("lat"));
                    long radius = Long.valueOf(e.getValues().get("radiusMeters"));

                    if(listener != null) listener.onNodesRequested(reqLon, reqLat, radius);
                    break;
                case SHOW_SIGN:
                    long id = Long.valueOf(e.getValues().get("id"));
                    String slug = e.getValues().get("slug");
                    int index = Integer.valueOf(e.getValues().get("index"));
                    String value = e.getValues().get("value");
                    double dist = Double.valueOf(e.getValues().get("distance"));
                    int pos = Integer.valueOf(e.getValues().get("pos"));
                    // findBySlug may return null, and SHOW_SIGN passes that on as is.
                    MetaSign sign = signRepository.findBySlug(slug);

                    if(listener != null) listener.onSignShown(id, sign, index, value, dist, pos);
                    break;
                case REMOVE_SIGN:
                    id = Long.valueOf(e.getValues().get("id"));

                    if(listener != null) listener.onSignRemoved(id);
                    break;
                case MOVE_SIGN:
                    id = Long.valueOf(e.getValues().get("id"));
                    int newPos = Integer.valueOf(e.getValues().get("newPos"));

                    if(listener != null) listener.onSignMoved(id, newPos);
                    break;
                case UPDATE_DISTANCE_SIGN:
                    id = Long.valueOf(e.getValues().get("id"));
                    dist = Double.valueOf(e.getValues().get("distance"));

                    if(listener != null) listener.onSignDistanceUpdated(id, dist);
                    break;
                case SHOW_SIGN_WARNING:
                    id = Long.valueOf(e.getValues().get("id"));
                    slug = e.getValues().get("slug");
                    index = Integer.valueOf(e.getValues().get("index"));
                    value = e.getValues().get("value");
                    sign = signRepository.findBySlug(slug);

                    // The warning is reported only when the slug resolves to a known sign.
                    if(listener != null && sign != null) listener.onSignWarningShown(id, sign, index, value);
                    break;
                case REMOVE_SIGN_WARNING:
                    if(listener != null) listener.onRecognitionWarningRemoved();
                    break;
                case PLAY_SIGN_SOUND:
                    if(listener != null) listener.onSignSoundRequested();
                    break;
                case SHOW_RECOGNITION_BOX:
                    int boxId = Integer.valueOf(e.getValues().get("id"));
                    slug = e.getValues().get("slug");
                    index = Integer.valueOf(e.getValues().get("index"));
                    value = e.getValues().get("value");
                    int x, y, width, height;
                    x = Integer.valueOf(e.getValues().get("x"));
                    y = Integer.valueOf(e.getValues().get("y"));
                    width = Integer.valueOf(e.getValues().get("width"));
                    height = Integer.valueOf(e.getValues().get("height"));

                    // false marks a normal box; the miss variant below passes true.
                    boxesList.add(new CameraService.RecognitionBox(boxId, slug, index, value, x, y, width, height, false));
                    break;
                case SHOW_MISS_RECOGNITION_BOX:
                    boxId = Integer.valueOf(e.getValues().get("id"));
                    slug = e.getValues().get("slug");
                    index = Integer.valueOf(e.getValues().get("index"));
                    value = e.getValues().get("value");
                    x = Integer.valueOf(e.getValues().get("x"));
                    y = Integer.valueOf(e.getValues().get("y"));
                    width = Integer.valueOf(e.getValues().get("width"));
                    height = Integer.valueOf(e.getValues().get("height"));

                    boxesList.add(new CameraService.RecognitionBox(boxId, slug, index, value, x, y, width, height, true));
                    break;
                case REMOVE_RECOGNITION_BOX:
                    boxId = Integer.valueOf(e.getValues().get("id"));

                    boxesRemoving.add(boxId);
                    break;
                case REPLACE_SIGN_WITH_RECOGNITION:
                    // The id is parsed as an int and widened to long for the callback.
                    id = Integer.valueOf(e.getValues().get("id"));
                    int recId = Integer.valueOf(e.getValues().get("recognitionId"));

                    if(listener != null) listener.onSignReplacedWithRecognition(id, recId);
                    break;
                case REPLACE_RECOGNITION_WITH_SIGN:
                    // The event's id is reported through onRecognitionRemoved.
                    recId = Integer.valueOf(e.getValues().get("id"));

                    if(listener != null) listener.onRecognitionRemoved(recId);
                    break;
                case INFO_FOR_RECOGNITION:
                    x = Integer.valueOf(e.getValues().get("x"));
                    y = Integer.valueOf(e.getValues().get("y"));
                    width = Integer.valueOf(e.getValues().get("width"));
                    height = Integer.valueOf(e.getValues().get("height"));
                    String signsForVerification = e.getValues().get("signsForVerification");

                    if(listener != null) listener.onRecognitionInfoRequested(new Rectangle(x, y, width, height), signsForVerification);
                    break;
                case MISS_RECOGNITION:
                    if(listener != null) listener.onMissRecognition();
                    break;
                case REGION_CHANGE:
                    // Flags arrive as the text "1" for true; any other value means false, and a
                    // missing key throws NullPointerException.
                    boolean isCity = e.getValues().get("isCity").equals("1");
                    String regionName = e.getValues().get("name");
                    if(listener != null) listener.onRegionChanged(isCity, regionName);
                    break;
                case SEND_RECOGNITION_TO_SERVER:
                    // All fields are parsed before the listener check, so a malformed event throws
                    // even when no listener is set.
                    int recIdSend = Integer.valueOf(e.getValues().get("id"));
                    String slugSend = e.getValues().get("slug");
                    int indexSend = Integer.valueOf(e.getValues().get("index"));
                    String valueSend = e.getValues().get("value");
                    double latSend = Double.valueOf(e.getValues().get("lat"));
                    double lonSend = Double.valueOf(e.getValues().get("lon"));
                    double dirSend = Double.valueOf(e.getValues().get("dir"));
                    double chanceSend = Double.valueOf(e.getValues().get("chance"));
                    long timestampSend = Long.valueOf(e.getValues().get("time"));
                    double speedSend = Double.valueOf(e.getValues().get("speed"));
                    double accuracySend = Double.valueOf(e.getValues().get("accuracy"));
                    double fpsSend = Double.valueOf(e.getValues().get("fps"));
                    String historyJsonScreen = e.getValues().get("screenHistory");
                    String historyJsonGPS = e.getValues().get("gpsHistory");
                    boolean savePicture = e.getValues().get("savePicture").equals("1");

                    if (listener != null)
                        listener.onRecognitionSent(recIdSend, slugSend, indexSend, valueSend,
                                latSend, lonSend, dirSend, chanceSend, timestampSend,
                                speedSend, accuracySend, fpsSend, historyJsonScreen, historyJsonGPS, savePicture);

                    break;
                case SHOW_CAMERA:
                    int ltId = Integer.valueOf(e.getValues().get("id"));
                    String type = e.getValues().get("type");
                    // Only the two known camera types are reported and any other type is ignored;
                    // distance is parsed as an integer, so text such as "12.5" throws
                    // NumberFormatException.
                    if(type.equals("camera")) {
                        double distance = Integer.valueOf(e.getValues().get("distance"));
                        if(listener != null) listener.onCameraShown(ltId, distance);
                    } else if(type.equals("avg_speed_camera")) {
                        int speed = Integer.valueOf(e.getValues().get("speed"));

                        if(listener != null) listener.onAvgSpeedCameraShown(ltId, speed);
                    }
                    break;
                case REMOVE_CAMERA:
                    ltId = Integer.valueOf(e.getValues().get("id"));
                    if(listener != null) listener.onCameraRemoved(ltId);
                    break;
                case UPDATE_AVG_SPEED_CAMERA:
                    ltId = Integer.valueOf(e.getValues().get("id"));
                    int speed = Integer.valueOf(e.getValues().get("speed"));

                    if(listener != null) listener.onAvgSpeedCameraUpdated(ltId, speed);
                    break;
                case UPDATE_DISTANCE_CAMERA:
                    ltId = Integer.valueOf(e.getValues().get("id"));
                    // Parsed as an integer and widened to double, like the distance in
                    // SHOW_CAMERA.
                    dist = Integer.valueOf(e.getValues().get("distance"));
                    if(listener != null) listener.onCameraDistanceUpdated(ltId, dist);
                    break;
                case SHOW_CAMERA_WARNING:
                    if(listener != null) listener.onCameraWarningShown();
                    break;
                case REMOVE_CAMERA_WARNING:
                    if(listener != null) listener.onCameraWarningRemoved();
                    break;
                case SAVE_RECOGNITION_TO_LOCAL_BD:
                    // Reuses the locals declared in the send case, since all switch cases share
                    // one scope.
                    slugSend = e.getValues().get("slug");
                    indexSend = Integer.valueOf(e.getValues().get("index"));
                    valueSend = e.getValues().get("value");
                    latSend = Double.valueOf(e.getValues().get("lat"));
                    lonSend = Double.valueOf(e.getValues().get("lon"));
                    dirSend = Double.valueOf(e.getValues().get("dir"));
                    if(listener != null) listener.onRecognitionSavedLocally(slugSend, indexSend, valueSend, latSend, lonSend, dirSend);
                    break;
                case SEND_NEGATIVE_STATS_TO_SERVER:
                    int recognitionId = Integer.valueOf(e.getValues().get("id"));
                    String gpsHistoryJson = e.getValues().get("gpsHistory");
                    if(listener != null) listener.onNegativeStatsSent(recognitionId, gpsHistoryJson);
                    break;
            }
        }

        // Additions are delivered before removals, and each only when non-empty.
        if(listener != null) {
            if(!boxesList.isEmpty()) {
                listener.onRecognitionBoxesChanged(boxesList.toArray(new CameraService.RecognitionBox[boxesList.size()]));
            }
            if(!boxesRemoving.isEmpty()) {
                listener.onRecognitionBoxesRemoved(boxesRemoving.toArray(new Integer[boxesRemoving.size()]));
            }
        }
    }
}

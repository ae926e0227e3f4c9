/*
 * Central hub that connects the recognition engine, the camera recognizer, the location sources
 * and the UI. Engine callbacks update the shared recognition queue and are forwarded to at most
 * one registered sign, camera and region listener at a time. Location events pull nearby nodes,
 * cities, regions, cameras and rules from the local repositories and load them into the engine.
 * Outgoing data (recognitions, negative stats, node fetches) is queued as background jobs. The
 * constructor already subscribes it to the engine and the default event bus, and startRecognition
 * must be called before recognition callbacks arrive.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import ru.selmemex.android.R;
import ru.selmemex.android.core.geometry.Rectangle;
import ru.selmemex.android.model.api.Camera;
import ru.selmemex.android.model.api.City;
import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.api.Region;
import ru.selmemex.android.model.api.RegionRules;
import ru.selmemex.android.model.object.Node;
import ru.selmemex.android.model.recognizer.NativeRecognition;
import ru.selmemex.android.model.sensor.GPSLocationCallback;
import ru.selmemex.android.model.sensor.SelmemexLocation;

@Singleton
public class ApplicationEventManager implements LocationEventListener,
                                                EngineService.EngineListener,
                                                RecognitionService.RecognitionListener,
                                                GPSLocationCallback {
  /**
   * Tag passed to every log call in this class.
   */
  private static final String TAG = "ApplicationEventManager";

  private Context context;
  /**
   * Each listener field is a single slot: adding replaces the previous listener, and every
   * callback checks for null first, so events that arrive with no listener are dropped for the UI.
   */
  private SignsDisplay signListener;
  private ResultCallback regionListener;
  private IndicationDisplay cameraListener;
  private EngineService engineService;
  private NodeRepository nodeRepository;
  private CityDao cityRepository;
  private RegionDao regionRepository;
  private CameraDao cameraRepository;
  private RegionRulesDao rulesRepository;
  private RecognitionService recognitionService;
  private RecognitionQueue recognitionQueue;
  private KeyedReleaseCache cropCache;
  private LocalFormatter localFormatter;
  private DeviceInfo deviceInfo;
  private StorageHelper storageHelper;
  private SQLiteDatabase database;
  private CameraService cameraService;
  private BackgroundJobHelper requestQueue;
  private SettingsReaderImpl settings;
  private EventBus eventBus;

  @Inject
  public ApplicationEventManager(
      Context context,
      RecognitionService recognitionService,
      EngineService engineService,
      NodeRepository nodeRepository,
      CityDao cityRepository,
      RegionDao regionRepository,
      CameraDao cameraRepository,
      RegionRulesDao rulesRepository,
      RecognitionQueue recognitionQueue,
      KeyedReleaseCache cropCache,
      CameraService cameraService,
      DeviceInfo deviceInfo,
      StorageHelper storageHelper,
      BackgroundJobHelper requestQueue,
      LocalFormatter localFormatter,
      SQLiteDatabase database
  )
  {
    this.context = context;
    // Settings are read on each use rather than cached, so changes to resolution, server URL or
    // speed limits apply to the next call.
    this.settings = new SettingsReaderImpl(context);
    this.recognitionService = recognitionService;
    this.cropCache = cropCache;
    this.engineService = engineService;
    // The engine reports sign, camera and region events back through this object from the moment
    // it is built.
    this.engineService.setListener(this);
    this.nodeRepository = nodeRepository;
    this.cityRepository = cityRepository;
    this.regionRepository = regionRepository;
    this.cameraRepository = cameraRepository;
    this.rulesRepository = rulesRepository;
    this.recognitionQueue = recognitionQueue;
    this.cameraService = cameraService;
    this.deviceInfo = deviceInfo;
    this.storageHelper = storageHelper;
    this.requestQueue = requestQueue;
    this.localFormatter = localFormatter;
    this.database = database;
    this.eventBus = EventBus.getDefault();

    // Registration makes the two onEvent methods below receive LocationFix and LocationUpdate
    // posts from any sender on the default bus.
    eventBus.register(this);
  }

  public void addSignListener(SignsDisplay listener) {
    Logger.getInstance().debug(TAG,
        String.format("%s registred as SignEventListener", listener.getClass().getSimpleName()));
    this.signListener = listener;
  }

  public void removeSignListener(SignsDisplay listener) {
    // Clears the slot only when the same listener is still registered, so a stale listener being
    // removed cannot remove a newer one.
    if (listener != null && listener.equals(this.signListener)) {
      Logger.getInstance().debug(TAG,
          String.format("%s unregistred as SignEventListener", listener.getClass().getSimpleName()));
      this.signListener = null;
    }
  }

  public void addCameraListener(IndicationDisplay listener) {
    Logger.getInstance().debug(TAG,
        String.format("%s registred as CameraEventListener", listener.getClass().getSimpleName()));
    this.cameraListener = listener;
  }

  public void removeCameraListener(IndicationDisplay listener) {
    if (listener != null && listener.equals(this.cameraListener)) {
      Logger.getInstance().debug(TAG,
          String.format("%s unregistred as CameraEventListener", listener.getClass().getSimpleName()));
      this.cameraListener = null;
    }
  }

  public void addRegionListener(ResultCallback listener) {
    Logger.getInstance().debug(TAG,
        String.format("%s registred as RegionEventListener", listener.getClass().getSimpleName()));
    this.regionListener = listener;
  }

  public void removeRegionListener(ResultCallback listener) {
    if (listener != null && listener.equals(this.regionListener)) {
      Logger.getInstance().debug(TAG,
          String.format("%s unregistred as RegionEventListener", listener.getClass().getSimpleName()));
      this.regionListener = null;
    }
  }

  /**
   * Pushes the configured capture resolution to the engine before the recognizer is started, then
   * starts or stops it according to the recognizer setting; calling it again re-applies both.
   */
  public void startRecognition() {
    Logger.getInstance().debug(TAG, String.format(
            "Height: %s, Width: %s",
            String.valueOf(settings.getResolutionHeight()), String.valueOf(settings.getResolutionWidth())));
    engineService.setResolution(settings.getResolutionWidth(), settings.getResolutionHeight());
    recognitionService.setListener(this);
    if (settings.isRecognizerEnabled()) {
      recognitionService.start();
    } else {
      recognitionService.stop();
    }
  }

  @Override
  public void locationReceived(SelmemexLocation location) {
    Logger.getInstance().debug(TAG, String.format("Current speed is: %f", location.currentSpeedKmH()));
    engineService.processLocation(location);
  }

  @Override
  public void onNodesRequested(final double lat, final double lon, final long time) {
    // With no network the engine is fed from the local database at once; the fetch job is queued
    // in both cases.
    if (!new NetworkUtilImpl(context).isConnected(context))
      requestNodes(lat, lon, time);
    requestQueue.addJob(new FetchNodesJob(settings.getServerUrl("https://api.example"), lat, lon, time));
  }

  @Override
  public void onSignShown(long id, MetaSign sign, int index, String value, double chance,
      int position) {
    // Each sign event updates the shared recognition queue first so that refreshSigns redraws from
    // the already changed data.
    recognitionQueue.insertRecognition(id, sign, index, value, chance, position);
    if (signListener != null) {
      signListener.refreshSigns();
    }
  }

  @Override
  public void onSignRemoved(long id) {
    recognitionQueue.removeRecognition(id);
    if (signListener != null) {
      signListener.refreshSigns();
    }
  }

  @Override
  public void onSignMoved(long id, int position) {
    recognitionQueue.moveRecognition(id, position);
    if (signListener != null) {
      signListener.refreshSigns();
    }
  }

  @Override
  public void onSignDistanceUpdated(long id, double chance) {
    recognitionQueue.setDistance(id, chance);
    if (signListener != null) {
      signListener.refreshSigns();
    }
  }

  @Override
  public void onSignWarningShown(long id, MetaSign sign, int index, String value) {
    if (signListener != null) {
      signListener.showSign(sign, index, value);
    }
  }

  @Override
  public void onSignSoundRequested() {
    if (signListener != null) {
      signListener.pauseSigns();
    }
  }

  @Override
  public void onRecognitionWarningRemoved() {
    if (signListener != null) {
      signListener.clearSigns();
    }
  }

  /**
   * Does nothing; it overrides no interface method.
   */
  public void onMissRecognitionPlaceholder() {
  }

  @Override
  public void onRecognitionBoxesChanged(CameraService.RecognitionBox[] boxes) {
    recognitionService.processDetections(boxes);
    if (signListener != null) {
      signListener.refreshSigns();
    }
    cameraService.setRecognitionBoxes(boxes);
  }

  @Override
  public void onRecognitionBoxesRemoved(Integer[] ids) {
    cameraService.removeRecognitionBoxes(ids);
  }

  @Override
  public void onSignReplacedWithRecognition(long id, int index) {
    recognitionQueue.setPosition(id, index);
  }

  @Override
  public void onRecognitionRemoved(long id) {
    // A position of -1 marks the recognition as no longer placed, while the entry itself stays in
    // the queue.
    recognitionQueue.setPosition(id, -1);
  }

  @Override
  public void onRecognitionInfoRequested(Rectangle box, String suffix) {
    recognitionService.recognize(box, suffix);
  }

  @Override
  public void onStateChanged(boolean on) {
    engineService.requestEventForRecognition(on);
  }

  @Override
  public void onRecognized(NativeRecognition[] recognitions) {
    engineService.processRecognitions(recognitions);
  }

  /**
   * Rewrites the restriction text before handing it to the region listener; restriction must be
   * non-null whenever a listener is registered. A raw "highway" that did not come from a region
   * becomes the localized highway label. Any text containing "way" together with a digit, for
   * example "motorway 90", is replaced by the localized city label.
   */
  @Override
  public void onRegionChanged(boolean byRegion, String restriction) {
    if (regionListener != null) {
      if (!byRegion && restriction.equals("highway"))
        restriction = context.getString(R.string.areaTypeHighway);
      if (restriction.toLowerCase().contains("way")
          && restriction.matches(".*\\d+.*"))
        restriction = context.getString(R.string.pref_speedLimitMode_entries_city);

      regionListener.onResult(byRegion, restriction);
    }
  }

  @Override
  public void onCameraShown(int id, double distance) {
    if (cameraListener != null) {
      cameraListener.showDistance(distance);
    }
  }

  @Override
  public void onAvgSpeedCameraShown(int id, double distance) {
    if (cameraListener != null) {
      cameraListener.showAvgSpeed(distance);
    }
  }

  @Override
  public void onCameraRemoved(int id) {
    if (cameraListener != null) {
      cameraListener.hideCamera();
    }
  }

  @Override
  public void onAvgSpeedCameraUpdated(int id, double speed) {
    if (cameraListener != null) {
      cameraListener.updateAvgSpeed(speed);
    }
  }

  @Override
  public void onCameraDistanceUpdated(int id, double distance) {
    if (cameraListener != null) {
      cameraListener.updateDistance(distance);
    }
  }

  @Override
  public void onRecognitionSent(int id, String meta, int secondary, String tertiary,
                                double latitude, double longitude, double direction, double chance,
                                long time, double speed, double currentSpeed, double precision,
                                String spatialJson, String temporalJson, boolean sendPhotos) {

    List<String> cropPaths = new ArrayList<>();
    List<ImageCropInfo> cropList;

    // The cache is only read when sendPhotos is true, because && stops at the first false operand.
    if (sendPhotos && !(cropList = cropCache.get(id)).isEmpty()) {
      String path = storageHelper.getRecognizedPhotosDir();
      if (storageHelper.isUsableDir(path)) {
        int size = cropList.size();
        if (size != 0) {
          // take a crop at 40% of the sequence, plus the last one if it differs
          ImageCropInfo front
              = findSignAt(cropList, (int) ((size - 1) * 0.4));
          if (front != null) {
            CroppedImage crop = new CroppedImage(1);
            crop.save(path, front);
            cropPaths.add(crop.getPath());

            ImageCropInfo back = cropList.get(cropList.size() - 1);
            if (!front.equals(back)) {
              crop = new CroppedImage(2);
              crop.save(path, back);
              cropPaths.add(crop.getPath());
            }
          }
        }
      }
    }

    // Device id and app version are attached so that the server can attribute the upload.
    requestQueue.addJob(
          new PostRecognitionJob(settings.getServerUrl("https://api.example"),
            id, meta, secondary, tertiary,
            latitude, longitude,
            direction,
            chance,
            time,
            speed, currentSpeed, precision,
            spatialJson, temporalJson,
            cropPaths.toArray(new String[cropPaths.size()]),
            deviceInfo.getDeviceId(), deviceInfo.getAppVersion())
    );
  }

  @Override
  public void onRecognitionSavedLocally(String meta, int secondary, String tertiary, double latitude,
                                        double longitude, double direction) {
    if (settings.isWarnAboutRecognizedSigns()) {
      // Builds a traffic-sign node from a recognition that was kept only on this device, so it can
      // take part in later warnings when that setting is on.
      Node node = new Node();
      // Random id from 10,000,000 up to but not including 20,000,000 for a node that has no server
      // record.
      node.setServerId((long) (Math.random() * 10000000 + 10000000));
      node.setNodeType("traffic_sign");
      node.setMetaSignSlug(meta);
      node.setIndex(secondary);
      node.setValue(tertiary);
      node.setLat(latitude);
      node.setLon(longitude);
      node.setDirection((int) direction);
      node.insertIntoDatabase(database,true);
    }

  }

  @Override
  public void onMissRecognition() {
    if (signListener != null) {
      signListener.pauseSigns();
    }
  }

  @Override
  public void onCameraWarningShown() {
    if (cameraListener != null) {
      cameraListener.startSignsAnimation();
    }
  }

  @Override
  public void onCameraWarningRemoved() {
    if (cameraListener != null) {
      cameraListener.stopSignsAnimation();
    }
  }

  // Returns the last crop whose position is not after the given index.
  private ImageCropInfo findSignAt(List<ImageCropInfo> cropList, int index) {
    for (int j = cropList.size() - 1; j >= 0; j--) {
      ImageCropInfo crop = cropList.get(j);
      if (j <= index) {
        return crop;
      }
    }

    return null;
  }

  @Override
  public void onNegativeStatsSent(int id, String json) {
    // The capture resolution goes with the stats along with the device id and app version.
    requestQueue.addJob(new PostNegativeStatsJob(settings.getServerUrl("https://api.example"),
            id, json, deviceInfo.getDeviceId(), deviceInfo.getAppVersion(), settings.getResolution()));
  }

  @Override
  public void onEvent(LocationFix locationFix) {
    // A new fix reloads the local formatter's region rules before reloading nodes. Plain updates
    // reload nodes only.
    localFormatter.loadRegionRules();
    requestNodes(locationFix.getLatitude(), locationFix.getLongitude(), locationFix.getTime());
  }

  @Override
  public void onEvent(LocationUpdate locationUpdate) {
    requestNodes(locationUpdate.getLatitude(), locationUpdate.getLongitude(), locationUpdate.getTime());
  }

  /**
   * Gathers everything the engine needs for the given position and time and replaces the engine's
   * data in one pass.
   */
  private void requestNodes(double latitude, double longitude, long time) {
    final List<Node> nodes = nodeRepository.findNodesNear(latitude, longitude, time);
    final List<City> cities = cityRepository.findAll();
    final List<Region> regions = regionRepository.findAll();
    final List<Camera> cameras = cameraRepository.findAll();
    RegionRules rules = rulesRepository.findRules();
    // Missing stored rules fall back to a default RegionRules so that the engine always receives
    // an object.
    if (rules == null) rules = new RegionRules();
    // Unless speed comes from GPS, the user's city and highway limits and allowed speeding replace
    // the stored values.
    if (settings.getSpeedSource() != SettingsReader.SpeedSource.DETERMINE_BY_GPS) {
      rules.setCitySpeedLimit(settings.getSpeedLimitCity());
      rules.setHighwaySpeedLimit(settings.getSpeedLimitHighway());
      rules.setMaxWarningThreshold(settings.getAllowedSpeeding());
    }

    final List<Node> signs = new ArrayList<>();
    final List<Node> iNodes = new ArrayList<>();

    for (Node node : nodes) {
      // Intersection nodes go to the engine separately from every other node type, which is
      // treated as a sign.
      if (node instanceof IntersectionNode) {
        iNodes.add(node);
      } else {
        signs.add(node);
      }
    }

    // Rules are set before the nodes are loaded, so the engine evaluates the new nodes against the
    // current limits.
    engineService.setRegionRules(rules);
    engineService.loadNodes(signs.toArray(new Node[signs.size()]),
        iNodes.toArray(new Node[iNodes.size()]),
        cities.toArray(new City[cities.size()]),
        regions.toArray(new Region[regions.size()]),
        cameras.toArray(new Camera[cameras.size()]));
    Logger.getInstance().info(TAG, "REQUEST_NODES signs: " + signs.size() + " intersections: " + iNodes.size());
  }
}

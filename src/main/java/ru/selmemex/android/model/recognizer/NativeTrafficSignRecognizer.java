/*
 * Connects Java code to native traffic-sign detection through one native handle that all three
 * native methods share. loadModels must run first: it turns the asset map that EncryptedAssets
 * loads from the "recognition" folder into parallel name and byte arrays, and it stores the handle
 * that the native side returns. initCaffe2 then passes that handle and a model directory to
 * initNativeNets and sets the initialized flag. Until the flag is set, recognize only passes
 * frames to the frame tracker and returns an empty array. After that, it passes the frame's native
 * address and region to detectSigns.
 */
package ru.selmemex.android.model.recognizer;

import android.content.res.Resources;

import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Mat;

import ru.selmemex.android.core.geometry.Rectangle;

import unnamed.EncryptedAssets;
import unnamed.FrameTracker;
import unnamed.Logger;

@Singleton
public class NativeTrafficSignRecognizer {
  private static final String TAG = "NativeTrafficSignRecognizer";
  private FrameTracker frameTracker;

  /**
   * Becomes true once initCaffe2 has run, and it never goes back to false; both recognize and
   * isInitialized read it.
   */
  private AtomicBoolean initialized = new AtomicBoolean(false);

  private native void initNativeNets(long nativeCaffe, String modelPath);

  private native long initNativeTrafficSignRecognizer(String[] modelFileList, byte[][] modelData);

  private native NativeRecognition[] detectSigns(long nativeTrafficSignRecognizer, long matObjAddr,
                                                 int roiX, int roiY, int roiW, int roiH, String metaSignSlug, int index);

  /**
   * Holds zero until loadModels stores the native recognizer's value; initCaffe2 passes whatever
   * value it holds at that moment, so loadModels has to come first.
   */
  private long nativeHandle;

  public void loadModels(Resources resources) throws IOException {
    Map<String, byte[]> assets = EncryptedAssets.loadEncryptedAssets(resources.getAssets(), "recognition");
    String[] filenames = new String[assets.size()];
    byte[][] contents = new byte[assets.size()][];
    // Both arrays are filled in one pass over the map, so index i of filenames and index i of
    // contents always belong to the same asset.
    int count = 0;
    for (Map.Entry<String, byte[]> entry : assets.entrySet()) {
      filenames[count] = entry.getKey();
      contents[count] = entry.getValue();
      ++count;
    }
    Logger.getInstance().debug(TAG, "INIT");
    nativeHandle = initNativeTrafficSignRecognizer(filenames, contents);
  }

  /**
   * reduceQuality is handed unchanged to the native call as its final index argument, and the
   * region is split into x, y, width and height.
   */
  public NativeRecognition[] recognize(Mat mat, Rectangle roi, String metaSignSlug, int reduceQuality) {
    if (frameTracker == null) {
      frameTracker = new FrameTracker();
    }
    // Every frame reaches frameTracker, even before initialization has finished.
    frameTracker.onFrame(mat);

    if (initialized.get()) {
      Logger.getInstance().debug(TAG, "findSigns() call");
      return detectSigns(nativeHandle, mat.getNativeObjAddr(),
          roi.getX(), roi.getY(), roi.getWidth(), roi.getHeight(), metaSignSlug, reduceQuality);
    } else
      return new NativeRecognition[0];
  }

  public void initCaffe2(String modelPath) {
    Logger.getInstance().debug(TAG, "initCaffe() call");
    // After the first run the flag stays true, so any later call only logs and leaves the native
    // nets as they are.
    if (!initialized.get()) {
      Logger.getInstance().debug(TAG, "Initialize caffe");
      initNativeNets(nativeHandle, modelPath + "/");
      Logger.getInstance().debug(TAG, "Caffe initialized");
      initialized.set(true);
    }
  }

  public boolean isInitialized() {
    return initialized.get();
  }
}

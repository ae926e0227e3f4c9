/*
 * Plain mutable holder for one detection result returned by the native detectSigns call.
 */
package ru.selmemex.android.model.recognizer;

public class NativeRecognition {
  public int x;
  public int y;
  public int width;
  public int height;
  public int index;
  public String value;
  public String metaSignSlug;
  public boolean usage = false;
}

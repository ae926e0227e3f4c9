/*
 * A single callback with no arguments; the implementing screen answers it by showing the map.
 */
package unnamed;

/**
 * A screen that can switch from the camera view to the full-screen map; the mini map calls it when
 * tapped.
 */
public interface CameraActionListener {
    void switchToMap();
}

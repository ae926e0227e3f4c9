/*
 * Maps the driving speed in km/h to a map zoom level. Speeds up to 20 km/h get the closest zoom,
 * and 110 km/h or more gets the farthest. Between those, the zoom falls along a straight line. The
 * full map and the mini map share that curve and differ only in their two end levels.
 */
package unnamed;

/**
 * Map zoom levels for the current driving speed: close in while slow, farther out while fast, so
 * that the road ahead stays in view. The mini map, being smaller, sits one level farther out.
 */
public final class ZoomCalculator {
    /** Up to this speed the map keeps its closest zoom. */
    private static final float SLOW_KMH = 20;
    /** From this speed on the map keeps its farthest zoom. */
    private static final float FAST_KMH = 110;

    private static final float FULL_MAP_SLOW_ZOOM = 17;
    private static final float FULL_MAP_FAST_ZOOM = 14;
    private static final float MINI_MAP_SLOW_ZOOM = 16;
    private static final float MINI_MAP_FAST_ZOOM = 13;

    private ZoomCalculator() {
    }

    /**
     * Zoom for the full-screen map: 17 up to 20 km/h, falling evenly to 14 at 110 km/h and above.
     */
    public static float zoomForSpeed(float kmh) {
        return zoom(kmh, FULL_MAP_SLOW_ZOOM, FULL_MAP_FAST_ZOOM);
    }

    /**
     * Zoom for the mini map: 16 up to 20 km/h, falling evenly to 13 at 110 km/h and above.
     */
    public static float zoomForSpeedMini(float kmh) {
        return zoom(kmh, MINI_MAP_SLOW_ZOOM, MINI_MAP_FAST_ZOOM);
    }

    private static float zoom(float kmh, float slowZoom, float fastZoom) {
        // NaN or a negative speed (no speed in the fix) counts as standing still.
        if (!(kmh > SLOW_KMH)) {
            return slowZoom;
        }
        if (kmh >= FAST_KMH) {
            return fastZoom;
        }
        // The zoom falls linearly with speed. For example, 65 km/h on the full map gives 17 - 3 *
        // 45 / 90 = 15.5.
        return slowZoom - (slowZoom - fastZoom) * (kmh - SLOW_KMH) / (FAST_KMH - SLOW_KMH);
    }
}

// Stand-in for Google Play services Maps (com.google.android.gms.maps.UiSettings).
// Keeps the map's UI switches (nothing is drawn).
package com.google.android.gms.maps;

/**
 * The map's UI controls; all are on by default.
 */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}

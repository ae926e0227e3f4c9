// Stand-in for Google Play services Maps (com.google.android.gms.maps.LocationSource).
package com.google.android.gms.maps;

import android.location.Location;

/**
 * A provider of the "my location" fixes shown on the map.
 */
public interface LocationSource {
    /** Starts delivering fixes to the listener. */
    void activate(OnLocationChangedListener listener);

    /** Stops delivering fixes. */
    void deactivate();

    /**
     * Receives the fixes of a LocationSource.
     */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}

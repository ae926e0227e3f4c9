// Stand-in for Google Play services Maps (com.google.android.gms.maps.OnMapReadyCallback).
package com.google.android.gms.maps;

/**
 * Called on the main thread when the map of a SupportMapFragment or MapView is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

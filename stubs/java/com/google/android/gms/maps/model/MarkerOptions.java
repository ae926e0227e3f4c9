// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.MarkerOptions).
// Collects a marker's position and icon for GoogleMap.addMarker.
package com.google.android.gms.maps.model;

/**
 * Options of a marker to add to the map.
 */
public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latlng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}

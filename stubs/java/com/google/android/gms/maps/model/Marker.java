// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker).
// A marker the map keeps (nothing is drawn); it remembers its position and icon.
package com.google.android.gms.maps.model;

/**
 * A marker added to a map.
 */
public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker from the options as they are at that moment. */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    /** The icon given in the options (null for the plain default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}

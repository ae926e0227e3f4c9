// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor).
// A marker image; here only the default marker with its hue exists.
package com.google.android.gms.maps.model;

/**
 * A marker icon: the default pin tinted with a hue in degrees.
 */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The hue of the default marker, in [0, 360). */
    public float getHue() {
        // The library's BitmapDescriptor offers no such hue getter.
        return hue;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{hue=" + hue + "}";
    }
}

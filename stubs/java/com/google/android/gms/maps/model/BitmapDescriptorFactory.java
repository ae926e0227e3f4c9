// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptorFactory).
// Makes default-marker descriptors that keep their hue.
package com.google.android.gms.maps.model;

/**
 * Creates marker icons.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * The default marker tinted with the given hue.
     *
     * @throws IllegalArgumentException if the hue is outside [0, 360)
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue >= 360) {
            throw new IllegalArgumentException("Hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(hue);
    }
}

// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate).
// A camera move, applied to the map's current camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory. Unset parts keep the current camera's values.
 */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this move, starting from the current one. */
    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        CameraPosition.Builder builder = CameraPosition.builder(current);
        if (target != null) {
            builder.target(target);
        }
        if (zoom != null) {
            builder.zoom(zoom);
        }
        return builder.build();
    }
}

// Stand-in for Google Play services Maps (com.google.android.gms.maps.MapView).
// A plain FrameLayout holding a GoogleMap stand-in; the host forwards its lifecycle.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holding a map. getMapAsync may come before onCreate: callbacks are queued and posted to
 * the main looper once the view is created and resumed.
 */
public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private final GoogleMap map = new GoogleMap(this);
    private boolean created;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliverPending();
    }

    /** The map of this view, as getMapAsync gives it. */
    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        // savedInstanceState is unused, so no map state is restored from it, unlike the library's
        // MapView, which restores from its saved bundle.
        created = true;
        deliverPending();
    }

    public void onResume() {
        resumed = true;
        map.onResume();
        deliverPending();
    }

    public void onPause() {
        resumed = false;
        map.onPause();
    }

    public void onDestroy() {
        destroyed = true;
        pending.clear();
        map.onPause();
    }

    private void deliverPending() {
        if (!created || !resumed || destroyed) {
            return;
        }
        for (final OnMapReadyCallback callback : pending) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        callback.onMapReady(map);
                    }
                }
            });
        }
        pending.clear();
    }
}

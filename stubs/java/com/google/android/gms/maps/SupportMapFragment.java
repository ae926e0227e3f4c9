// Stand-in for Google Play services Maps (com.google.android.gms.maps.SupportMapFragment).
// A support-library fragment that shows a plain empty view and holds a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment holding a map. getMapAsync callbacks are posted to the main looper once the fragment
 * is resumed (at once if it already is).
 */
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private final GoogleMap map = new GoogleMap(null);
    private boolean resumed;
    private boolean destroyed;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns an empty FrameLayout, while the library's fragment returns a view that draws the
        // map.
        View view = new FrameLayout(inflater.getContext());
        map.setView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        map.onResume();
        for (OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
    }

    @Override
    public void onPause() {
        resumed = false;
        map.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        pending.clear();
        map.onPause();
        super.onDestroy();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (resumed) {
            post(callback);
        } else {
            pending.add(callback);
        }
    }

    /** The map of this fragment, as getMapAsync gives it. */
    public GoogleMap getMap() {
        return map;
    }

    private void post(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}

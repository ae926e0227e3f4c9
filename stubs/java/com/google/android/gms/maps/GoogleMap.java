// Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMap).
// Draws nothing: it keeps what the code gives it (markers, polylines, camera, padding, style,
// traffic, location source, listeners) and exposes it through getters. Callbacks come later on
// the main looper, as the library's do.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a SupportMapFragment or MapView. The camera starts at (0, 0), zoom 2.
 */
public final class GoogleMap {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private MapStyleOptions mapStyle;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private boolean sourceActive;
    private boolean paused = true;
    private volatile Location myLocation;
    private OnMapClickListener onMapClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private View view;

    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            };

    GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    /** The host (fragment or MapView) was resumed: an enabled location source is activated. */
    void onResume() {
        paused = false;
        activateSourceIfNeeded();
    }

    /** The host was paused or destroyed: the location source is deactivated. */
    void onPause() {
        paused = true;
        deactivateSource();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition);
        notifyCameraChange(0, null);
    }

    /** No animation is drawn: the camera is at its end at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The camera is at its end at once; the camera listener and the callback's onFinish are
     * called on the main looper after durationMs.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // A later camera move does not interrupt this one, so onCancel is never called; the
        // library calls it when another camera move or stopAnimation cuts the animation short.
        cameraPosition = update.apply(cameraPosition);
        notifyCameraChange(durationMs, callback);
    }

    private void notifyCameraChange(long delayMs, final CancelableCallback callback) {
        final CameraPosition position = cameraPosition;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = onCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(position);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }, delayMs);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers added so far, in order. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The polylines added so far, in order. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /**
     * Sets the style (null clears it).
     *
     * @return false, keeping the previous style, if the JSON is not a style array
     */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException | NullPointerException e) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /**
     * Replaces the location source; the previous one is deactivated. A new one is activated
     * (once) while the my-location layer is enabled and the host is resumed.
     */
    public void setLocationSource(LocationSource source) {
        if (source == locationSource) {
            return;
        }
        deactivateSource();
        locationSource = source;
        activateSourceIfNeeded();
    }

    public LocationSource getLocationSource() {
        return locationSource;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check and no built-in provider: the library throws
        // SecurityException without location permission and, when no source is set, uses its own
        // provider; here a fix comes only from a LocationSource that was set.
        myLocationEnabled = enabled;
        if (enabled) {
            activateSourceIfNeeded();
        } else {
            deactivateSource();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last fix the location source gave, or null (also while the layer is disabled). */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    private void activateSourceIfNeeded() {
        if (!sourceActive && !paused && myLocationEnabled && locationSource != null) {
            sourceActive = true;
            locationSource.activate(locationListener);
        }
    }

    private void deactivateSource() {
        if (sourceActive) {
            sourceActive = false;
            locationSource.deactivate();
        }
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** The padding as {left, top, right, bottom}. */
    public int[] getPadding() {
        return padding.clone();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        // The listener is only kept: no taps reach this stub, so it is never called, unlike with
        // the library.
        onMapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public OnCameraChangeListener getOnCameraChangeListener() {
        return onCameraChangeListener;
    }

    /** There are no tiles to load: the callback is called once, on the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /**
     * Calls back on the main looper with the map view drawn into a bitmap, or null when the view
     * has no size yet.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The bitmap shows only the host view's own drawing, with no map, markers or
                // polylines, where the library's snapshot renders the map itself.
                Bitmap bitmap = null;
                if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** Called when the user taps the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Called after the camera has moved. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Called once when the map has finished loading. */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** Receives the result of snapshot(). */
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** Told when an animateCamera call ends. */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}

// Stand-in for the Google Maps Android SDK (play-services-maps): the map of a MapView. It keeps
// the camera, markers, polylines and listeners. A camera move takes effect at once; its end is
// reported on the main thread after the animation time (camera listener, then the callback), a
// newer move or a touch cancels a pending one, and a map whose view is detached drops it.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnCameraChangeListener onCameraChangeListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;
    private Runnable pendingEnd;
    private CancelableCallback pendingCallback;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 300, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        CameraPosition next = update.apply(this);
        stopAnimation();
        camera = next;
        view.invalidate();
        pendingCallback = callback;
        pendingEnd = () -> {
            pendingEnd = null;
            pendingCallback = null;
            if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
            if (callback != null) callback.onFinish();
        };
        handler.postDelayed(pendingEnd, durationMs);
    }

    /** Cancels a camera move whose end is not reported yet. */
    void stopAnimation() {
        if (pendingEnd == null) return;
        CancelableCallback callback = pendingCallback;
        dropAnimation();
        if (callback != null) callback.onCancel();
    }

    /** Forgets a camera move whose end is not reported yet: a map that is gone reports nothing. */
    void dropAnimation() {
        handler.removeCallbacks(pendingEnd);
        pendingEnd = null;
        pendingCallback = null;
    }

    /** Drags the camera target by a screen distance, as a finger on the map does. */
    void scrollBy(float dx, float dy) {
        Point centre = getProjection().toScreenLocation(camera.target);
        camera = new CameraPosition.Builder()
                .target(getProjection().fromScreenLocation(new Point(Math.round(centre.x + dx), Math.round(centre.y + dy))))
                .zoom(camera.zoom).build();
        view.invalidate();
    }

    /** A tap within 24 dp of a visible marker clicks the nearest one. */
    void tap(float x, float y) {
        Marker hit = null;
        double best = 24 * density();
        for (Marker marker : markers) {
            Point p = getProjection().toScreenLocation(marker.getPosition());
            double d = Math.hypot(p.x - x, p.y - y);
            if (marker.isVisible() && d <= best) {
                hit = marker;
                best = d;
            }
        }
        if (hit != null && onMarkerClickListener != null) onMarkerClickListener.onMarkerClick(hit);
    }

    public Projection getProjection() {
        return new Projection(camera, density(), view.getWidth(), view.getHeight(), padding);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    int innerWidth() {
        return view.getWidth() - padding[0] - padding[2];
    }

    int innerHeight() {
        return view.getHeight() - padding[1] - padding[3];
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }
}

// Stand-in for the Google Maps Android SDK (play-services-maps) MapView: a plain FrameLayout that
// holds one GoogleMap, draws its markers as dots and its polylines as strokes, pans the camera
// when dragged, reports a tap on a marker and stops the map's camera move when detached.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;
    private boolean dragged;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This does nothing here, while in the Maps SDK the map only works once the activity's
     * lifecycle calls are forwarded to the view.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public GoogleMap getMap() {
        return map;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * Only one-finger drags and taps are handled here; pinch zoom and the other gestures of the
     * Maps SDK do nothing, and every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                map.stopAnimation();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                map.scrollBy(lastX - event.getX(), lastY - event.getY());
                dragged = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged) map.moveCamera(CameraUpdateFactory.newCameraPosition(map.getCameraPosition()));
                else if (event.getActionMasked() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        map.dropAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Projection projection = map.getProjection();
        for (Polyline polyline : map.polylines) {
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            Point previous = null;
            for (LatLng point : polyline.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (previous != null) canvas.drawLine(previous.x, previous.y, p.x, p.y, paint);
                previous = p;
            }
        }
        paint.setColor(Color.DKGRAY);
        for (Marker marker : map.markers) {
            if (!marker.isVisible()) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            canvas.drawCircle(p.x, p.y, 6 * map.density(), paint);
        }
        super.dispatchDraw(canvas);
    }
}

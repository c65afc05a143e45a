/*
 * Wraps a Google Maps MapView for the service request screen. init either asks for location
 * permission or, once permission is granted, attaches the touch wrapper and the camera listener,
 * configures the map and shows it. Helper methods create or move plain, favorite and taxi markers;
 * they scale icons from drawable resources and animate moves by linear interpolation on a Handler.
 * The touch callbacks and the camera callback share per-gesture flags, so the listener hears
 * onDraggingStart at most once per touch, onDraggingEnd on each release, and
 * onCameraPositionChanged at most once between touch-downs.
 */
package com.renneren.user.ui.view.servicerequest;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;
import com.renneren.user.ui.view.map.TouchableWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * MapManager class
 *
 * Manages the map of the service request view
 */
public class MapManager {

    /**
     * MapManager listener
     */
    public interface MapManagerListener {
        void onCameraPositionChanged(CameraPosition position);  // On CameraPosition changed delegate method
        void onDragging();                                      // On dragging delegate method
        void onDraggingStart();                                 // On dragging start delegate method
        void onDraggingEnd(boolean positionChanged);            // On dragging end delegate method
    }

    /**
     * map and googleMapView stay null if permission was missing when init ran, and destroy sets
     * them back to null.
     */
    private GoogleMap map;
    private MapView googleMapView;
    private DRActivity drActivity;
    private DRView drView;
    /**
     * Per-gesture state. onTouchDown resets all of it and records the camera target; touchDown is
     * cleared on release.
     */
    private boolean touchDown, cameraChanged, cameraChangeNotified, draggingNotified;
    /**
     * Holds the camera target recorded at touch-down and again at drag start; onTouchUp compares
     * the current target with it.
     */
    private LatLng lastCameraPositionLocation;

    private MapManagerListener mapManagerListener;              // Reference to the MapManagerListener

    //-------------------------------------------------------------------------------------------
    // Life cycle
    //-------------------------------------------------------------------------------------------

    /**
     * Constructor
     * @param drActivity The DRActivity
     */
    public MapManager(DRActivity drActivity, DRView view) {
        this.drActivity = drActivity;
        this.drView = view;
        // init runs only from this constructor, so a manager built before permission was granted
        // keeps a null map.
        init();
    }

    /**
     * init method
     */
    private void init() {

        // Ask for location permission
        if (ActivityCompat.checkSelfPermission(drActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(drActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This branch is taken only when both fine and coarse location are denied; either one
            // granted leads to the setup below.
            drActivity.requestPermissions();
        } else {
            // Set up map listeners
            TouchableWrapper mapWrapper = (TouchableWrapper) drView.findViewById(R.id.map_view_touchable_wrapper);
            // The wrapper around the map reports touch-down, drag and touch-up to onTouchListener.
            mapWrapper.setOnTouchListener(onTouchListener);
            googleMapView = (MapView) drView.findViewById(R.id.map_view);
            // The MapView must receive onCreate, with the activity's saved bundle, before getMap
            // is called; onResume at the end starts it drawing.
            googleMapView.onCreate(drActivity.bundle);
            map = googleMapView.getMap();

            // Initialising Maps makes factories such as BitmapDescriptorFactory usable for the
            // marker icons created later.
            MapsInitializer.initialize(drActivity);
            map.setOnCameraChangeListener(onCameraChangeListener);
            // Enabling my-location requires location permission, which this branch guarantees.
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(true);

            // Show map
            googleMapView.onResume();
        }
    }

    //-------------------------------------------------------------------------------------------
    // Getters/Setters
    //-------------------------------------------------------------------------------------------

    /**
     * getMap method
     * @return GoogleMap The GoogleMap
     */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * getGoogleMapView method
     * @return MapView The GoogleMapView
     */
    public MapView getGoogleMapView() {
        return googleMapView;
    }

    /**
     * setCameraPosition method
     * @param center The center position
     * @param zoom The zoom
     * @param completion The callback method
     */
    public void setCameraPosition(LatLng center, float zoom, final Runnable completion) {
        // A null center does nothing, and completion is not run.
        if (center != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(center)      // Sets the center of the map
                    .zoom(zoom)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            try {
                // The animation lasts 300 ms. completion runs only from onFinish, so an animation
                // that is cancelled, for example by a user gesture, never runs it. A null map
                // throws, and the exception is caught and printed.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 300, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (completion != null)
                            completion.run();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * addMarker method
     * @param center The center position
     * @param marker The marker
     * @param title The title
     * @param imageSrc The markerImage resource
     *
     */
    public Marker addMarker(LatLng center, Marker marker, String title, int imageSrc, boolean animated) {
        // A null center returns the marker that was passed in, unchanged and possibly null.
        if (center != null) {
            Bitmap bitmap = null;
            // With imageSrc 0 a marker keeps its icon, and a new one the default. Otherwise the
            // icon is 36 dp wide and 1.4 times as tall; for example, 100 px becomes a 100 x 140
            // bitmap.
            if (imageSrc != 0) {
                int width;
                bitmap = BitmapFactory.decodeResource(drActivity.getResources(), imageSrc);
                width = com.renneren.user.ui.view.map.MapView.pxFromDp(drActivity, 36);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, (int) (width * 1.4), false);
            }

            // A null marker creates a new map marker; otherwise the given marker is reused and
            // moved.
            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions().position(center).title(title);
                if (bitmap != null)
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                marker = map.addMarker(markerOptions);
            } else {
                if (bitmap != null)
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                if (animated)
                    try {
                        // If animateMarker throws, the exception is only printed and the marker
                        // stays where it was.
                        animateMarker(marker, center, map, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else
                    marker.setPosition(center);
            }
        }

        // Callers keep the returned marker and pass it back in, so later calls move it instead of
        // adding another one.
        return marker;
    }

    /**
     * addFavoriteMarker method
     * @param center The center position
     * @param title The title
     * @param imageSrc The markerImage resource
     *
     */
    public Marker addFavoriteMarker(LatLng center, String title, int imageSrc) {

        // Unlike addMarker, this method always creates a new marker and returns null when center
        // is null.
        Marker marker = null;

            if (center != null) {
                Bitmap bitmap = null;
                if (imageSrc != 0) {
                    int height;
                    bitmap = BitmapFactory.decodeResource(drActivity.getResources(), imageSrc);
                    height = com.renneren.user.ui.view.map.MapView.pxFromDp(drActivity, 30);
                    // The icon is a 30 dp square; for example, 90 px gives a 90 x 90 bitmap.
                    bitmap = Bitmap.createScaledBitmap(bitmap, height, height, false);
                }

                    // With anchor (0.5, 0.7), the point at the icon's horizontal middle and 70% of
                    // its height sits on the location.
                    MarkerOptions markerOptions = new MarkerOptions().position(center).anchor(0.5f, 0.7f).title(title);
                    if (bitmap != null)
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    marker = map.addMarker(markerOptions);
            }
            return marker;
    }

    /**
     * addTaxiMarker method
     * @param center The center position
     * @param marker The marker
     * @param imageSrc The markerImage resource
     *
     */
    public Marker addTaxiMarker(LatLng center, Marker marker, int imageSrc) {
        if (center != null) {
            Bitmap bitmap = null;
            // The taxi icon is 25 dp wide and 1.4 times as tall; for example, 70 px gives a 70 x
            // 98 bitmap.
            if (imageSrc != 0) {
                int width;
                bitmap = BitmapFactory.decodeResource(drActivity.getResources(), imageSrc);
                width = com.renneren.user.ui.view.map.MapView.pxFromDp(drActivity, 25);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, (int)(width*1.4), false);
            }

            if (marker == null) {
                // With anchor (0.5, 0.5), the icon's center sits on the position.
                MarkerOptions markerOptions = new MarkerOptions().position(center).anchor(0.5f,0.5f);
                if(bitmap != null)
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                marker = map.addMarker(markerOptions);
            } else {
                if (bitmap != null)
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                // animateMarker only posts its first frame, which runs after this method returns,
                // so marker.getPosition() below still reads the old position.
                try {
                    animateMarker(marker, center, map, 1000);

                    Location oldPosition = new Location("");
                    oldPosition.setLatitude(marker.getPosition().latitude);
                    oldPosition.setLongitude(marker.getPosition().longitude);

                    Location newPosition = new Location("");
                    newPosition.setLatitude(center.latitude);
                    newPosition.setLongitude(center.longitude);

                    // distanceTo is in metres, so the marker turns only after a move of more than
                    // 20 m; a 5 m change keeps the current heading. The bearing is in degrees east
                    // of true north.
                    if(oldPosition.distanceTo(newPosition) > 20) {
                        float bearing = oldPosition.bearingTo(newPosition);
                        MapMarkerManager.rotateMarker(marker, bearing);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After any failure, the marker jumps straight to the target without
                    // animating.
                    marker.setPosition(center);
                }
            }
        }
        return marker;
    }

    /**
     * animateMarker method
     * @param marker The marker
     * @param toPosition The position
     * @param map The map
     * @param duration The duration
     *
     */
    public static void animateMarker(final Marker marker, final LatLng toPosition, final GoogleMap map, final long duration) throws NullPointerException {

        // The Handler is bound to the calling thread's Looper, so this method must be called from
        // a thread that has one.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        // The start position is converted to a screen point and back, so the animation begins at
        // the projected location of the marker.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // The fraction t is elapsed time over duration, and the linear interpolator
                    // returns it unchanged; for example, 150 ms of a 300 ms move gives t = 0.5,
                    // the midpoint of latitude and longitude.
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    // A new frame is scheduled about every 16 ms, so a 1000 ms move takes about 62
                    // frames.
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        // On the last frame t can exceed 1, so the marker is set exactly on the
                        // target.
                        marker.setPosition(toPosition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * getMapManagerListener method
     * @return MapManagerListener The MapManagerListener
     */
    public MapManagerListener getMapManagerListener() {
        return mapManagerListener;
    }

    /**
     * setMapManagerListener method
     * @param mapManagerListener The MapManagerListener
     */
    public void setMapManagerListener(MapManagerListener mapManagerListener) {
        this.mapManagerListener = mapManagerListener;
    }

    //-------------------------------------------------------------------------------------------
    // Touch listeners
    //-------------------------------------------------------------------------------------------

    /**
     * TouchableWrapper TouchListener
     */
    private final TouchableWrapper.OnTouchListener onTouchListener = new TouchableWrapper.OnTouchListener() {
        @Override
        public void onDrag() {

            // Notify listener
            if (mapManagerListener != null)
                mapManagerListener.onDragging();

            // onDragging fires for every drag event. Only the first drag after a touch-down
            // records the camera target and fires onDraggingStart.
            if (touchDown && !draggingNotified) {
                lastCameraPositionLocation = map.getCameraPosition().target;
                draggingNotified = true;

                // Notify listener
                if (mapManagerListener != null)
                    mapManagerListener.onDraggingStart();
            }
        }

        @Override
        public void onTouchDown() {

            drActivity.dismissKeyBoard();
            // Every touch starts a new gesture: the target is recorded and all four flags are
            // reset.
            lastCameraPositionLocation = map.getCameraPosition().target;
            cameraChanged = false;
            touchDown = true;
            cameraChangeNotified = false;
            draggingNotified = false;
        }

        @Override
        public void onTouchUp() {

            // Notify listener
            if (mapManagerListener != null)
                mapManagerListener.onDraggingEnd(!map.getCameraPosition().target.equals(lastCameraPositionLocation));

            touchDown = false;

            // Camera changes made while the finger was down were held back by onCameraChange, and
            // are reported here once on release.
            if (cameraChanged && !cameraChangeNotified) {
                cameraChangeNotified = true;

                // Notify listener
                if (mapManagerListener != null)
                    mapManagerListener.onCameraPositionChanged(map.getCameraPosition());
            }
        }
    };

    /**
     * CameraPosition CameraListener
     */
    private final GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

            // The change is recorded even while the map is touched, so onTouchUp can report it.
            cameraChanged = true;

            // Notify listener only while the user is not touching the map
            if (!touchDown && !cameraChangeNotified) {
                // This flag stays set until the next onTouchDown, so later camera moves, such as
                // those from setCameraPosition, are not reported until the user touches the map
                // again.
                cameraChangeNotified = true;

                // Notify listener
                if (mapManagerListener != null)
                    mapManagerListener.onCameraPositionChanged(map.getCameraPosition());
            }

        }
    };

    //-------------------------------------------------------------------------------------------
    // Clean
    //-------------------------------------------------------------------------------------------

    public void destroy() {
        // After this, getMap and getGoogleMapView return null, and the marker and camera methods
        // cannot use the map.
        map = null;
        googleMapView = null;
    }
}

/*
 * Keeps the Google Map's taxi markers in step with the nearby-taxi service. updateMarkers starts
 * at most one request at a time. Its callback parses the JSON reply into TaxiMapMarker entries and
 * passes them to update, which moves, reuses, adds or deletes Marker objects so that only taxis
 * inside the visible region are drawn. markersOnMap holds the map's Marker objects and
 * currentMapMarkers holds the taxi entries drawn in the latest pass; the info window adapter reads
 * the latter to fill its view. Marker moves and turns are animated with Handler callbacks posted
 * every 16 ms, and after removeAllMarkers, update stops changing the map.
 */
package com.renneren.user.ui.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.client.entity.TaxiMapMarker;
import com.renneren.entity.Service;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.user.R;
import com.renneren.util.JSONSerializer;
import com.renneren.util.MapMarkers;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MapMarkerManager implements GoogleMap.OnMarkerClickListener {

    private DRActivity drActivity;
    private GoogleMap map;

    /**
     * Set by removeAllMarkers and never cleared in this class; update checks it so that replies
     * arriving afterwards leave the map alone.
     */
    private boolean removed;
    private boolean newUpdateRequest;
    /**
     * True while a nearby-taxi request is in flight; updateMarkers starts a new request only when
     * it is false, and the request callback clears it.
     */
    private boolean updating;

    /**
     * Marker objects this class has placed on the map; update compares the new list against it,
     * and removeAllMarkers empties it.
     */
    private List<Marker> markersOnMap = new ArrayList<>();
    /**
     * Taxi entries that ended up with a drawn marker in the latest update; it is rebuilt on each
     * update and searched by the info window adapter.
     */
    private List<TaxiMapMarker> currentMapMarkers = new ArrayList<>();
    private final Location currentLocation = new Location("");

    public MapMarkerManager(DRActivity drActivity, GoogleMap map, ProgressBar progressBar) {
        this.drActivity = drActivity;
        this.map = map;
    }

    /**
     * The position is stored on every call, but the query runs only when no earlier request is
     * pending. A call made while one is in flight is dropped, not queued, so the map catches up on
     * the first call after the reply arrives.
     */
    public void updateMarkers(final Context context,
                              Service.Type serviceType,
                              double latitude,
                              double longitude,
                              int minVehicleModel,
                              boolean carVisible,
                              boolean vanVisible,
                              float minDriverRating,
                              float minVehicleRating,
                              boolean enablePremium,
                              boolean enablePlus) {
        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);

        if (!updating) {
            updating = true;

            getNearbyTaxis(context,
                    serviceType,
                    latitude,
                    longitude,
                    minVehicleModel,
                    carVisible,
                    vanVisible,
                    minDriverRating,
                    minVehicleRating,
                    enablePremium,
                    enablePlus);
        }
    }

    private void getNearbyTaxis(final Context context,
                                Service.Type serviceType,
                                double latitude,
                                double longitude,
                                int minVehicleModel,
                                boolean carVisible,
                                boolean vanVisible,
                                float minDriverRating,
                                float minVehicleRating,
                                boolean enablePremium,
                                boolean enablePlus) {

        // Short keys sent as parameters of the GET request to the nearby-taxis endpoint; the enum
        // and boxed values are handed to Communicator as they are.
        Map<String, Object> params = new HashMap<>();
        params.put("type", serviceType);
        params.put("lat", latitude);
        params.put("lon", longitude);
        params.put("mod", minVehicleModel);
        params.put("car", carVisible);
        params.put("van", vanVisible);
        params.put("drvrat", minDriverRating);
        params.put("vhcrat", minVehicleRating);
        params.put("pre", enablePremium);
        params.put("plus", enablePlus);

        Communicator.sendGetRequest(params, Strings.SERVICE_NEARBY_TAXIS, new Communicator.CommunicatorDelegate() {
            @SuppressWarnings("unchecked")
            @Override
            public void handle(boolean success, String result) {
                // The reply must be a JSON array of objects; a non-array reply or a non-object
                // element throws ClassCastException, which discards the whole batch and leaves the
                // markers as they were.
                if (result != null) {
                    try {
                        List<TaxiMapMarker> taxiMapMarkers = new ArrayList<>();
                        JSONArray jsonArray = (JSONArray) new JSONParser().parse(result);
                        for (Object obj : jsonArray) {
                            TaxiMapMarker taxi = JSONSerializer.toObject((JSONObject) obj, TaxiMapMarker.class);
                            taxiMapMarkers.add(taxi);
                        }

                        // Only a fully parsed list reaches update, so a partly read batch never
                        // removes markers.
                        MapMarkerManager.this.update(context, taxiMapMarkers);
                    } catch (ParseException | ClassCastException e) {
                        e.printStackTrace();
                    }
                }
                // Runs for a null result, a ParseException, a reply that is not an array and a
                // successful update alike, so a failed request never blocks later ones.
                updating = false;
            }
        });
    }

    /**
     * Reconciles the drawn markers with a fresh list. The visible region is read once up front, so
     * a camera move during the pass is not seen until the next update. currentMapMarkers is
     * emptied after MapMarkers.replaceMapMarkers and refilled only with entries that get a marker
     * in this pass.
     */
    private void update(Context context, List<TaxiMapMarker> mapMarkers) {
        if (!removed) {
            LatLngBounds visibleRegion = map.getProjection().getVisibleRegion().latLngBounds;
            MapMarkers.replaceMapMarkers(mapMarkers, currentMapMarkers);
            currentMapMarkers.clear();

            // A marker with no matching entry in the new list is stale; it is held here as a
            // candidate for reuse rather than removed at once.
            List<Marker> markersToRemove = new ArrayList<>();
            for (Marker marker : markersOnMap) {
                TaxiMapMarker mapMarker = MapMarkers.findMapMarker(marker, mapMarkers);
                if (mapMarker == null) {
                    markersToRemove.add(marker);
                }
            }

            // Each taxi inside the visible region either moves its existing marker, takes over a
            // stale one or gets a new one, while a taxi outside the region loses its marker
            // straight away.
            for (TaxiMapMarker mapMarker : mapMarkers) {
                if (visibleRegion.contains(new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude()))) {

                    Marker marker = MapMarkers.findMarker(mapMarker, markersOnMap);
                    if (marker == null) {
                        if (markersToRemove.size() > 0) {
                            // Reuse a marker that is no longer needed instead of creating a new one
                            Marker markerToMove = markersToRemove.get(0);
                            animateMarker(markerToMove, new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude()), false);
                            mapMarker.setOnMapId(markerToMove.getId());
                            markerToMove.setTitle(getTime(mapMarker.getDistance()) + " min.");
                            // Taking the marker out of markersToRemove is what keeps it on the map
                            // and in markersOnMap after the final removeAll.
                            markersToRemove.remove(markerToMove);
                            currentMapMarkers.add(mapMarker);
                        } else {
                            // addMarker returns null for a coordinate of exactly 0, and such a
                            // taxi is then neither tracked nor drawn.
                            Marker addedMarker = addMarker(context, mapMarker);
                            if (addedMarker != null) {
                                addedMarker.setFlat(false);
                                addedMarker.setTitle(getTime(mapMarker.getDistance()) + " min.");
                                addedMarker.setVisible(true);
                                mapMarker.setOnMapId(addedMarker.getId());
                                markersOnMap.add(addedMarker);
                                currentMapMarkers.add(mapMarker);
                            }
                        }
                    } else {
                        animateMarker(marker, new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude()), false);
                        marker.setTitle(getTime(mapMarker.getDistance()) + " min.");
                        currentMapMarkers.add(mapMarker);
                    }
                } else {
                    Marker marker = MapMarkers.findMarker(mapMarker, markersOnMap);
                    if (marker != null) {
                        marker.remove();
                        markersOnMap.remove(marker);
                    }
                }
            }

            // Stale markers that were not reused are deleted from the map and then from the
            // tracked list.
            for (Marker marker : markersToRemove) {
                marker.remove();
            }
            markersOnMap.removeAll(markersToRemove);
        }
    }

    /**
     * Builds a marker whose icon depends on the taxi type: BASIC gets one drawable and every other
     * type gets the other. Returns null when the entry is null or its latitude or longitude is
     * exactly 0. The icon is scaled to 35 dp tall and 0.7 of that wide; at density 2.0 that is 70
     * px by 49 px.
     */
    private Marker addMarker(Context context, TaxiMapMarker mapMarker) {
        Marker marker = null;
        if (mapMarker != null) {
            if (mapMarker.getLatitude() != 0 && mapMarker.getLongitude() != 0) {
                LatLng latLng = new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude());
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), Service.Type.BASIC.equals(mapMarker.getType()) ? R.drawable.carroamarillo : R.drawable.carronegro);
                int markerHeight = pxFromDp(context, 35);
                Log.e("markerHeight", "" + markerHeight);
                icon = Bitmap.createScaledBitmap(icon, (int) (markerHeight * 0.7), markerHeight, false);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(icon));
                marker = map.addMarker(markerOptions);
            }
        }
        return marker;
    }

    /**
     * Divides the distance by 1000, multiplies by 3 and truncates to whole minutes: 2500 gives 7,
     * while 200 gives 0.6, which truncates to 0 and is raised to the floor of 3. The result
     * becomes the marker title "N min.".
     */
    private int getTime(double distance) {
        int time = (int) ((distance / 1000) * 3);
        if (time == 0) {
            time = 3;
        }
        return time;
    }

    public static int dpFromPx(Context context, final int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The cast truncates toward zero, so 35 dp at density 1.5 gives 52 px.
     */
    public static int pxFromDp(Context context, final int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Slides the marker linearly to toPosition over 800 ms, one step every 16 ms, on the thread
     * whose Looper backs the new Handler, so it must be called on a Looper thread such as the main
     * thread. A move longer than 20 metres also turns the marker toward the bearing of travel and
     * centres its anchor so it turns about its middle. At the end the marker is shown or hidden
     * according to hideMarker.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        Location oldPosition = new Location("");
        oldPosition.setLatitude(marker.getPosition().latitude);
        oldPosition.setLongitude(marker.getPosition().longitude);

        Location newPosition = new Location("");
        newPosition.setLatitude(toPosition.latitude);
        newPosition.setLongitude(toPosition.longitude);

        if (oldPosition.distanceTo(newPosition) > 20) {
            float bearing = oldPosition.bearingTo(newPosition);
            marker.setAnchor(0.5f, 0.5f);
            rotateMarker(marker, bearing);
        }

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        // The start is found by projecting the marker to a screen point and back, which snaps it
        // to a pixel of the current camera.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 800;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator
                            .getInterpolation((float) elapsed
                                    / duration);
                    // Linear blend of latitude and longitude; at t of 0.5 the marker sits halfway
                    // between the start and the target.
                    double lng = t * toPosition.longitude + (1 - t)
                            * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t)
                            * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    // Once the elapsed time reaches 800 ms, t is at least 1, so no further frame
                    // is posted and only the final visibility is applied.
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }
                    }
                } catch (Exception ex) {
                    // An exception in a frame ends the animation, since that frame posts no
                    // successor.
                    System.out.println("animateMarker Exception");
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns the marker from its current rotation to toRotation over 1000 ms, also in 16 ms steps;
     * Location.bearingTo gives degrees east of true north, between -180 and 180.
     */
    private void rotateMarker(final Marker marker, final float toRotation) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final float startRotation = marker.getRotation();
        final long duration = 1000;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);

                float rot = t * toRotation + (1 - t) * startRotation;

                // When the blended angle is below -180 only half of it is applied, so -200 is set
                // as -100; otherwise the blend is used directly.
                marker.setRotation(-rot > 180 ? rot / 2 : rot);
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Deletes every tracked marker and sets removed, after which update leaves the map alone even
     * if a reply is still on its way.
     */
    public void removeAllMarkers() {
        removed = true;
        if (markersOnMap.size() > 0) {
            for (Marker marker : markersOnMap) {
                marker.remove();
            }
            markersOnMap.clear();
        }
    }

    /**
     * Supplies the whole info window for a marker, filled from the taxi entry matched in
     * currentMapMarkers; if no entry matches, the outer catch leaves the layout's default
     * contents. A model of 0 or less hides the model row, and a null vehicle type falls back to
     * the CAR name after the inner catch absorbs the failed lookup.
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            View view = drActivity.getLayoutInflater().inflate(R.layout.view_marker_info_window, null);
            try {
                TaxiMapMarker taxiMapMarker = MapMarkers.findMapMarker(marker, currentMapMarkers);
                ((TextView) view.findViewById(R.id.plate_text_view)).setText(taxiMapMarker.getPlate());
                if (taxiMapMarker.getModel() > 0) {
                    ((TextView) view.findViewById(R.id.model_text_view)).setText(taxiMapMarker.getModel() + "");
                } else {
                    view.findViewById(R.id.model_text_view_container).setVisibility(View.GONE);
                }

                try {
                    ((TextView) view.findViewById(R.id.vehicle_text_view)).setText(taxiMapMarker.getVehicleType().getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (taxiMapMarker.getVehicleType() == null)
                    ((TextView) view.findViewById(R.id.vehicle_text_view)).setText(Taxi.VehicleType.CAR.getName());
                ((RatingBar) view.findViewById(R.id.vehicle_rating_bar)).setRating(taxiMapMarker.getRating());
                ((RatingBar) view.findViewById(R.id.driver_rating_bar)).setRating(taxiMapMarker.getDriverRating());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    /**
     * Returning true consumes the click, so the map neither centres on the marker nor opens its
     * info window by default.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }
}

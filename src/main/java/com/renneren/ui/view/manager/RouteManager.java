/*
 * Requests a route between two points through the location-layer RouteManager and either draws the
 * first result as a map polyline or hands it straight to the caller. A volatile request counter
 * makes earlier callbacks stale once a later request starts, so only the newest request delivers a
 * route and older ones get null. Drawn routes are kept in the routes list so that clearRoutes can
 * later remove them from the map. Failures show an alert dialog and also report null to the
 * completion.
 */
package com.renneren.ui.view.manager;

import android.app.Activity;
import android.app.AlertDialog;

import com.renneren.location.Route;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class RouteManager {

    /**
     * Incremented once per calculateRoute; callbacks compare their captured id with it to detect a
     * newer request.
     */
    private volatile int routeRequestId;
    public GoogleMap map;

    public List<Route> routes;
    public Activity activity;

    /**
     * Stroke width passed to each polyline when it is drawn.
     */
    public int polylineWidth = 12;

    public RouteManager(Activity activity, GoogleMap map) {
        this.activity = activity;
        this.map = map;
    }

    /**
     * Creates the list lazily on the first call; later calls remove each drawn polyline from the
     * map before emptying the list.
     */
    public void clearRoutes() {
        if (routes == null)
            routes = new ArrayList();
        else {
            for(Route route : routes)
                route.remove();
            routes.clear();
        }
    }

    public void calculateRoute(LatLng originLocation, LatLng destinationLocation, boolean isFinal, boolean drawRoute, int color, RouteCompletion completion) {
        // Captured in a final local so that the asynchronous callback can later compare it against
        // the counter.
        final int requestId = ++routeRequestId;
        // Only final requests clear earlier drawings; intermediate ones leave them on the map.
        if(isFinal)
            clearRoutes();
        // A newer request supersedes this one; its result is discarded
        if(requestId == routeRequestId) {
            com.renneren.location.RouteManager routeManager = new com.renneren.location.RouteManager(originLocation, destinationLocation, null);
            routeManager.generateRoutes(new com.renneren.location.RouteManager.RouteCallBack() {

                @Override
                public void onRoutesGenerated(String status, boolean success, List<Route> mRoutes, com.renneren.location.RouteManager.RouteCompletion routeCompletion) {
                    if (success) {
                        // Rechecked here because another calculateRoute may have run while this
                        // route was being generated.
                        if (requestId == routeRequestId) {
                            if (mRoutes != null && mRoutes.size() > 0) {
                                if (drawRoute)
                                    drawRoute(mRoutes.get(0), color, completion);
                                else
                                    completion.onRoutesGenerated(mRoutes.get(0));
                            } else {
                                // The no-route case shows a message and still completes with null.
                                new AlertDialog.Builder(activity)
                                        .setTitle("Error")
                                        .setMessage("No hemos encontrado una ruta para tu recorrido, int\u00e9ntalo nuevamente.")
                                        .setPositiveButton("Entendido", null)
                                        .show();
                                completion.onRoutesGenerated(null);
                            }
                        } else
                            completion.onRoutesGenerated(null);
                    } else {
                        // Generation failed; this is shown to the user as a connectivity message.
                        new AlertDialog.Builder(activity)
                                .setTitle("Error")
                                .setMessage("No ha sido posible procesar tu solicitud.\n\nAseg\u00farate de que cuentas con una conexi\u00f3n estable a internet e int\u00e9ntalo nuevamente.")
                                .setPositiveButton("Entendido", null)
                                .show();
                        completion.onRoutesGenerated(null);
                    }
                }
            }, false, null);
        } else
            completion.onRoutesGenerated(null);
    }

    /**
     * Runs on the UI thread because Google Maps polylines must be added from the main thread. If
     * routes is still null, because clearRoutes was never called or destroy ran, the add throws
     * after the polyline is drawn, and the catch reports null instead.
     */
    private void drawRoute(Route route, int color, RouteCompletion completion) {
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        route.generatePolyLine(map, color, polylineWidth);
                        routes.add(route);
                        completion.onRoutesGenerated(route);
                    } catch (Exception e) {
                        e.printStackTrace();
                        new AlertDialog.Builder(activity)
                                .setTitle("Error")
                                .setMessage("Ha ocurrido un error al calcular la ruta.\n\nVerifica que tienes una conexi\u00f3n estable a internet e int\u00e9ntalo nuevamente.")
                                .setPositiveButton("Entendido", null)
                                .show();
                        completion.onRoutesGenerated(null);
                    }
                }
            }
        );
    }

    /**
     * Callback that receives the chosen route, or null when the request failed, found nothing or
     * was superseded.
     */
    public interface RouteCompletion {
        void onRoutesGenerated(Route route);
    }

    /**
     * Drops the map and route list references; polylines already drawn are not removed here.
     */
    public void destroy() {
        this.map = null;
        this.routes = null;
    }

}

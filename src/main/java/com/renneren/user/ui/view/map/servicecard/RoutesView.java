/*
 * Shows the alternative routes between an origin and a destination, lets the user pick one, and
 * asks a delegate to draw them on a map. When the card appears, it asks a RouteManager for routes
 * between the stored endpoints and locks the screen until a callback delivers them. The callback
 * then rebuilds one RouteItemView per route and selects the first. Selecting a route erases every
 * drawn route, puts the chosen one first, notifies the status delegate and redraws. Routes are
 * fetched again only when no list exists yet or an endpoint's coordinates have changed.
 */
package com.renneren.user.ui.view.map.servicecard;

import android.view.View;
import android.view.ViewGroup;

import com.renneren.location.Coordinate;
import com.renneren.location.Route;
import com.renneren.location.RouteManager;
import com.renneren.ui.DRActivity;
import com.renneren.user.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutesView extends ServiceCardItemView implements View.OnClickListener {

    private ViewGroup routeContainer;
    /**
     * Routes from the last callback that returned at least one route. It stays null until then,
     * and the generate methods treat null as the sign that nothing has been fetched yet.
     */
    private List<Route> routes;
    /**
     * Position in routes of the chosen route, or -1 when none is chosen since the last reset.
     * routeCallBack resets it and selectRoute sets it.
     */
    private int selectedRouteIndex = -1;
    /**
     * Endpoints used for the last fetch, compared with new endpoints to decide whether to fetch
     * again.
     */
    private Coordinate origin;
    private Coordinate destination;
    /**
     * Kept in the same order as routes, so position i in both lists refers to the same route.
     */
    private List<RouteItemView> routeItemViews = new ArrayList<>();
    private RoutesViewDelegate routesViewDelegate;
    private RouteStatusDelegate routeStatusDelegate;
    /**
     * Endpoints set from outside and passed to the fetch each time the card appears.
     */
    private Coordinate originCoordinate;
    private Coordinate destinationCoordinate;

    public RoutesView(DRActivity drActivity, ViewGroup parentView, RoutesViewDelegate routesViewDelegate, RouteStatusDelegate routeStatusDelegate,View buttonView) {
        super(drActivity, parentView, R.layout.view_map_service_card_routes,buttonView);
        this.routesViewDelegate = routesViewDelegate;
        this.routeStatusDelegate = routeStatusDelegate;

        routeContainer = view.findViewById(R.id.route_container_view);
    }

    @Override
    public void didAppear(int lastIndex) {
        super.didAppear(lastIndex);

        if (this.routesViewDelegate != null) { this.routesViewDelegate.setTitle("Elige la ruta"); }
        // No waypoints and no completion are passed. If routes already exist for the same
        // endpoints, this only reselects and redraws the current route with zoom.
        this.generateRoutes(this.originCoordinate, this.destinationCoordinate,null,null);
    }
    @Override
    public void didDisappear() {
        super.didDisappear();
    }

    private void generateRoutes(Coordinate origin, Coordinate destination, List<String> wayPoints,RouteManager.RouteCompletion completion) {

        // First fetch: the endpoints are remembered and routes requested, and the screen stays
        // locked until routeCallBack unlocks it.
        if (this.routes == null) {
            this.drActivity.uiManager.lockScreen(true);
            this.origin = origin;
            this.destination = destination;

            RouteManager routeManager = new RouteManager(new LatLng(origin.getLatitude(), origin.getLongitude()), new LatLng(destination.getLatitude(), destination.getLongitude()), wayPoints);
            routeManager.generateRoutes(this.routeCallBack, true,completion);
        } else {
            // Fetch again only when old and new endpoints are all non-null and any latitude or
            // longitude differs. For example, if the origin is unchanged but the destination has
            // moved, routes are fetched again; otherwise the current route, or route 0 if none is
            // chosen, is selected again.
            if ((this.origin != null && origin != null && this.destination != null && destination != null) && (this.origin.getLatitude() != origin.getLatitude() || this.origin.getLongitude() != origin.getLongitude() || this.destination.getLatitude() != destination.getLatitude() || this.destination.getLongitude() != destination.getLongitude())) {
                this.drActivity.uiManager.lockScreen(true);
                this.origin = origin;
                this.destination = destination;

                RouteManager routeManager = new RouteManager(new LatLng(origin.getLatitude(), origin.getLongitude()), new LatLng(destination.getLatitude(), destination.getLongitude()), wayPoints);
                routeManager.generateRoutes(this.routeCallBack, true,completion);
            } else {
                //Select current route
                this.selectRoute(this.selectedRouteIndex == -1 ? 0 : this.selectedRouteIndex, true);
            }
        }
    }

    /**
     * Makes the same fetch decision as generateRoutes, but results go to routeCallBackNoZoom so
     * the map camera is left alone. With unchanged endpoints it hands the selected route to
     * completion instead of redrawing. If routes exist and any endpoint is null, it does nothing.
     */
    public void generateRoutesNoZoom(Coordinate origin, Coordinate destination, List<String> wayPoints,RouteManager.RouteCompletion completion) {
        if (this.routes == null) {
            this.drActivity.uiManager.lockScreen(true);
            this.origin = origin;
            this.destination = destination;

            RouteManager routeManager = new RouteManager(new LatLng(origin.getLatitude(), origin.getLongitude()), new LatLng(destination.getLatitude(), destination.getLongitude()), wayPoints);
            routeManager.generateRoutes(this.routeCallBackNoZoom, true,completion);
        } else {
            if (this.origin != null && origin != null && this.destination != null && destination != null) {
                if (this.origin.getLatitude() != origin.getLatitude() || this.origin.getLongitude() != origin.getLongitude() || this.destination.getLatitude() != destination.getLatitude() || this.destination.getLongitude() != destination.getLongitude()) {
                    // The old index belongs to the previous list, so it is cleared before the new
                    // one arrives.
                    this.selectedRouteIndex = -1;
                    this.drActivity.uiManager.lockScreen(true);
                    this.origin = origin;
                    this.destination = destination;

                    RouteManager routeManager = new RouteManager(new LatLng(origin.getLatitude(), origin.getLongitude()), new LatLng(destination.getLatitude(), destination.getLongitude()), wayPoints);
                    routeManager.generateRoutes(this.routeCallBackNoZoom, true,completion);
                } else {

                    // With no route chosen (-1), the lookup throws, the exception is printed and
                    // completion is not run.
                    try {
                        completion.run(false,this.routes.get(this.selectedRouteIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * An empty result leaves the old routes and selection as they are. Otherwise the old routes
     * are erased, the list is replaced, the item views are rebuilt, and route 0 is selected with
     * zoom and passed to completion. The screen is unlocked in both cases.
     */
    RouteManager.RouteCallBack routeCallBack = new RouteManager.RouteCallBack() {
        @Override
        public void onRoutesGenerated(String message, boolean completed, List<Route> routes, RouteManager.RouteCompletion completion) {
            if (routes.size() > 0) {
                // Must run before the field is replaced, because clearRoutes removes the routes
                // held in the field.
                clearRoutes();

                RoutesView.this.routes = routes;
                selectedRouteIndex = -1;

                updateRoutes(0);
                selectRoute(0, true);

                if (completion != null) {
                    completion.run(completed, routes.get(0));
                }
            }

            drActivity.uiManager.unlockScreen();
        }
    };
    /**
     * Like routeCallBack but selects without zooming. selectRoute(0, ...) has just set the index
     * to 0, so completion receives the first route.
     */
    RouteManager.RouteCallBack routeCallBackNoZoom = new RouteManager.RouteCallBack() {
        @Override
        public void onRoutesGenerated(String message, boolean completed, List<Route> routes, RouteManager.RouteCompletion completion) {
            if (routes.size() > 0) {
                clearRoutes();

                RoutesView.this.routes = routes;
                updateRoutes(0);
                selectRoute(0, false);

                if (completion != null) {
                    completion.run(completed,routes.get((selectedRouteIndex != -1 ? selectedRouteIndex : 0)));
                }
            }

            drActivity.uiManager.unlockScreen();
        }
    };

    /**
     * Only the final iteration passes true, so the delegate gets exactly one route flagged as
     * selected. With no delegate, nothing is drawn.
     */
    private void drawRoutes(List<Route> routes) {
        // Drawn in reverse so the first (selected) route is drawn last, on top
        List<Route> inversedRoutes = new ArrayList<>();
        inversedRoutes.addAll(routes);
        Collections.reverse(inversedRoutes);

        if (this.routesViewDelegate != null) {
            for (int i=0; i<inversedRoutes.size(); i++) {
                this.routesViewDelegate.drawRoute(inversedRoutes.get(i),(i == (inversedRoutes.size() - 1) ? true : false));
            }
        }
    }

    /**
     * Does nothing when the list is null or index is not below its size. Example with three routes
     * and index 2: the drawing list becomes [2, 0, 1], item view 2 is marked selected and the
     * others are cleared, and drawRoutes paints 1, 0, 2.
     */
    private void selectRoute(int index, boolean adjustZoom) {
        if (this.routes != null) {
            if (this.routes.size() > index) {
                // Erases every drawn route first so none is drawn twice.
                clearRoutes();

                List<Route> orderedRoutes = new ArrayList<>();
                orderedRoutes.add(routes.get(index));

                if (this.routeStatusDelegate != null) { this.routeStatusDelegate.routeDidChange(routes.get(index)); }

                for (int i=0; i<this.routes.size(); i++) {
                    if (i != index) {
                        orderedRoutes.add(routes.get(i));
                    }
                }

                this.selectedRouteIndex = index;
                for (int i=0; i<this.routeItemViews.size(); i++) {
                    this.routeItemViews.get(i).setSelected((i == this.selectedRouteIndex ? true : false));
                }

                drawRoutes(orderedRoutes);

                if (adjustZoom) {
                    if (this.routesViewDelegate != null) { this.routesViewDelegate.adjustZoomToRoute(); }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    public void clearRoutes() {
        if (this.routes != null) {
            for (Route route : this.routes) {
                route.remove();
            }
        }
    }

    /**
     * Replaces all item views with one per route, and clicking one selects that route without
     * zoom. The index argument only preselects an item view; it does not change
     * selectedRouteIndex.
     */
    private void updateRoutes(int index) {
        this.routeContainer.removeAllViews();
        this.routeItemViews.clear();

        for (int i=0; i<this.routes.size(); i++) {
            RouteItemView routeItemView = new RouteItemView(this.drActivity,this.routes.get(i));
            // Each listener runs later and needs its own item's position, so the loop value is
            // copied per iteration.
            final int finalIndex = i;
            routeItemView.setOnItemClickListener(new RouteItemView.OnItemClickListener() {
                @Override
                public void onItemClicked(RouteItemView itemView) {
                    selectRoute(finalIndex, false);
                }
            });

            if (i == index) {
                routeItemView.setSelected(true);
            }

            this.routeContainer.addView(routeItemView);
            this.routeItemViews.add(routeItemView);
        }
    }

    public int getSelectedRouteIndex() {
        return this.selectedRouteIndex;
    }

    public void setOriginCoordinate(Coordinate originCoordinate) {
        this.originCoordinate = originCoordinate;
    }

    public void setDestinationCoordinate(Coordinate destinationCoordinate) {
        this.destinationCoordinate = destinationCoordinate;
    }

    public RoutesViewDelegate getRoutesViewDelegate() {
        return this.routesViewDelegate;
    }

    public void setRoutesViewDelegate(RoutesViewDelegate routesViewDelegate) {
        this.routesViewDelegate = routesViewDelegate;
    }

    public RouteStatusDelegate getRouteStatusDelegate() {
        return this.routeStatusDelegate;
    }

    public void setRouteStatusDelegate(RouteStatusDelegate routeStatusDelegate) {
        this.routeStatusDelegate = routeStatusDelegate;
    }

    /**
     * Returns null, after printing the exception, when there is no list or the index is -1.
     */
    public Route getSelectedRoute() {
        Route selectedRoute = null;
        try {
            selectedRoute = this.routes.get(this.selectedRouteIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return selectedRoute;
    }

    /**
     * Map-side callbacks: setTitle runs when the card appears, drawRoute runs once per route with
     * the selected flag, and adjustZoomToRoute runs after a zoomed selection.
     */
    public interface RoutesViewDelegate {
        void setTitle(String title);
        void adjustZoomToRoute();
        void drawRoute(Route route, boolean selected);
    }
    /**
     * Receives the chosen route on every successful selectRoute, including reselection of the same
     * route.
     */
    public interface RouteStatusDelegate {
        void routeDidChange(Route route);
    }
}

/*
 * Keeps the user's favorite places as a list stored in preferences under "FAVORITE_PLACES", and
 * shows each place as a star marker through MapManager. The constructor loads the saved list, or
 * starts an empty one, and draws one marker per place. addFavorite and removeFavorite change the
 * list and its markers together, and each call saves the whole list. Places are matched by exact
 * address text, and markers are matched to places by exact coordinates.
 */
package com.renneren.user.ui.view.servicerequest;

import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.manager.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class FavoritePlacesManager {

    /**
     * Markers are added in the same order as places. The places list also serves as the lock
     * object for the synchronized blocks.
     */
    private List<Place> places;          // FavoritePlaces list
    private List<Marker> markers;         // FavoritePlaces markers
    private DRActivity drActivity;
    private MapManager mapManager;

    //-------------------------------------------------------------------------------------------
    // Life cycle
    //-------------------------------------------------------------------------------------------

    /**
     * Constructor
     * @param drActivity The DRActivity
     * @param mapManager The MapManager
     */
    public FavoritePlacesManager(final DRActivity drActivity, MapManager mapManager) {
        this.drActivity = drActivity;
        this.mapManager = mapManager;
        // getObject returns null when nothing has been saved yet, which is handled just below.
        this.places = Preferences.getObject(drActivity, ArrayList.class, "FAVORITE_PLACES");

        if(places == null)
            this.places = new ArrayList<>();

        initMarkers();
    }

    //-------------------------------------------------------------------------------------------
    // Markers
    //-------------------------------------------------------------------------------------------

    /**
     * initMarkers method
     */
    private void initMarkers() {

        // markers is rebuilt from scratch, so after this call each stored place has exactly one
        // marker.
        synchronized (places) {
            markers = new ArrayList<>();

            for (Place place : places) {
                addMarker(place);
            }
        }

    }

    /**
     * addMarker method
     */
    private void addMarker(Place place) {
        // The address becomes the marker title, and the icon is the platform's built-in star
        // drawable.
        Marker marker = mapManager.addFavoriteMarker(place.getLocation(), place.getAddress(), android.R.drawable.btn_star_big_on);
        markers.add(marker);
    }

    /**
     * removeMarker method
     */
    private void removeMarker(Place place) {
        Marker markerToRemove = null;
        for (Marker marker : markers) {
            // Coordinates are compared with exact double equality. If two favorites share a
            // location, the first matching marker is removed.
            if (marker.getPosition().latitude == place.getLocation().latitude && marker.getPosition().longitude == place.getLocation().longitude) {
                marker.remove();
                markerToRemove = marker;
                break;
            }
        }

        // When no marker matched, markerToRemove is null, and removing null from an ArrayList
        // changes nothing.
        markers.remove(markerToRemove);
    }

    //-------------------------------------------------------------------------------------------
    // I/O
    //-------------------------------------------------------------------------------------------

    /**
     * checkForFavorite method
     * @param address The address
     * @return boolean true if is in the favoritePlaces list
     */
    public boolean checkForFavorite(String address) {

        synchronized (places) {
                // An empty address returns false without a scan, and a null address throws from
                // isEmpty.
                if (places != null && places.size() > 0 && !address.isEmpty()) {
                    for (Place place : places) {
                        if (place.getAddress().equals(address)) {
                            return true;
                        }
                    }
                }
                return false;
        }
    }

    /**
     * removeFavorite method
     * @param address The address
     */
    public void removeFavorite(String address) {

        synchronized (places) {
            if (places != null && places.size() > 0 && !address.isEmpty()) {
                Place placeToRemove = null;
                for (Place place : places) {
                    if (place.getAddress().equals(address)) {
                        placeToRemove = place;
                        removeMarker(place);
                        break;
                    }
                }
                // Only the first place with this address is removed. If none matched, the list is
                // unchanged, because null is not in it.
                places.remove(placeToRemove);
            }
            // The list is saved even when nothing was removed.
            Preferences.saveObject(drActivity, "FAVORITE_PLACES", places);
        }

    }

    /**
     * addFavorite method
     * @param location The location
     * @param address The address
     */
    public void addFavorite(LatLng location, String address) {
        Place place = new Place();
        place.setAddress(address);
        place.setLocation(location);
        // No duplicate check is made, so adding the same address twice stores two entries, and
        // removeFavorite then removes one entry per call.
        places.add(place);

        addMarker(place);

        Preferences.saveObject(drActivity, "FAVORITE_PLACES", places);
    }

    //-------------------------------------------------------------------------------------------
    // Clean
    //-------------------------------------------------------------------------------------------

    public void destroy() {
        // destroy also clears MapManager's map references and this manager's reference to
        // MapManager, so marker-changing methods depend on destroy not having been called yet.
        mapManager.destroy();
        mapManager = null;
    }
}

/*
 * Matches the app's TaxiMapMarker entries with Google Maps Marker objects and with each other.
 * Lookups between the two kinds go by the on-map id string. replaceMapMarkers copies on-map ids
 * from the current entries onto new entries that share an id, so that findMarker on the new list
 * can then find markers already drawn on the map.
 */
package com.renneren.util;

import com.renneren.client.entity.TaxiMapMarker;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class MapMarkers {


    public static boolean compareByPosition(TaxiMapMarker mapMarker, Marker marker) {
        // Uses exact double equality, so positions that differ only by rounding do not match.
        return (mapMarker.getLatitude() == marker.getPosition().latitude &&
                mapMarker.getLongitude() == marker.getPosition().longitude);
    }

    public static boolean compareByOnMapId(TaxiMapMarker mapMarker, Marker marker) {
        // Calls equals on the Marker's id, so a null on-map id on the TaxiMapMarker gives false.
        return (marker.getId().equals(mapMarker.getOnMapId()));
    }

    public static boolean compareById(TaxiMapMarker mapMarker1, TaxiMapMarker mapMarker2) {
        return (mapMarker1.getId() == mapMarker2.getId());
    }

    /**
     * Returns the first match, or null when none matches or the list is empty.
     */
    public static Marker findMarker(TaxiMapMarker taxiMapMarker, List<Marker> list){
        for(Marker marker : list){
            if(MapMarkers.compareByOnMapId(taxiMapMarker, marker)){
                return marker;
            }
        }

        return null;
    }

    public static TaxiMapMarker findMapMarker(Marker marker, List<TaxiMapMarker> list){
        for(TaxiMapMarker mapMarker : list){
            if(MapMarkers.compareByOnMapId(mapMarker, marker)){
                return mapMarker;
            }

        }

        return null;
    }

    /**
     * Only newMapMarkers changes. Each new entry takes the on-map id of the first current entry
     * with the same id, and entries with no match keep the on-map id they already had.
     */
    public static void replaceMapMarkers(List<TaxiMapMarker> newMapMarkers, List<TaxiMapMarker> currentMapMarkers) {
        // Search for old markers: markers that exists in newMapMarkers list
        for (TaxiMapMarker mapMarker1 : newMapMarkers) {
            for (TaxiMapMarker mapMarker2 : currentMapMarkers) {
                if (MapMarkers.compareById(mapMarker1, mapMarker2)) {
                    // Syncronize the markers
                    mapMarker1.setOnMapId(mapMarker2.getOnMapId());
                    break;
                }
            }
        }
    }
}

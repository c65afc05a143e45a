/*
 * Prices trips from route distance, duration and time by delegating the arithmetic to BasicRate
 * and copying its cost and surcharges into a Rate. The list-based calculateRate picks the last
 * route and decides the airport and holiday flags by scanning the earlier legs. It then passes
 * these to the eight-argument overload, which fills the given Rate in place. The single-route
 * overload and the private calculateRouteCost helpers write a base cost into the Route and then
 * add the route totals onto a new Rate. Airport detection tests each leg's endpoints against a
 * fixed polygon built once in the static block.
 */
package com.renneren.ui.view.manager;

import android.util.Log;

import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.location.Coordinate;
import com.renneren.util.BasicRate;
import com.renneren.util.Polygon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RateManager {

    /**
     * Vertices of the airport area, added in order by the static initializer and shared by every
     * call; only read after class loading.
     */
    private static Polygon elDoradoAirportPolygon = new Polygon();

    static {
        elDoradoAirportPolygon.add(new Coordinate(4.692782, -74.122396));
        elDoradoAirportPolygon.add(new Coordinate(4.686860, -74.126106));
        elDoradoAirportPolygon.add(new Coordinate(4.690239, -74.130955));
        elDoradoAirportPolygon.add(new Coordinate(4.683181, -74.135890));
        elDoradoAirportPolygon.add(new Coordinate(4.697520, -74.154925));
        elDoradoAirportPolygon.add(new Coordinate(4.694157, -74.160330));
        elDoradoAirportPolygon.add(new Coordinate(4.698733, -74.168012));
        elDoradoAirportPolygon.add(new Coordinate(4.711393, -74.176552));
        elDoradoAirportPolygon.add(new Coordinate(4.722195, -74.159914));
    }

    public static Rate calculateRate(List<Route> routes, long timeMili, boolean isQualityService, boolean isEnableDoorToDoor) {
        Log.i("drtesttime", "" + (timeMili));
        Rate rate = new Rate();
        rate.setQualityFactor(isQualityService);
        // Only the last leg is priced; earlier legs only influence the airport and holiday
        // decisions.
        Route route = routes.get(routes.size() - 1);
        boolean isInsideAirport = applyAirportCharge(routes);
        boolean isHoliday = applyHolidayCharge(routes);
        // The flag fare is applied only when the trip has a single leg; the returned value is
        // ignored because the result is written into rate.
        calculateRate(rate, route, timeMili, routes.size() == 1, isQualityService, isEnableDoorToDoor, isHoliday, isInsideAirport);
        return rate;
    }

    public static Rate calculateRate(Rate rate, Route route, long timeMili, boolean applyFlag, boolean isQualityService, boolean isEnableDoorToDoor, boolean isHoliday, boolean isInsideAirport) {
        // Stores a cost on the route itself first; the Rate cost below comes from a second
        // BasicRate that also takes the flag, airport, holiday and door-to-door options.
        calculateRouteCost(route, timeMili, isQualityService);
        BasicRate basicRate;
        if(applyFlag) {
            // Flag and door-to-door amounts are cast from BasicRate constants to int, dropping any
            // fraction.
            rate.setFlag(isQualityService? (int)BasicRate.COST_FLAG_QUALITY_FACTOR : (int)BasicRate.COST_FLAG);
            rate.setDoorToDoor((isEnableDoorToDoor) ? (int) BasicRate.COST_DOOR_TO_DOOR : 0);
            basicRate = new BasicRate(route.getDistance(), route.getDuration(), timeMili, isQualityService, true, isInsideAirport, isHoliday, isEnableDoorToDoor);
        } else
            basicRate = new BasicRate(route.getDistance(), route.getDuration(), timeMili, isQualityService, applyFlag, isInsideAirport, isHoliday, isEnableDoorToDoor);
        route.setHolidayCharge(isHoliday);
        rate.setCost(basicRate.getCost());
        rate.setDistance(route.getDistance());
        rate.setDuration(route.getDuration());
        // Nocturnal receives BasicRate's holiday surcharge, and the door-to-door value set above
        // is replaced by BasicRate's door-to-door surcharge.
        rate.setNocturnal((int) basicRate.getHolidaySurcharge());
        rate.setDoorToDoor((int) basicRate.getDoorToDoorSurcharge());
        rate.setAirport((int) basicRate.getAirportSurcharge());
        return null;
    }

    /**
     * Charges the airport at most once per trip: with several legs it returns false if any leg
     * before the last touches the airport, otherwise it tests the last leg; with one leg it tests
     * that leg. For three legs where the second starts at the airport, the loop breaks at i = 1
     * and the result is false.
     */
    private static boolean applyAirportCharge(List<Route> routes) {
        if(routes.size() != 1) {
            boolean isInsideAirport = false;
            for (int i = 0; i < routes.size() - 1; i++)
                if(i < routes.size() && isInsideAirport(routes.get(i))) {
                    isInsideAirport = true;
                    break;
                }
            if(isInsideAirport)
                return false;
            else
                return isInsideAirport(routes.get(routes.size() - 1));
        } else
            return isInsideAirport(routes.get(0));

    }

    /**
     * With one leg it returns the negation of that leg's holiday-charge mark; with several it
     * returns true only when no leg before the last has the mark. So if legs 0 and 1 of three are
     * unmarked, the result is true whatever the last leg holds.
     */
    private static boolean applyHolidayCharge(List<Route> routes) {
        if(routes.size() != 1) {
            boolean isHoliday = false;
            for (int i = 0; i < routes.size() - 1; i++)
                if(i < routes.size() && routes.get(i).isHolidayCharge()) {
                    isHoliday = true;
                    break;
                }
            return !isHoliday;
        } else
            return !routes.get(0).isHolidayCharge();
    }

    /**
     * A leg counts as inside when either its origin or its destination falls within the polygon.
     */
    private static boolean isInsideAirport(Route route) {
        return elDoradoAirportPolygon.inside(new Coordinate(route.getOriginLatitude(), route.getOriginLongitude())) ||
                elDoradoAirportPolygon.inside(new Coordinate(route.getDestinationLatitude(), route.getDestinationLongitude()));
    }

    /**
     * With applyFlag the helper prices the route including the flag and door-to-door option and
     * fills in the surcharges; otherwise only a plain base cost is computed. The route's cost,
     * distance and duration are then added to the new Rate's starting values.
     */
    public static Rate calculateRate(Route route, long timeMili, boolean applyFlag, boolean isQualityService, boolean isEnableDoorToDoor) {
        Rate rate = new Rate();
        if(applyFlag)
            calculateRouteCost(rate, route, timeMili, isQualityService, isEnableDoorToDoor);
        else
            calculateRouteCost(route, timeMili);

        rate.setCost(rate.getCost() + route.getCost());
        rate.setDistance(rate.getDistance() + route.getDistance());
        rate.setDuration(rate.getDuration() + route.getDuration());

        return rate;
    }

    private static void calculateRouteCost(Route route, long timeMili) {
        BasicRate basicRate = new BasicRate(route.getDistance(), route.getDuration(), timeMili, false);
        route.setCost(basicRate.getCost());
    }

    private static void calculateRouteCost(Route route, long timeMili, boolean isQualityService) {
        BasicRate basicRate = new BasicRate(route.getDistance(), route.getDuration(), timeMili, isQualityService);
        route.setCost(basicRate.getCost());
    }

    /**
     * Always applies the flag with airport and holiday disabled, so only the door-to-door option
     * varies between calls.
     */
    private static void calculateRouteCost(Rate rate, Route route, long timeMili, boolean isQualityService, boolean applyEnablingDoorToDoor) {
        BasicRate basicRate = new BasicRate(route.getDistance(), route.getDuration(), timeMili, isQualityService, true, false, false, applyEnablingDoorToDoor);
        route.setCost(basicRate.getCost());
        rate.setNocturnal((int) basicRate.getHolidaySurcharge());
        rate.setDoorToDoor((int) basicRate.getDoorToDoorSurcharge());
        rate.setAirport((int) basicRate.getAirportSurcharge());
    }

    /**
     * Hourly pricing: 3 hours gives 3 * 20000 = 60000; the product uses int arithmetic and
     * overflows for hours above 107374.
     */
    public static Rate calculateRate(int hours) {
        Rate rate = new Rate();
        rate.setCost(hours*20000);
        return rate;
    }

    /**
     * Prices a single leg of distance 5.12 and duration 11 at the current time with no quality
     * service or door-to-door, which takes the single-leg path with the flag fare.
     */
    public static void main(String[] s) {
        List<Route> routes = new ArrayList<Route>();
        Route route = new Route();
        route.setDistance(5.12f);
        route.setDuration(11);
        routes.add(route);
        System.out.println(calculateRate(routes, new Date().getTime(), false, false));
    }

}

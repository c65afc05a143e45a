package com.renneren.util;

import com.renneren.settings.AppDefines;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Una clase para calcular la tarifa de un servicio
 */
public class BasicRate {

	/**
	 * El costo en pesos por cada kilometro recorrido.
	 */
	public static final double COST_KM = AppDefines.Company.TAXI_CONTIGO.equals(AppDefines.company) ? 7 : 881;

    /**
     * La porción de la cuota que representa factor de calidad
     */
	public static final double QUALITY_FACTOR = .133;

    /**
     * La bandera de salida expresada en KMs equivalentes en costo.
     */
	public static final double KM_FLAG = 2.8;

    /**
     * El recargo por festivo expresado en KMs equivalentes en costo.
     */
    public static final double KM_HOLIDAY = 2.4;
    /**
     * La tarifa mínima expresada en KMs equivalentes en costo.
     */
    public static final double KM_MINIMAL = 5.0;
    /**
     * El recargo por servicio al aeropuerto expresado en KMs equivalentes en costo.
     */
    public static final double KM_AIRPORT = 5.0;
    /**
     * El recargo por servicio puerta a puerta expresado en KMs equivalentes en costo.
     */
    public static final double KM_DOOR_TO_DOOR = .9;

    /**
     * Velocidad límite de congestión (km/h)
     */
    public static final double Vc = 18.0;
    /**
     * Velocidad de flujo libre (km/h)
     */
    public static final double Vfl = 36.0;
    /**
     * Coeficientes del factor de congestión
     */
    public static final double b1 = 0.83;
    /**
     * With these values both branches of getCongestionFactor give 0.415 at Vc = 18 km/h (0.83 *
     * 18/36 = -0.825 + 2.48 * 18/36), so the factor has no jump there. b1, b2 and c must change
     * together.
     */
    public static final double b2 = 2.48;
    public static final double c = -0.825;

    /**
     * La bandera de salida en pesos
     */
    public static final double COST_FLAG = round(COST_KM * KM_FLAG);
    /**
     * La bandera de salida con factor de calidad en pesos
     */
    public static final double COST_FLAG_QUALITY_FACTOR = round(COST_KM * KM_FLAG * (1 + QUALITY_FACTOR));
    /**
     * El recargo por servicio al aeropuerto en pesos
     */
    public static final double COST_AIRPORT = round(COST_KM * KM_AIRPORT);
    /**
     * El recargo por servicio en festivos en pesos
     */
    public static final double COST_HOLIDAY = round(COST_KM * KM_HOLIDAY);
    /**
     * La tarifa mínima en pesos
     */
    public static final double COST_MINIMAL = round(COST_KM * KM_MINIMAL);
    /**
     * El recargo por servicio puerta a puerta en pesos
     */
    public static final double COST_DOOR_TO_DOOR = round(COST_KM * KM_DOOR_TO_DOOR);

    /**
     * La tarifa mínima con factor de calidad en pesos
     */
    public static final double COST_MINIMAL_QUALITY_FACTOR = round(COST_KM * KM_MINIMAL * (1 +  QUALITY_FACTOR));


	/**
	 * The four-argument constructor leaves these four flags false, so it charges no exit flag and
	 * no surcharges.
	 */
	private boolean airportSurcharge;
	private boolean holidaySurcharge;
	private boolean doorToDoorSurcharge;
    private boolean applyFlagCost;
    private final long startTime;
    private final int minutes;
    private final double speed;
    private final double kms;
    private boolean applyQualityFactor;
    private final double congestionFactor;

    /**
	 * @param kms
	 *            Los kilometros de la carrera
	 * @param minutes
	 *            Los minutos de la carrera
	 * @param startTime
	 *            El momento en que iniciá la carrera
     * @param applyQualityFactor
     *            Indica si debe o no aplicarse factor de calidad
	 */
	public BasicRate(double kms, int minutes, long startTime, boolean applyQualityFactor) {
		this.kms = kms;
		this.minutes = minutes;
		this.startTime = startTime;
        this.applyQualityFactor = applyQualityFactor;
		// When minutes is 0, speed is Infinity, or NaN if kms is also 0. getCongestionFactor
		// returns 0 for both.
		speed = getSpeed(kms, minutes);
		congestionFactor = getCongestionFactor(speed);
	}

	/**
	 * @param kms
	 *            Los kilometros de la carrera
	 * @param minutes
	 *            Los minutos de la carrera
	 * @param startTime
	 *            El momento en que iniciá la carrera
     * @param applyFlagCost
     *            Indica si debe o no cobrar bandera de salida
     * @param applyQualityFactor
     *            Indica si debe o no aplicarse factor de calidad
	 * @param airportSurcharge
	 *            Indica si debe o no cobrase recargo por servicio desde el aeropuerto
	 * @param doorToDoorSurcharge
	 *            Indica si debe o no cobrase recargo por servicio puerta a puerta de la carrera
     * @param holidaySurcharge
     *            Indica si hay o no recargo por servicio en festivo
	 */
    public BasicRate(double kms, int minutes, long startTime, boolean applyQualityFactor, boolean applyFlagCost, boolean airportSurcharge, boolean holidaySurcharge, boolean doorToDoorSurcharge) {
        this.kms = kms;
        this.minutes = minutes;
        this.startTime = startTime;
        this.applyFlagCost = applyFlagCost;
        this.applyQualityFactor = applyQualityFactor;
        this.airportSurcharge = airportSurcharge;
        this.holidaySurcharge = holidaySurcharge;
        this.doorToDoorSurcharge = doorToDoorSurcharge;
        speed = getSpeed(kms, minutes);
        congestionFactor = getCongestionFactor(speed);
    }

    /**
	 * @param applyFlagCost
	 *            Indica si debe o no cobrarse bandera de salida
	 * @param quality
	 * 			  Indica si debe o no aplicar factor de calidad
	 * @return El costo correspondiente
	 */
	private double calculateCost(boolean applyFlagCost, boolean quality) {
        double qualityFactor = quality ? QUALITY_FACTOR : 0;
        double flag = applyFlagCost ? quality ?  COST_FLAG_QUALITY_FACTOR : COST_FLAG : 0;

        double cost;
		// With COST_KM = 881, 10 km in 20 min is 30 km/h and gives congestion 0.83 * 6/36 ≈ 0.138.
		// The distance part is then about 881 * 1.138 * 10 ≈ 10029. Adding the 2500 flag gives
		// 12529, which getCost rounds to 12500.
		cost = flag + (COST_KM * (1 + qualityFactor) * (congestionFactor + 1) * kms);
      	return cost;
	}
	
	public int getCost() {
		double surcharges = getSurcharges();
		double cost = calculateCost(applyFlagCost, applyQualityFactor);
		cost = cost + surcharges;
        // The minimum applies after surcharges are added. With the quality factor, a cost below
        // COST_MINIMAL_QUALITY_FACTOR is raised to it.
        cost = Math.max(cost, applyQualityFactor ? COST_MINIMAL_QUALITY_FACTOR : COST_MINIMAL);
        return round(cost);
	}

	public static double getSpeed(double kms, int minutes) {
		double hours = minutes / 60D;
		double speed = kms / hours;
		return speed;
	}

	/**
	 * The factor is piecewise in speed. It falls linearly from 0.415 at 18 km/h to 0 at 36 km/h
	 * and is steeper below 18 km/h, reaching 1.655 at 0 km/h. It is 0 at or above 36 km/h and for
	 * NaN.
	 */
	public double getCongestionFactor(double speed) {
		double congestionFactor;

		if (Vc <= speed && speed < Vfl) {
			// Factor = 0.83 * ((Vfl - V)/ Vfl)
			congestionFactor = b1 * ((Vfl - speed) / Vfl);
		} else if (speed < Vc) {
			// Factor = -0.825 + 2.48 * ((Vfl -V) /Vfl)
			congestionFactor = c + b2 * ((Vfl - speed) / Vfl);
		} else {
			congestionFactor = 0;
		}

		return congestionFactor;
	}

    public double kmCost(double kms) {
        return COST_KM * kms;
    }

    /**
	 * @return La suma de los recargos por festivo, aeropuerto y puerta a puerta
	 */
	public double getSurcharges() {
		double surcharges = 0;
		surcharges += getHolidaySurcharge();
		surcharges += getAirportSurcharge();
		surcharges += getDoorToDoorSurcharge();
		return surcharges;
	}

	/**
	 * @return El costo correspondiente al recargo por servicio en festivo
	 */
	public double getHolidaySurcharge() {
		// Charged when the trip starts or ends between 20:00 and 04:59, or starts on a Sunday or a
		// listed holiday. Only the start and end hours are tested, not the hours in between.
		if ( holidaySurcharge ) {

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(startTime);

			// Must be read before calendar.add moves the calendar to the end time, so holidays are
			// judged by the start date.
			boolean isHoliday = isHoliday(calendar);
			int startHour = calendar.get(Calendar.HOUR_OF_DAY);
			calendar.add(Calendar.MINUTE, minutes);
			int endHour = calendar.get(Calendar.HOUR_OF_DAY);

			if ( startHour >= 20 || startHour < 5 || endHour >= 20 || endHour < 5 || isHoliday ) {
			    double cost = COST_HOLIDAY;
                cost = applyQualityFactor ? cost * (1 + QUALITY_FACTOR) : cost;
			    return round(cost);
            }
		}
		return 0;
	}

    private boolean isHoliday(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || IsColombianHoliday(calendar);
	}

    private boolean IsColombianHoliday(Calendar calendar) {

        // Calendar.MONTH is zero-based. The fixed dates below match in every year; the holidays
        // that move with Easter or to the next Monday are worked out for the calendar's year.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        System.out.println("Month: " + month + " -  Day: " + day);

        if (isEasterHoliday(calendar)) {
            return true;
        }
        switch (month) {
            case Calendar.JANUARY: // 0
                //Año Nuevo, Reyes
                return day == 1 || isMondayHoliday(calendar, Calendar.JANUARY, 6);
            case Calendar.MARCH: // 2
                return isMondayHoliday(calendar, Calendar.MARCH, 19);
            case Calendar.MAY: // 4
                //Día del Trabajo
                return day == 1;
            case Calendar.JUNE:
                return isMondayHoliday(calendar, Calendar.JUNE, 29);
            case Calendar.JULY:
                return day == 20 || isMondayHoliday(calendar, Calendar.JUNE, 29);
            case Calendar.AUGUST:
                return day == 7 || isMondayHoliday(calendar, Calendar.AUGUST, 15);
            case Calendar.OCTOBER:
                return isMondayHoliday(calendar, Calendar.OCTOBER, 12);
            case Calendar.NOVEMBER:
                //Todos los Santos (1), Independencia de Cartagena (11)
                return isMondayHoliday(calendar, Calendar.NOVEMBER, 1) || isMondayHoliday(calendar, Calendar.NOVEMBER, 11);
            case Calendar.DECEMBER:
                //Inmaculada Concepción, Navidad
                return day == 8 || day == 25;
            default:
                return false;
        }
    }

    /**
     * Whether the calendar is on the holiday of that month and day of its year, moved to the
     * next Monday when it falls on another weekday (Ley Emiliani).
     */
    private static boolean isMondayHoliday(Calendar calendar, int month, int day) {
        Calendar holiday = new GregorianCalendar(calendar.get(Calendar.YEAR), month, day);
        while (holiday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            holiday.add(Calendar.DAY_OF_MONTH, 1);
        }
        return holiday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whether the calendar is on Holy Thursday, Good Friday, or the Mondays of Ascension, Corpus
     * Christi and Sacred Heart, counted from Easter Sunday of its year (Meeus' Gregorian computus).
     */
    private static boolean isEasterHoliday(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int a = year % 19, century = year / 100, yearOfCentury = year % 100;
        int f = (century + 8) / 25, g = (century - f + 1) / 3;
        int h = (19 * a + century - century / 4 - g + 15) % 30;
        int l = (32 + 2 * (century % 4) + 2 * (yearOfCentury / 4) - h - yearOfCentury % 4) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        Calendar easter = new GregorianCalendar(year, (h + l - 7 * m + 114) / 31 - 1, (h + l - 7 * m + 114) % 31 + 1);
        int days = calendar.get(Calendar.DAY_OF_YEAR) - easter.get(Calendar.DAY_OF_YEAR);
        return days == -3 || days == -2 || days == 43 || days == 64 || days == 71;
    }

    public double getAirportSurcharge() {
        if (airportSurcharge) {
            double cost = COST_AIRPORT;
            cost = applyQualityFactor ? cost * (1 + QUALITY_FACTOR) : cost;
            return round(cost);
        }
        return 0;
    }

	public double getDoorToDoorSurcharge() {
		if (doorToDoorSurcharge) {
            double cost = COST_DOOR_TO_DOOR;
            cost = applyQualityFactor ? cost * (1 + QUALITY_FACTOR) : cost;
            return round(cost);
		}
		return 0;
	}


    /**
     * Non-TAXI_CONTIGO amounts go to the nearest multiple of 100, and a remainder of exactly 50
     * rounds down: 2466.8 becomes 2500 and 2450 becomes 2400. TAXI_CONTIGO amounts are truncated.
     */
    public static int round(double n) {
	    double result;
        if ( AppDefines.Company.TAXI_CONTIGO.equals(AppDefines.company) ) {
            result = (int) n;
        } else {
            // n % 100 is exact for doubles, so n - restDiv is an exact multiple of 100 and
            // intValue does not drop a unit to rounding error.
            double restDiv = n % 100;
            double alcance = restDiv > 50 ? 100 : 0;
            result = new Double(n - restDiv + alcance).intValue();
        }
        return (int) result;
    }


}

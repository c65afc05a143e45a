/*
 * Hosts a swipeable card of pages (addresses; a taxi filter when the type is DELUXE; payment when
 * MainActivity.payment is set; then routes for DELUXE or services otherwise) and keeps a service
 * price up to date as those pages change. The address and payment pages report status changes,
 * which reprice the trip: DELUXE uses the hourly or route formulas below, driven by
 * Preferences.environmentFields, while other types fetch a route through RouteManager and price it
 * with BasicRate. Results go out through ServiceCardViewDelegate, which must be set before any
 * status change arrives because it is used without a null check. Header buttons jump to pages, and
 * the payment button pulses until a payment item is chosen.
 */
package com.renneren.user.ui.view.map.servicecard;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.renneren.entity.Service;
import com.renneren.location.Route;
import com.renneren.location.RouteManager;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRPagerAdapter;
import com.renneren.ui.view.DRView;
import com.renneren.user.MainActivity;
import com.renneren.user.R;
import com.renneren.util.BasicRate;
import com.renneren.util.Interfaces;
import com.renneren.util.Strings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceCardView extends DRView implements View.OnClickListener {

	private DRPagerAdapter drPagerAdapter;

	private List<ServiceCardItemView> drViews;

	private ViewPager viewPager;

	private AddressView.AddressViewDelegate addressViewDelegate;

	private AddressView addressView;

	private TaxiFilterView taxiFilterView;

	private PaymentView paymentView;

	private RenneRenServicesView renneRenServicesView;

	private RoutesView routesView;

	private RoutesView.RoutesViewDelegate routesViewDelegate;

	private ImageButton paymentButton;

	/**
	 * Position of the page last reported by onPageSelected, so the next selection can tell that
	 * page it has disappeared.
	 */
	private int currentCardItemView;

	private boolean taxiFilterAvailable = true;

	/**
	 * Read once at construction, so a later change to MainActivity.payment does not affect this
	 * card.
	 */
	private boolean paymentAvailable = MainActivity.payment;

	/**
	 * Starts false, so the routes page stays hidden until a DELUXE trip has valid addresses and
	 * zero hours.
	 */
	private boolean routesAvailable = false;

	/**
	 * Priced trip built by newRoute for non-DELUXE services; calculateCost reads its distance,
	 * duration and cost.
	 */
	private com.renneren.entity.Route route;

	/**
	 * Latest DELUXE route, kept so a filter change can reprice by distance without fetching the
	 * route again.
	 */
	private com.renneren.location.Route currentRoute;

	private ObjectAnimator paymentIconAnimation;

	private Service.Type serviceType;

	private com.renneren.entity.Service service;

	/**
	 * Last result of either calculateServiceCost overload, exposed through getCost; the BasicRate
	 * path never writes it.
	 */
	private double cost;

    /**
     * Route currently drawn by newRoute, held so it can be removed before the next one is drawn.
     */
    private Route generatedRoute;

	private ServiceCardViewDelegate serviceCardViewDelegate;

    private DRView drView;

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        // The first selection comes from build(), when no page has been shown yet, so there is
        // nothing to notify of disappearing.
        private boolean firstShowing = true;

		/*
		 * This method will be invoked when the current page is scrolled, either as part
		 * of a programmatically initiated smooth scroll or a user initiated touch scroll.
		 */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			drActivity.dismissKeyBoard();
		}

        /*
         * This method will be invoked when a new page becomes selected. Animation is not necessarily complete.
         */
        @Override
        public void onPageSelected(int position) {
            Log.e("OnPageChangeListener","onPageSelected: "+position);

            //Notify page showing
            drViews.get(position).didAppear(currentCardItemView);

            //Notify page has disappeared
            if (firstShowing){
                firstShowing = false;
            }else {
                drViews.get(currentCardItemView).didDisappear();
            }

            currentCardItemView = position;
            drActivity.dismissKeyBoard();
        }

        /*
         * Called when the scroll state changes. Useful for discovering when the user
         * begins dragging, when the pager is automatically settling to the current page,
         * or when it is fully stopped/idle.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

	/**
	 * Runs whenever a child page reports a status change; index is the page to show once the page
	 * list has been rebuilt.
	 */
	private ServiceCardItemView.CardItemViewStatusDelegate cardItemViewStatusDelegate = new ServiceCardItemView.CardItemViewStatusDelegate() {
		@Override
		public void viewStatusDidChange(int index) {

			// routesView is created only for DELUXE, so for other types the coordinates are not
			// forwarded.
			if (routesView != null) {
				routesView.setOriginCoordinate(addressView.getOriginLocation());
				routesView.setDestinationCoordinate(addressView.getDestinationLocation());
			}

			AddressView.Status status = addressView.getStatus();
			int hours = addressView.getHours();

			if (status.equals(AddressView.Status.OK)) {

				if (serviceType.equals(Service.Type.DELUXE)) {// DELUXE

					// A positive hour count prices the trip per hour and hides the routes page,
					// because distance no longer matters.
					if (hours > 0) {
						routesAvailable = false;
						serviceCardViewDelegate.setRequestCardViewCostLabel("$" + Strings.formatDecimalNumberString(calculateServiceCost(hours,
								taxiFilterView.getVehicleModelDifference(), taxiFilterView.getDriverRating(), taxiFilterView.getVehicleRating())));

					} else {

						// With no hours the price depends on the route, so the routes page opens
						// and a placeholder label shows until the route arrives asynchronously.
						routesAvailable = true;
						serviceCardViewDelegate.setRequestCardViewCostLabel("Calculando costo del servicio...");
						routesView.generateRoutesNoZoom(addressView.getOriginLocation(), addressView.getDestinationLocation(), null,
								new RouteManager.RouteCompletion() {
									@Override
									public void run(boolean success, com.renneren.location.Route route) {
										currentRoute = route;
										// Hours set meanwhile keep their hourly price.
										if (addressView.getHours() == 0)
											serviceCardViewDelegate.setRequestCardViewCostLabel("$" + Strings.formatDecimalNumberString(calculateServiceCost(route,
													taxiFilterView.getVehicleModelDifference(), taxiFilterView.getDriverRating(), taxiFilterView.getVehicleRating())));
									}
								});
					}

				} else {// BASIC 

                    // Non-DELUXE services price a route fetched here; the addresses are converted
                    // to LatLng for RouteManager.
                    newRoute(new LatLng(addressView.getOriginLocation().getLatitude(), addressView.getOriginLocation().getLongitude()), new LatLng(addressView.getDestinationLocation()
							.getLatitude(), addressView.getDestinationLocation().getLongitude()), null);
				}

				// A request is enabled when payment is not used, or when a payment item is already
				// selected.
				if (!paymentAvailable || paymentView.getSelectedPaymentItem() != null) {
					serviceCardViewDelegate.setRequestCardViewOn(true);
				}

			} else {
				// Invalid addresses disable the request and hide the routes page again.
				serviceCardViewDelegate.setRequestCardViewOn(false);
				routesAvailable = false;
				if (status.equals(AddressView.Status.NEED_ORIGIN)) {
				}
			}
			
			// The page list is rebuilt after the flags above change, so that routesAvailable takes
			// effect on the pager.
			updateViewControllers(index);
			checkPaymentAnimation();
		}
	};
	
	private RoutesView.RouteStatusDelegate routeStatusDelegate = new RoutesView.RouteStatusDelegate() {
		@Override
		public void routeDidChange(com.renneren.location.Route route) {
			// Stored so later filter changes reprice using this route instead of an hourly price.
			currentRoute = route;
			serviceCardViewDelegate.setRequestCardViewCostLabel("Calculando costo del servicio...");
			serviceCardViewDelegate.setRequestCardViewCostLabel("$"
					+ Strings.formatDecimalNumberString(calculateServiceCost(route, taxiFilterView.getVehicleModelDifference(), taxiFilterView.getDriverRating(),
							taxiFilterView.getVehicleRating())));
		}
	};

	/*
	* Constructors
	* */

	public ServiceCardView(DRActivity drActivity, ViewGroup parentView, Service.Type serviceType, com.renneren.entity.Service service, AddressView.AddressViewDelegate addressViewDelegate, RoutesView.RoutesViewDelegate routesViewDelegate, DRView drView ) {
		super(drActivity, parentView, R.layout.view_map_service_card);
		this.serviceType = serviceType;
		this.service = service;
		this.addressViewDelegate = addressViewDelegate;
		this.routesViewDelegate = routesViewDelegate;
        this.drView = drView;
		// build() runs last because it reads serviceType, service and both delegates, which are
		// assigned just above.
		build();
	}

	private void build() {

		paymentButton = (ImageButton) view.findViewById(R.id.payment_view_button);

		drViews = new ArrayList<ServiceCardItemView>();

		// Each child gets its position in drViews as its index; for example DELUXE with payment
		// gives address 0, filter 1, payment 2, routes 3, and BASIC with payment gives address 0,
		// payment 1, services 2.
		int viewIndex = 0;

		addressView = new AddressView(drActivity, null, serviceType, service, addressViewDelegate, view.findViewById(R.id.address_view_button));
		addressView.setCardItemViewStatusDelegate(cardItemViewStatusDelegate);
		addressView.setIndex(viewIndex++);
		drViews.add(addressView);

		view.findViewById(R.id.address_view_button).setOnClickListener(this);

		if (serviceType.equals(Service.Type.DELUXE)) {// DELUXE
			taxiFilterView = new TaxiFilterView(drActivity, null, service, new TaxiFilterView.TaxiFilterViewDelegate() {

                @Override
                public void setTitle(String title) {
                    addressViewDelegate.setTitle(title);
                }

                @Override
                public void filterChanged() {
                    try {
                        // Route pricing applies only when no hours are set and a route is known;
                        // otherwise the hourly formula runs, and 0 hours yields "$0" because 0
                        // stays 0 after rounding.
                        if (addressView.getHours() == 0 && currentRoute != null){
                            serviceCardViewDelegate.setRequestCardViewCostLabel("$" + Strings.formatDecimalNumberString(calculateServiceCost(currentRoute,
                                    taxiFilterView.getVehicleModelDifference(), taxiFilterView.getDriverRating(), taxiFilterView.getVehicleRating())));
                        }else{
                            serviceCardViewDelegate.setRequestCardViewCostLabel("$" + Strings.formatDecimalNumberString(calculateServiceCost(addressView.getHours(),
                                    taxiFilterView.getVehicleModelDifference(), taxiFilterView.getDriverRating(), taxiFilterView.getVehicleRating())));
                        }
                    }catch (Exception e){
                        // Any exception is printed and swallowed, so a filter change never crashes
                        // the card; the label then keeps its previous text.
                        e.printStackTrace();
                    }
                }
            }, view.findViewById(R.id.taxi_filter_view_button));
			taxiFilterView.setIndex(viewIndex++);
			drViews.add(taxiFilterView);

			view.findViewById(R.id.taxi_filter_view_button).setOnClickListener(this);
		} else {
			view.findViewById(R.id.taxi_filter_view_button).setVisibility(View.GONE);
		}

		if (MainActivity.payment) {
			paymentView = new PaymentView(drActivity, null, drView, serviceType.equals(Service.Type.BASIC), view.findViewById(R.id.payment_view_button_container));
			paymentView.setCardItemViewStatusDelegate(cardItemViewStatusDelegate);
			paymentView.setIndex(viewIndex++);
			paymentView.setPaymentViewDelegate(new PaymentView.PaymentViewDelegate() {
				@Override
				public void setTitle(String title) {
					addressViewDelegate.setTitle(title);
				}

				@Override
				public void didAppear() {
					// Opening the payment page stops the pulse; leaving it runs
					// checkPaymentAnimation again, so the pulse resumes only if nothing was
					// chosen.
					animatePaymentButton(false);
				}

				@Override
				public void didDisappear() {
					checkPaymentAnimation();
				}

			});
			drViews.add(paymentView);

			paymentButton.setOnClickListener(this);
		} else {
			view.findViewById(R.id.payment_view_button_container).setVisibility(View.GONE);
		}

		if (serviceType.equals(Service.Type.DELUXE)) {// DELUXE
			view.findViewById(R.id.renneren_services_view_button).setVisibility(View.GONE);
			routesView = new RoutesView(drActivity, null, routesViewDelegate, routeStatusDelegate, view.findViewById(R.id.routes_view_button));
			routesView.setRoutesViewDelegate(routesViewDelegate);
			routesView.setIndex(viewIndex++);
			drViews.add(routesView);

			view.findViewById(R.id.routes_view_button).setOnClickListener(this);
		} else {
			view.findViewById(R.id.routes_view_button).setVisibility(View.GONE);
			renneRenServicesView = new RenneRenServicesView(drActivity, null, service, view.findViewById(R.id.renneren_services_view_button));
			renneRenServicesView.setRenneRenServicesViewDelegate(new RenneRenServicesView.RenneRenServicesViewDelegate() {
				@Override
				public void setTitle(String title) {
					addressViewDelegate.setTitle(title);
				}

			});
			renneRenServicesView.setIndex(viewIndex++);
			drViews.add(renneRenServicesView);

			view.findViewById(R.id.renneren_services_view_button).setOnClickListener(this);
		}

		// The adapter starts with every child page; updateViewControllers later swaps in the
		// filtered list.
		drPagerAdapter = new DRPagerAdapter<ServiceCardItemView>(drActivity, drViews);

		viewPager = (ViewPager) view.findViewById(R.id.registration_view_pager);

		viewPager.setAdapter(drPagerAdapter);

		viewPager.addOnPageChangeListener(onPageChangeListener);

		//Notify initial page showing
		onPageChangeListener.onPageSelected(0);
		drActivity.setAdjustMode(true);
		drActivity.uiManager.unlockScreen();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.address_view_button:
				viewPager.setCurrentItem(addressView.getIndex());
				break;
			case R.id.taxi_filter_view_button:
				// Each button moves the pager only when its availability flag allows it, and it
				// uses the child's index from build().
				if (taxiFilterAvailable) viewPager.setCurrentItem(taxiFilterView.getIndex());
				break;
			case R.id.payment_view_button:
				if (paymentAvailable) viewPager.setCurrentItem(paymentView.getIndex());
				break;
			case R.id.routes_view_button:
				if (routesAvailable) viewPager.setCurrentItem(routesView.getIndex());
				break;
			case R.id.renneren_services_view_button:
				viewPager.setCurrentItem(renneRenServicesView.getIndex());
				break;
		}
	}

	/**
	 * Rebuilds the pager from fixed positions in the full list, which for DELUXE follow build
	 * order; the routes page is taken from position 3 when payment exists and from 2 when it does
	 * not.
	 */
	private void updateViewControllers(int firstIndex) {
		List<ServiceCardItemView> drViews =  new ArrayList();
		drViews.add(this.drViews.get(0));

		if (taxiFilterAvailable) drViews.add(this.drViews.get(1));

		if (paymentAvailable) drViews.add(this.drViews.get(2));

		if (routesAvailable && serviceType.equals(Service.Type.DELUXE)) drViews.add(this.drViews.get(paymentAvailable ? 3 : 2));

		((ImageButton) view.findViewById(R.id.routes_view_button)).setImageResource(routesAvailable ? R.drawable.rutas : R.drawable.rutas_disabled);

		drPagerAdapter.setDrViews(drViews);
		drPagerAdapter.notifyDataSetChanged();

		// The page is selected after notifyDataSetChanged, so the index refers to the new list.
		viewPager.setCurrentItem(firstIndex);
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	private void newRoute(final LatLng originPosition, final LatLng destinationPosition, final Interfaces.TaskNoParamNoReturn task) {

		// A latitude of exactly 0 is treated as having no origin fix; an alert is shown and
		// nothing is fetched.
		if (originPosition.latitude == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(drActivity);
			builder.setTitle("Error");
			builder.setMessage("No hemos podido obtener la ubicación del vehículo, inténtalo nuevamente.");
			builder.setPositiveButton("Aceptar", null);
			builder.show();
		} else {
			// The screen stays locked while routes are fetched; the callback unlocks it on every
			// path, including when no route is found.
			drActivity.uiManager.lockScreen(true);
			RouteManager rm = new RouteManager(originPosition, destinationPosition, null);
			rm.generateRoutes(new RouteManager.RouteCallBack() {
				@Override
				public void onRoutesGenerated(String status, boolean success, List<com.renneren.location.Route> routes, RouteManager.RouteCompletion completion) {

					if (routes == null || routes.isEmpty()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(drActivity);
						builder.setTitle("Lo sentimos");
						builder.setMessage("No hemos encontrado rutas disponibles para tu destino, prueba con un lugar cercano.");
						builder.setPositiveButton("Aceptar", null);
						builder.show();
					} else {

						// Only the first route returned is used; it replaces the route drawn
						// earlier so that just one stays on the map.
						com.renneren.location.Route currentRoute = routes.get(0);
                        //Remove previous route
                        if (generatedRoute!=null){
                            generatedRoute.remove();
                        }
                        generatedRoute = currentRoute;
						routesViewDelegate.drawRoute(generatedRoute, true);

						/*
						* Build route
						* */
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
						boundsBuilder.include(currentRoute.getOriginCoordinate());
						boundsBuilder.include(currentRoute.getDestinationCoordinate());

						com.renneren.entity.Route entityRoute = new com.renneren.entity.Route();
						entityRoute.setCreationTime(new Date().getTime());
						entityRoute.setOriginAddress(currentRoute.getOriginAddress());
						entityRoute.setDestinationAddress(currentRoute.getDestinationAddress());
						entityRoute.setOriginLatitude(currentRoute.getOriginCoordinate().latitude);
						entityRoute.setOriginLongitude(currentRoute.getOriginCoordinate().longitude);
						entityRoute.setDestinationLatitude(currentRoute.getDestinationCoordinate().latitude);
						entityRoute.setDestinationLongitude(currentRoute.getDestinationCoordinate().longitude);
						entityRoute.setDistance((float) currentRoute.getTotalDistanceInKilometers());
						// Seconds are divided by 60, so the entity stores the duration in minutes.
						entityRoute.setDuration(currentRoute.getTotalDurationInSeconds() / (60));

						route = entityRoute;

						calculateCost();
					}

					// The optional task runs after the callback even when no route was found.
					if (task != null) {
						task.run();
					}

					drActivity.uiManager.unlockScreen();

				}
			}, false, null);
		}

	}

	/**
	 * Resets the service totals and then adds the route's priced totals, so repeated calls replace
	 * the previous figures rather than accumulating them; a Service is created when none was
	 * passed in.
	 */
	private void calculateCost() {

		if (service == null) {
			service = new com.renneren.entity.Service();
		}

		service.setCost(0);
		service.setDistance(0);
		service.setDuration(0);

		calculateRouteCost(route, true, false);

		service.setCost(service.getCost() + route.getCost());
		service.setDistance(service.getDistance() + route.getDistance());
		service.setDuration(service.getDuration() + route.getDuration());

		// The cost is shown as a raw number, without the decimal formatting used by the DELUXE
		// labels.
		serviceCardViewDelegate.setRequestCardViewCostLabel("$" + service.getCost());

	}

	private void calculateRouteCost(com.renneren.entity.Route route, boolean applyFlagCost, boolean applyQualityFactor) {
		// BasicRate receives distance, duration in minutes, the current time in milliseconds and
		// the quality flag, and the result is stored on the route that was passed in.
		BasicRate basicRate = new BasicRate(route.getDistance(), route.getDuration(), new Date().getTime(), applyQualityFactor);
		route.setCost(basicRate.getCost());
	}

	private void checkPaymentAnimation() {
		// Only the payment page needs a selection, so nothing happens when payment is not offered.
		if (paymentAvailable) {
			if (paymentView.getSelectedPaymentItem() == null) {
				animatePaymentButton(true);
			} else {
				animatePaymentButton(false);
			}
		}
	}

	private void animatePaymentButton(boolean animate) {
		if (animate) {
			// The animator is built once and reused: it scales to 1.2 and back, with each half
			// taking 250 ms, and repeats without end.
			if (paymentIconAnimation == null) {
				PropertyValuesHolder scalex = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.2f);
				PropertyValuesHolder scaley = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.2f);
				paymentIconAnimation = ObjectAnimator.ofPropertyValuesHolder(paymentButton, scalex, scaley);
				paymentIconAnimation.setRepeatCount(ObjectAnimator.INFINITE);
				paymentIconAnimation.setRepeatMode(ObjectAnimator.REVERSE);
				paymentIconAnimation.setDuration(250);
				paymentIconAnimation.start();
			} else {
				paymentIconAnimation.setRepeatCount(ObjectAnimator.INFINITE);
				paymentIconAnimation.start();
			}
		} else {
			if (paymentIconAnimation != null) {
				// Setting the repeat count to 0 lets the current pass finish instead of cancelling
				// the animation abruptly.
				paymentIconAnimation.setRepeatCount(0);
			}
		}
	}

	/*
	 * Cost Calculation
	 */

	private int calculateServiceCost(Route route, int vehicleModelDifference, float driverRating, float vehicleRating) {

		// For example: basic 1000, 500 per km over 4 km adds 2000, and 100 per minute over 10
		// minutes adds 1000, giving 4000; a 5000 minimum raises that to 5000; traffic 0.1 and
		// model 0.05 × 2 add 500 each, and a zero driver rating and vehicle rating add nothing, so
		// the total is 6000.
		cost = Preferences.environmentFields.getBasicCharge();
		cost += Preferences.environmentFields.getDistanceCharge() * route.getTotalDistanceInKilometers();
		cost += Preferences.environmentFields.getTimeCharge() * (route.getTotalDurationInSeconds() / 60);

		// Apply the deluxe minimal charge
		cost = cost < Preferences.environmentFields.getDeluxeMinimalCharge() ? Preferences.environmentFields.getDeluxeMinimalCharge() : cost;

		// Every surcharge is a fraction of the cost after the minimum is applied, so the
		// surcharges add up rather than compound.
		double trafficChange = cost * Preferences.environmentFields.getTrafficMultiplier();

		double vehicleModelCharge = cost * (Preferences.environmentFields.getModelMultiplier() * vehicleModelDifference);

		double driverRatingCharge = cost * (Preferences.environmentFields.getDriverRatingMultiplier() * driverRating);

		double vehicleRatingCharge = cost * (Preferences.environmentFields.getVehicleRatingMultiplier() * vehicleRating);

		cost += trafficChange + vehicleModelCharge + driverRatingCharge + vehicleRatingCharge;

		cost = roundNumber(cost);

		// Rounding to hundreds happens first, so the cast to int drops no fraction.
		return (int) cost;
	}

	private int calculateServiceCost(int hours, int vehicleModelDifference, float driverRating, float vehicleRating) {

		// Hourly pricing has no basic charge and no minimum; for example, 3 hours at 2000 gives
		// 6000 before the surcharges are added.
		cost = Preferences.environmentFields.getHourCharge() * hours;

		double trafficCharge = cost * Preferences.environmentFields.getTrafficMultiplier();

		double vehicleModelCharge = cost * (Preferences.environmentFields.getModelMultiplier() * vehicleModelDifference);

		double driverRatingCharge = cost * (Preferences.environmentFields.getDriverRatingMultiplier() * driverRating);

		double vehicleRatingCharge = cost * (Preferences.environmentFields.getVehicleRatingMultiplier() * vehicleRating);

		cost += trafficCharge + vehicleModelCharge + driverRatingCharge + vehicleRatingCharge;

		cost = roundNumber(cost);

		return (int) cost;
	}

	// Rounds to the nearest hundred, with a remainder of exactly 50 rounding down
	private double roundNumber(double n) {
		// For example, 1250 has a remainder of 50 and becomes 1200, 1251 has 51 and becomes 1300,
		// and 1250.4 has 50.4 and becomes 1300.
		double restDiv = n % 100;
		double roundUp = (restDiv <= 50) ? 0 : 100;

		return n - restDiv + roundUp;
	}

	/*
	 * Interfaces
	 */

	public interface ServiceCardViewDelegate {
		/**
		 * Receives either a placeholder message or a "$" price to show on the request card.
		 */
		void setRequestCardViewCostLabel(String text);

		/**
		 * Enables or disables the request action according to the address and payment checks.
		 */
		void setRequestCardViewOn(boolean on);
	}

	/*
	 * Getters
	 */
	public double getCost() {
		// Holds the last DELUXE price, or 0 if none has been computed; the prices for other
		// service types are kept on the Service instead.
		return cost;
	}

	public AddressView getAddressView() {
		return addressView;
	}

	public TaxiFilterView getTaxiFilterView() {
		return taxiFilterView;
	}

	public PaymentView getPaymentView() {
		return paymentView;
	}

	public RoutesView getRoutesView() {
		return routesView;
	}

	public RenneRenServicesView getRenneRenServicesView() {
		return renneRenServicesView;
	}

	/*
	 * Setters
	 */
	public void setServiceCardViewDelegate(ServiceCardViewDelegate serviceCardViewControllerDelegate) {
		// Must be set before any page status change or filter change, because those callbacks call
		// the delegate without checking for null.
		this.serviceCardViewDelegate = serviceCardViewControllerDelegate;
	}

}

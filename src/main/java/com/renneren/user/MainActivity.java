/*
 * Decides which screen the rider sees from the stored client status, and reacts to push events
 * about the current trip. create() shows a presentation image for two seconds, registers the
 * messaging token and checks for an update. It then asks the server for the client's status and
 * passes it to updateStatus, which shows a login, request, on-service or inquiry view. The
 * "client" and "service" objects in Preferences are shared state: every event handler reads the
 * client's status, ignores events that don't fit it, acts on the current view, and some save a new
 * status. onResume replays events that arrive as intent extras, and MessagingService.mainActivity
 * links the messaging service to this instance until onDestroy.
 */
package com.renneren.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.renneren.client.entity.Client;
import com.renneren.client.entity.Client.Status;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.ChatMessage;
import com.renneren.entity.Entity.EnumInterface;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.entity.Service.CancellationReason;
import com.renneren.entity.Service.Type;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.chat.ChatView;
import com.renneren.user.firebase.MessagingService;
import com.renneren.user.ui.view.DrawerFragment;
import com.renneren.user.ui.view.Inquiry.InquiryView;
import com.renneren.user.ui.view.login.LoginManager;
import com.renneren.user.ui.view.login.LoginView;
import com.renneren.user.ui.view.map.MapView;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.renneren.user.ui.view.servicerequest.RequestView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;
import com.renneren.util.Interfaces;
import com.renneren.util.JSONSerializer;
import com.renneren.util.PushNotification;
import com.facebook.FacebookSdk;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.NumberFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

public class MainActivity extends DRActivity implements NotificationReceiver {

	public static boolean deluxe = false;
	public static boolean payment = false;
    /**
     * Drawable for the presentation view, chosen once per process by the static block below.
     */
    private static int presentationRes;
    /**
     * Launcher icon resource picked by the same static block and readable by other classes.
     */
    public static int appLogo;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These steps run before super.onCreate, so the base setup it starts already has the SDK,
		// the preference file name and the messaging timer in place.
		FacebookSdk.sdkInitialize(this);
		
		Preferences.setPrefsName(this);
		MessagingService.startGeneralTimer();
		
		super.onCreate(savedInstanceState);
		
		// Set after super.onCreate, once the base activity has built its layout.
		setDrawerContent(new DrawerFragment());
	}
	
	static {
        // Chooses branding from the build's company constant. Any company not listed falls back to
        // the test presentation logo and the default launcher icon.
        switch (AppDefines.company) {
        	case MEGA_TAXI_VIP:
        		presentationRes = R.drawable.presentation_logo_mega_taxi_vip;
        		appLogo = R.mipmap.ic_launcher_mega_taxi_vip;
        		break;
        	case TAXI_CONTIGO:
        		presentationRes = R.drawable.presentation_logo_taxi_contigo;
        		appLogo = R.mipmap.ic_launcher_taxi_contigo;
        		break;
			default:
				presentationRes = R.drawable.presentation_logo_test;
				appLogo = R.mipmap.ic_launcher;
				break;
        }
    }
	
	private ImageView presentationImageView;
	@Override
	protected void create() {
		super.create();
		
		// Inflates into the base class's presentationViewContainer, so the image covers the screen
		// until updateStatus calls hidePresentation.
		View presentationView = getLayoutInflater().inflate(R.layout.view_presentation, presentationViewContainer);
		presentationImageView = (ImageView) presentationView.findViewById(R.id.presentation_image_view);
		presentationImageView.setImageResource(presentationRes);
		
		// Waits 2000 ms so the presentation stays on screen. Timer runs its task on a background
		// thread, so all the work is posted back with runOnUiThread.
		Timer taskTimer = new Timer();
		taskTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setPortraitMode();
						
						// Lets MessagingService deliver push events straight to this activity;
						// onDestroy clears it again.
						MessagingService.mainActivity = MainActivity.this;
						//  Tokens registration
						LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
						// The token may not be issued yet and come back null, in which case
						// nothing is saved here. A later token comes through the "tokenReceiver"
						// local broadcast registered just above.
						String token = FirebaseInstanceId.getInstance().getToken();
						Log.d("Firebase", "onCreate token: " + token);
						if (token != null) {
				            LoginManager.saveToken(MainActivity.this, token);
				        }
						
						// The status lookup runs only after the update check hands control back
						// through this callback.
						checkForUpdate(new Runnable() {
							@Override
							public void run() {
								// With no stored client there is no session, so login is shown
								// without a server call. Otherwise the server's status for that id
								// drives the view, whatever the success flag says.
								Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
								if (me == null)
									updateStatus(Status.UNLOGGED);
								else {
									StatusManager.updateStatusFromServer(MainActivity.this, me.getId(), new Interfaces.ClientStatus() {
										@Override
										public void onStatusUpdated(boolean success, Status status) {
											updateStatus(status);
										}
									});
								}
							}
						});
					}
				});
			}
		}, 2 * 1000);
	}
	
	/**
	 * Static, so one receiver instance serves every activity instance. It saves each non-null
	 * token carried in the "token" extra.
	 */
	static final BroadcastReceiver tokenReceiver = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	final String token = intent.getStringExtra("token");
	    	Log.d("Firebase", "onReceive token: " + token);
	        if (token != null) {
	            LoginManager.saveToken(context, token);
	        }
	    }
	};
	
	@Override
	public void updateStatus(final EnumInterface status) {
		if (status.equals(Status.UNLOGGED)) {
			Preferences.saveObject(MainActivity.this, "client", null);
			Preferences.saveObject(MainActivity.this, "service", null);
			
			showView(new LoginView(this, view), false, false, null);
		}
		else if (status.equals(Status.LOGGED)) {
			showBasicRequestView(this);
		}
		else if (status.equals(Status.LOOKING_FOR_TAXI) || status.equals(Status.WAITING_FOR_TAXI) || status.equals(Status.ON_SERVICE)) {
			final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
			// Code 1 means the server returned the service. A COMPLETED service sends the client
			// back to LOGGED and the request view. Any other service shows OnServiceView with its
			// routes, rate, taxi and driver. Any other code also drops the client to LOGGED.
			ServiceApiManager.getInstance().service(me.getId(),
				new ApiCompletion.ServiceManagerClientServiceAllCompletion() {
					@Override
					public void completion(int code, Service service, List<Route> routes, Rate rate, Taxi taxi, Driver driver) {
						if (code == 1) {
							boolean ended = service != null && Service.Status.COMPLETED.equals(service.getStatus());
							
							if (ended) {
								me.setStatus(Status.LOGGED);
								Preferences.saveObject(MainActivity.this, "client", me);

								showBasicRequestView(MainActivity.this);
							}
							else {
								// Keeps the status that was passed in; for example,
								// WAITING_FOR_TAXI stays WAITING_FOR_TAXI while the driver is on
								// the way.
								me.setStatus((Status) status);
								showView(new OnServiceView(MainActivity.this, view, service, routes, rate, taxi, driver), false, false, null);
							}
						}
						else {
							me.setStatus(Status.LOGGED);
							Preferences.saveObject(MainActivity.this, "client", me);
							
							showBasicRequestView(MainActivity.this);
						}
						Preferences.saveObject(MainActivity.this, "client", me);
					}
				},
				new ErrorHandler(this,
								 new ErrorHandler.Handler() {
									@Override
									public boolean handle(JSONObject response) {
										return false;
									}
									@Override
									public void handleNetworkError() {
										uiManager.showAlert("Error de internet",
															"Aseg\u00farate de que tienes una conexi\u00f3n estable a internet e int\u00e9ntalo nuevamente.",
															"Reintentar",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	updateStatus(status);
																}
															});
									}
	        		 })
			);
		}
		else if (status.equals(Status.ON_INQUIRY)) {
			final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
			// Uses the single-service completion: code 1 opens the inquiry view for that service,
			// and any other code returns the client to LOGGED and the request view.
			ServiceApiManager.getInstance().service(me.getId(),
				new ApiCompletion.ServiceManagerServiceCompletion() {
					@Override
					public void completion(int code, Service service) {
						if (code == 1) {
							showView(new InquiryView(MainActivity.this, view, service), false, false, null);
						}
						else {
							me.setStatus(Status.LOGGED);
							Preferences.saveObject(MainActivity.this, "client", me);
							
							showBasicRequestView(MainActivity.this);
						}
					}
				},
				new ErrorHandler(this,
								 new ErrorHandler.Handler() {
									@Override
									public boolean handle(JSONObject response) {
										return false;
									}
									@Override
									public void handleNetworkError() {
										uiManager.showAlert("Error de internet",
															"Aseg\u00farate de que tienes una conexi\u00f3n estable a internet e int\u00e9ntalo nuevamente.",
															"Reintentar",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	updateStatus(status);
																}
															});
									}
								 })
			);
		}
		else if (status.equals(Status.UNDEFINED)) {
			// Example: a stored client whose status is ON_SERVICE re-enters with ON_SERVICE. No
			// stored client, or one with a null status, re-enters with UNLOGGED.
			Status newStatus = Status.UNLOGGED;
			final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
			if (me != null) {
				Status storedStatus = me.getStatus();
				if (storedStatus != null)
					newStatus = storedStatus;
			}
	
			updateStatus(newStatus);
		}
		
		// Runs after every branch, including those whose server call is still pending, so the
		// presentation hides before the async result arrives.
		hidePresentation();
	}
	
	/**
	 * Builds a new BASIC service filled with the stored client's id, name and rating. It then
	 * shows the simple or full request view, depending on AppDefines.simpleRequest. It reads the
	 * stored client's fields directly, so a saved client is expected. Being static, any DRActivity
	 * can call it.
	 */
	public static void showBasicRequestView(DRActivity context) {
		Client me = Preferences.getObject(context, Client.class, "client");
		Service service = new Service();
		service.setType(Type.BASIC);
		service.setClientId(me.getId());
		service.setClientName(me.getName());
		service.setClientRating(me.getRating());
		
		if (AppDefines.simpleRequest)
			context.showView(new SimpleRequestView(context, view, service, null), false, false, null);
		else
			context.showView(new RequestView(context, view, service, null), false, false, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Marks the activity as on screen; onPause sets it back.
		isInBackground = false;
		
		// Push events that opened the activity arrive as intent extras. Each key has its own try,
		// so a bad value in one skips only that event. Each handled key is removed so a later
		// resume does not replay it.
		if (getIntent().getExtras() != null) {
			try {
				Service service = JSONSerializer.toObject((String)getIntent().getExtras().get("SERVICE_CONFIRM"), Service.class);
				onServiceConfirmationReceived(service);
				getIntent().removeExtra("SERVICE_CONFIRM");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (getIntent().getExtras().get("SERVICE_START") != null) {
					onServiceStartReceived();
					getIntent().removeExtra("SERVICE_START");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (getIntent().getExtras().get("SERVICE_COMPLETE") != null) {
					onServiceCompleteReceived();
					getIntent().removeExtra("SERVICE_COMPLETE");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (getIntent().getExtras().get("SERVICE_CONTINUE") != null) {
					onServiceContinueReceived();
					getIntent().removeExtra("SERVICE_CONTINUE");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (getIntent().getExtras().get("SERVICE_CANCEL") != null) {
					// REASON must be the exact name of a CancellationReason constant. Otherwise
					// valueOf throws, the catch absorbs it, and both extras stay on the intent.
					onServiceCancellationReceived(CancellationReason.valueOf(getIntent().getExtras().getString("REASON")));
					getIntent().removeExtra("SERVICE_CANCEL");
					getIntent().removeExtra("REASON");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (getIntent().getExtras().get("SERVICE_FINISH") != null) {
					// Bundle.getInt returns 0 when COST is missing, so the finish is handled with
					// a cost of 0.
					onServiceFinishReceived(getIntent().getExtras().getInt("COST"));
					getIntent().removeExtra("SERVICE_FINISH");
					getIntent().removeExtra("COST");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (getIntent().getExtras().get("CHAT_MESSAGE") != null) {
					// CHAT_MESSAGE only flags the event; the message JSON is under MESSAGE. It is
					// passed on with openChat set to true.
					ChatMessage chatMessage = JSONSerializer.toObject((String)getIntent().getExtras().get("MESSAGE"), ChatMessage.class);
					onChatMessageReceived(chatMessage, true);
					getIntent().removeExtra("CHAT_MESSAGE");
					getIntent().removeExtra("MESSAGE");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Clears posted notifications with these ids once the screen is visible. The chat message
		// notification is not cleared.
		PushNotification.cancelNotification(this, MessagingService.SERVICE_CONFIRM);
		PushNotification.cancelNotification(this, MessagingService.SERVICE_START);
		PushNotification.cancelNotification(this, MessagingService.SERVICE_COMPLETE);
		PushNotification.cancelNotification(this, MessagingService.SERVICE_CANCEL);
		PushNotification.cancelNotification(this, MessagingService.SERVICE_FINISH);
		PushNotification.cancelNotification(this, MessagingService.SERVICE_CONTINUE);
		
		unlockScreen();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		isInBackground = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu entries are inflated before the base class adds its own. Returning true makes the
		// menu show.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

/*------------------------------------------------------------------------------------------
 *  Called whenever a menu option is selected
 * @see com.renneren.ui.DRActivity#onOptionsItemSelected(android.view.MenuItem)
 ------------------------------------------------------------------------------------------*/	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//  Handle item selection
		int id = item.getItemId();
		
		// Hands the item id to the base class's action listener before the normal handling.
		getActivityActionListener().onOptionsItemSelected(id);
		
		return super.onOptionsItemSelected(item);
	}
	
	/****************************************************************************************
	 * 
	 * @see NotificationReceiver#onServiceConfirmationReceived(Service)
	 ****************************************************************************************/
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void onServiceConfirmationReceived(final Service service) {
		// Acts only while the client is LOOKING_FOR_TAXI. On the map view, the pushed service is
		// stored and given to the view's service manager, and the client moves to
		// WAITING_FOR_TAXI. On OnServiceView, the full service is fetched again and the view
		// rebuilt. Other views ignore the event. Being synchronized, it cannot run on this
		// instance at the same time as the other synchronized handlers' read and save of the
		// client.
		final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
		if (me == null)	return;
		if (!Status.LOOKING_FOR_TAXI.equals(me.getStatus()))
			return;
		
		if (currentView instanceof MapView) {
			//  Save received service
			Preferences.saveObject(MainActivity.this, "service", service);

			//  If service view is present, perform service update
			((MapView) currentView).serviceManager.updateStatus(service);
			
			me.setStatus(Status.WAITING_FOR_TAXI);
			Preferences.saveObject(MainActivity.this, "client", me);
		}
		else if (currentView instanceof OnServiceView) {
			ServiceApiManager.getInstance().service(me.getId(),
				new ApiCompletion.ServiceManagerClientServiceAllCompletion() {
					@SuppressWarnings("deprecation")
					@Override
					public void completion(int code, Service service, List<Route> routes, Rate rate, Taxi taxi, Driver driver) {
						if (code == 1) {
							showView(new OnServiceView(MainActivity.this, view, service, routes, rate, taxi, driver), false, false, null);
							
							me.setStatus(Status.WAITING_FOR_TAXI);
							Preferences.saveObject(MainActivity.this, "client", me);
							
		        			String confirmationMessage = "Tu solicitud ha sido confirmada por ";
							// Example: a premium taxi gives a message naming a PREMIUM vehicle
							// followed by "de placa" and the plate; any other taxi gives the plain
							// vehicle wording.
							if (taxi.isPremium())
								confirmationMessage += "un veh\u00edculo PREMIUM ";
							else
								confirmationMessage += "el veh\u00edculo ";
							confirmationMessage += "de placa " + taxi.getPlate();
								
							uiManager.showAlert("En camino", confirmationMessage);
						}
					}
				},
				new ErrorHandler(this, null)
			);
		}
	}
	
	/****************************************************************************************
	 * 
	 * @see NotificationReceiver#onServiceStartReceived()
	 ****************************************************************************************/	
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void onServiceStartReceived() {
		// Acts only while WAITING_FOR_TAXI. On the map view, the stored service is marked STARTED
		// and given to the view, and the client status is left as it is. On the simple request,
		// on-service or chat views, the service is fetched again, OnServiceView is shown and the
		// client moves to ON_SERVICE.
		final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
		if (me == null)	return;
		if (!Status.WAITING_FOR_TAXI.equals(me.getStatus()))
			return;
		
		if (currentView instanceof MapView) {
			Service service = Preferences.getObject(MainActivity.this, Service.class, "service");
			if (service != null) {
				service.setStatus(Service.Status.STARTED);
        		
				//  Save & update service
				Preferences.saveObject(MainActivity.this, "service", service);
				if (currentView instanceof MapView)
					((MapView) currentView).serviceManager.updateStatus(service);
			}
		}
		else if (currentView instanceof SimpleRequestView || currentView instanceof OnServiceView || currentView instanceof ChatView) {
			ServiceApiManager.getInstance().service(me.getId(),
				new ApiCompletion.ServiceManagerClientServiceAllCompletion() {
					@Override
					public void completion(int code, Service service, List<Route> routes, Rate rate, Taxi taxi, Driver driver) {
						if (code == 1) {
							showView(new OnServiceView(MainActivity.this, view, service, routes, rate, taxi, driver), false, false, null);
							
							me.setStatus(Status.ON_SERVICE);
							Preferences.saveObject(MainActivity.this, "client", me);
						}
					}
				},
				new ErrorHandler(this, null)
			);
		}
	}
	
	/**
	 * Acts only in ON_SERVICE on OnServiceView: the view handles the cost, and the stored status
	 * is not changed here.
	 */
	public synchronized void onServiceFinishReceived(final int cost) {
		final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
		if (me == null)	return;
		if (!Status.ON_SERVICE.equals(me.getStatus()))
			return;
		
		if (currentView instanceof OnServiceView) {
			((OnServiceView) currentView).onServiceFinishReceived(cost);
		}
	}
	
	/**
	 * Fetches the service again and rebuilds OnServiceView so the new routes show. The client
	 * status is untouched, and a code other than 1 leaves the current view as it is.
	 */
	public synchronized void onServiceDestinationChanged() {
		final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
		if (me == null)	return;
		if (!Status.ON_SERVICE.equals(me.getStatus()))
			return;
		
		if (currentView instanceof OnServiceView) {
			ServiceApiManager.getInstance().service(me.getId(),
				new ApiCompletion.ServiceManagerClientServiceAllCompletion() {
					@Override
					public void completion(int code, Service service, List<Route> routes, Rate rate, Taxi taxi, Driver driver) {
						if (code == 1)
							showView(new OnServiceView(MainActivity.this, view, service, routes, rate, taxi, driver), false, false, null);
					}
				},
				new ErrorHandler(this, null)
			);
		}
	}
	
	/****************************************************************************************
	 * 
	 * @see NotificationReceiver#onServiceCompleteReceived()
	 ****************************************************************************************/	
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void onServiceCompleteReceived() {
		// Accepts ON_SERVICE or WAITING_FOR_TAXI. On the map view, the stored service is marked
		// COMPLETED and given to the view. On OnServiceView with simpleRequest, the client goes
		// straight back to LOGGED and the request view. Otherwise the service is fetched again,
		// the inquiry view is shown and the status becomes ON_INQUIRY.
		final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
		if (me == null)	return;
		if (!Status.ON_SERVICE.equals(me.getStatus()) && !Status.WAITING_FOR_TAXI.equals(me.getStatus()))
			return;
		
		if (currentView instanceof MapView) {
			final Service service = Preferences.getObject(MainActivity.this, Service.class, "service");
			if (service != null) {
				service.setStatus(Service.Status.COMPLETED);
				
				//  Save & update service
				Preferences.saveObject(MainActivity.this, "service", service);
				((MapView) currentView).serviceManager.updateStatus(service);
			}
		}
		else if (currentView instanceof OnServiceView) {
			((OnServiceView) currentView).serviceManager.getTaxi();
			
			if (AppDefines.simpleRequest) {
				me.setStatus(Status.LOGGED);
				Preferences.saveObject(MainActivity.this, "client", me);
				showBasicRequestView(MainActivity.this);
			}
			else {
				ServiceApiManager.getInstance().service(me.getId(),
					new ApiCompletion.ServiceManagerServiceCompletion() {
						@Override
						public void completion(int code, Service service) {
							if (code == 1) {
								showView(new InquiryView(MainActivity.this, view, service), false, false, null);

								me.setStatus(Status.ON_INQUIRY);
								Preferences.saveObject(MainActivity.this, "client", me);

								// NumberFormat uses the default locale's grouping; a cost of 12500
								// shows as $12,500 in a locale that groups with commas.
								uiManager.showAlert("Finalizado", "El valor a pagar es $" + NumberFormat.getInstance().format(service.getCost()));
							}
						}
					},
					new ErrorHandler(this, null)
				);
			}
		}
	}
	
	/**
	 * Acts only in ON_SERVICE on OnServiceView: it unlocks the UI manager's screen and shows an
	 * alert that the driver is continuing the service. Unlike the other handlers, it is not
	 * synchronized.
	 */
	public void onServiceContinueReceived() {
		final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
		if (me == null)	return;
		if (!Status.ON_SERVICE.equals(me.getStatus()))
			return;
		
		if (currentView instanceof OnServiceView) {
			uiManager.unlockScreen();
			uiManager.showAlert("No finalizado",
								"El conductor ha decidido continuar con el servicio");
		}
	}
	
	/****************************************************************************************
	 * 
	 * @see NotificationReceiver#onServiceCancellationReceived(Service)
	 ****************************************************************************************/	
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void onServiceCancellationReceived(final Service canceledService) {
		// Acts only while WAITING_FOR_TAXI on the map view. It copies the pushed cancellation
		// reason onto the view's current service, then hands the pushed service to the view's
		// service manager.
		final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
		if (me == null)	return;
		if (!Status.WAITING_FOR_TAXI.equals(me.getStatus()))
			return;
		
		if (currentView instanceof MapView) {
			if (canceledService != null) {
				((MapView) currentView).serviceManager.getService().setCancellationReason(canceledService.getCancellationReason());
				((MapView) currentView).serviceManager.updateStatus(canceledService);
			}
		}
	}
	    
	public synchronized void onServiceCancellationReceived(final CancellationReason reason) {
		// Called from onResume for the SERVICE_CANCEL extra. It acts in LOOKING_FOR_TAXI or
		// WAITING_FOR_TAXI, but only on OnServiceView. It reopens the simple request view filled
		// with the canceled service and its routes, resets the client to LOGGED and shows the
		// reason's name.
		final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
		if (me == null)	return;
		if (!(Status.LOOKING_FOR_TAXI.equals(me.getStatus()) || Status.WAITING_FOR_TAXI.equals(me.getStatus())))
			return;

		if (currentView instanceof OnServiceView) {
			Service canceledService = ((OnServiceView) currentView).serviceManager.getService();
			List<Route> routes = ((OnServiceView) currentView).serviceManager.getRoutes();
			showView(new SimpleRequestView(this, view, canceledService, routes), false, false, null);

			me.setStatus(Status.LOGGED);
			Preferences.saveObject(MainActivity.this, "client", me);

			uiManager.showAlert("Cancelaci\u00f3n",
								"El servicio ha sido cancelado por el conductor.\n\nMotivo: " + reason.getName());
		}
	}
	
	public synchronized void onChatMessageReceived(final ChatMessage message, final boolean openChat) {
		// Acts only while WAITING_FOR_TAXI, sending the message to whichever of the map,
		// on-service or chat view is showing. Only OnServiceView receives openChat; the chat view
		// is always passed false.
		final Client me = Preferences.getObject(MainActivity.this, Client.class, "client");
		if (me == null)	return;
		if (!(Status.WAITING_FOR_TAXI.equals(me.getStatus())))
			return;

		if (currentView instanceof MapView)
			((MapView) currentView).onChatMessageReceived(message);
		else if (currentView instanceof OnServiceView)
			((OnServiceView) currentView).onChatMessageReceived(message, openChat);
		else if (currentView instanceof ChatView)
			((ChatView) currentView).didReceiveChatMessage(message, false);
	}

	@Override
	public void onDestroy() {
		// Pushes after this go to notifications that open a new activity, not to this one's views.
		if (MessagingService.mainActivity == this)
			MessagingService.mainActivity = null;
		super.onDestroy();
	}
	
}

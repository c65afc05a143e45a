/*
 * Handles Firebase data messages by branching on their "type" field. For most service events, a
 * MainActivity held in the static field and in the foreground gets the matching handler on its UI
 * thread and no notification appears. Otherwise a notification is built whose PendingIntent opens
 * MainActivity, reusing the activity's own intent when it exists but sits in the background. Each
 * message also starts a single process-wide DRTimer lazily, and the static task methods work on
 * that timer. New tokens are sent on as a local broadcast.
 */
package com.renneren.user.firebase;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renneren.entity.ChatMessage;
import com.renneren.entity.Service;
import com.renneren.settings.Preferences;
import com.renneren.timer.DRTimer;
import com.renneren.timer.Task;
import com.renneren.user.MainActivity;
import com.renneren.util.JSONSerializer;
import com.renneren.util.PushNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {
	
	/**
	 * These codes serve both as notification ids and as PendingIntent request codes; PQR_RESPONSE
	 * and ARRIVAL_NOTIFICATION use 0 for both.
	 */
	public static final int SERVICE_CONFIRM = 1;
	public static final int SERVICE_START = 2;
	public static final int SERVICE_COMPLETE = 3;
	public static final int SERVICE_CANCEL = 4;
	public static final int CHAT_MESSAGE = 5;
	public static final int SERVICE_FINISH = 6;
	public static final int SERVICE_CONTINUE = 7;

    /**
     * The service-event branches read this; when it is null their notifications open a fresh
     * MainActivity intent.
     */
    public static MainActivity mainActivity;
    private static int unreadMessages;

	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
		Preferences.setPrefsName(this);
		Preferences.simplePushNotificationIcon = MainActivity.appLogo;
		// Runs on every message, but startGeneralTimer creates the timer only once.
		startGeneralTimer();
		Log.d("MessagingService", "From: " + remoteMessage.getFrom());
        Log.d("MessagingService", "Notification Message Body: " + remoteMessage.getData());

		try {
			// With no "type" the equals call throws and the outer catch logs it; a type that
			// matches no branch does nothing.
			String type = remoteMessage.getData().get("type");
			Log.i("onMessageReceived", "type: " + type);
			if(type.equals("SERVICE_CONFIRM")) {
				final Service service = JSONSerializer.toObject(remoteMessage.getData().get("service"), Service.class);
				// A service payload that cannot be parsed is dropped without a notification.
				if(service == null) return;

				Intent intent = new Intent(this, MainActivity.class);
				if(mainActivity != null) {
					if (mainActivity.isInBackground) {
						// In the background, the extra goes on the activity's own intent, so the
						// PendingIntent below reopens it carrying service.toString() under
						// "SERVICE_CONFIRM".
						intent = mainActivity.getIntent();
						mainActivity.getIntent().putExtra("SERVICE_CONFIRM", service.toString());
					} else {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainActivity.onServiceConfirmationReceived(service);
							}
						});
						// In the foreground the activity handles the event itself, and the return
						// skips the notification.
						return;
					}
				}
				// Each type takes its notification id as request code, so the pending intent of
				// another type's notification, still pending, is not handed back with its extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, SERVICE_CONFIRM, intent, PendingIntent.FLAG_ONE_SHOT);
				
				new PushNotification()
				.setTitle("Confirmado")
				.setMessage("Servicio confirmado")
				.build(this, SERVICE_CONFIRM, pendingIntent);
			} else if(type.equals("SERVICE_START")) {
				Intent intent = new Intent(this, MainActivity.class);
				if(mainActivity != null) {
					if (mainActivity.isInBackground) {
						intent = mainActivity.getIntent();
						mainActivity.getIntent().putExtra("SERVICE_START", "");
					} else {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainActivity.onServiceStartReceived();
							}
						});
						return;
					}
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(this, SERVICE_START, intent, PendingIntent.FLAG_ONE_SHOT);

				new PushNotification()
				.setTitle("¡A bordo!")
				.setMessage("Servicio Iniciado")
				.build(this, SERVICE_START, pendingIntent);

			} else if(type.equals("SERVICE_FINISH")) {

				// Cost is parsed before branching: "12000" gives 12000, while a missing or
				// non-numeric value throws NumberFormatException and the outer catch drops the
				// message.
				final int cost = Integer.parseInt(remoteMessage.getData().get("cost"));
				Intent intent = new Intent(this, MainActivity.class);
				if(mainActivity != null) {
					if (mainActivity.isInBackground) {
						intent = mainActivity.getIntent();
					} else {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainActivity.onServiceFinishReceived(cost);
							}
						});
						return;
					}
				}
				// These extras go on whichever intent survived the branch, so a fresh intent gets
				// them too. The confirm, start, complete, continue and chat branches add extras
				// only on the background path.
				intent.putExtra("SERVICE_FINISH", "");
				intent.putExtra("COST", cost);

				PendingIntent pendingIntent = PendingIntent.getActivity(this, SERVICE_FINISH, intent, PendingIntent.FLAG_ONE_SHOT);

				new PushNotification()
				.setTitle("Finalización")
				.setMessage("El conductor desea finalizar")
				.build(this, SERVICE_FINISH, pendingIntent);
			} else if(type.equals("SERVICE_COMPLETE")) {
				Intent intent = new Intent(this, MainActivity.class);
				if(mainActivity != null) {
					if (mainActivity.isInBackground) {
						intent = mainActivity.getIntent();
						mainActivity.getIntent().putExtra("SERVICE_COMPLETE", "");
					} else {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainActivity.onServiceCompleteReceived();
							}
						});
						return;
					}
				}

				PendingIntent pendingIntent = PendingIntent.getActivity(this, SERVICE_COMPLETE, intent, PendingIntent.FLAG_ONE_SHOT);

				new PushNotification()
				.setTitle("Completado")
				.setMessage("Servicio finalizado")
				.build(this, SERVICE_COMPLETE, pendingIntent);
			} else if(type.equals("SERVICE_DESTINATION_CHANGED")) {
				// A destination change reaches only a live activity, in the background or not, and
				// never produces a notification.
				if(mainActivity != null) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mainActivity.onServiceDestinationChanged();
						}
					});
				}
			} else if(type.equals("SERVICE_CONTINUE")) {
				Intent intent = new Intent(this, MainActivity.class);
				if(mainActivity != null) {
					if (mainActivity.isInBackground) {
						intent = mainActivity.getIntent();
						mainActivity.getIntent().putExtra("SERVICE_CONTINUE", "");
					} else {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainActivity.onServiceContinueReceived();
							}
						});
						return;
					}
				}

				PendingIntent pendingIntent = PendingIntent.getActivity(this, SERVICE_CONTINUE, intent, PendingIntent.FLAG_ONE_SHOT);

				new PushNotification()
				.setTitle("No cancelado")
				.setMessage("Continuando en servicio")
				.build(this, SERVICE_CONTINUE, pendingIntent);
			} else if(type.equals("SERVICE_CANCEL")) {

				Service.CancellationReason r;
				try {
					// A missing or unknown reason makes valueOf throw, so it falls back to
					// MECHANICAL_FAILURES.
					r = Service.CancellationReason.valueOf(remoteMessage.getData().get("reason"));
				} catch (Exception e) {
					r = Service.CancellationReason.MECHANICAL_FAILURES;
					e.printStackTrace();
				}
				// A final copy is needed because the Runnable below captures it.
				final Service.CancellationReason reason = r;

				Intent intent = new Intent(this, MainActivity.class);
				if(mainActivity != null) {
					if (mainActivity.isInBackground) {
						intent = mainActivity.getIntent();
					} else {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainActivity.onServiceCancellationReceived(reason);
							}
						});
						return;
					}
				}
				intent.putExtra("SERVICE_CANCEL", "");
				// The reason travels as its enum constant name.
				intent.putExtra("REASON", reason.toString());

				PendingIntent pendingIntent = PendingIntent.getActivity(this, SERVICE_CANCEL, intent, PendingIntent.FLAG_ONE_SHOT);

				new PushNotification()
				.setTitle("Cancelado")
				.setMessage("Servicio cancelado por el conductor")
				.build(this, SERVICE_CANCEL, pendingIntent);
			} else if(type.equals("CHAT_MESSAGE")) {
				final ChatMessage chatMessage = JSONSerializer.toObject(remoteMessage.getData().get("chatMessage"), ChatMessage.class);
				if(chatMessage == null) return;

                Intent intent = new Intent(this, MainActivity.class);
                if(mainActivity != null) {
                    if (mainActivity.isInBackground) {

                        intent = mainActivity.getIntent();
                        mainActivity.getIntent().putExtra("CHAT_MESSAGE", "");
                        mainActivity.getIntent().putExtra("MESSAGE", chatMessage.toString());
                    } else {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.onChatMessageReceived(chatMessage, false);
                            }
                        });
                        return;
                    }
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(this, CHAT_MESSAGE, intent, PendingIntent.FLAG_ONE_SHOT);
                new PushNotification()
                    .setTitle("DigiChat")
                    .setMessage("Tienes nuevos mensajes en el DigiChat")
                    .build(this, CHAT_MESSAGE, pendingIntent);
				
			} else if(type.equals("PQR_RESPONSE")) {
				// Left-pad the id with zeros to six digits
				String id = "000000";
				// For id "42": "000000".substring(0, 6 - 2) gives "0000", plus "42" gives
				// "000042".
				id = id.substring(0, id.length() - ("" + remoteMessage.getData().get("id")).length()) + remoteMessage.getData().get("id");
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("PQR_RESPONSE", 1);
				// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that is
				// still pending, instead of returning it unchanged.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);				
				new PushNotification()
				.setTitle("Respuesta")
				.setMessage("Respuesta PQR No. " + id)
				.build(this, 0, pendingIntent);
			} else if(type.equals("ARRIVAL_NOTIFICATION")) {
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);				
				new PushNotification()
				.setTitle("!Llegó¡")
				.setMessage("Tu taxi ha llegado")
				.build(this, 0, pendingIntent);
			}
		} catch(Exception e) {
			// Any exception from parsing or dispatch is printed here, and that message then has no
			// further effect.
			e.printStackTrace();
		}
    }

	/** A late token reaches MainActivity through its "tokenReceiver", which saves it. */
	@Override
	public void onNewToken(String token) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tokenReceiver").putExtra("token", token));
	}

    /**
     * One timer is shared by the whole process through this static field; null means it is
     * stopped.
     */
    private static DRTimer generalTimer;
    public static void startGeneralTimer() {
        if(generalTimer == null) {
            generalTimer = new DRTimer(0L, 1000L);
            generalTimer.setName("GeneralTimer");
            generalTimer.start();
        }
    }

    public static void stopGeneralTimer() {
        if(generalTimer != null) {
            generalTimer.stop();
            // Clearing the field lets the next startGeneralTimer create and start a new timer.
            generalTimer = null;
        }
    }

    /**
     * These calls go straight to generalTimer, so the timer must be started first, by
     * startGeneralTimer or by any received message.
     */
    public static void addTask(Task task) {generalTimer.addTask(task);}
    public static void removeTask(Task task) {generalTimer.removeTask(task);}
    public static void removeAllTasks() {generalTimer.removeAllTasks();}
}

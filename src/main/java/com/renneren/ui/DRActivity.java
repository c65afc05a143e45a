/*
 * Provides the shared shell for the app's screens. It inflates a root layout with a drawer, a
 * presentation overlay and an alert container, asks for runtime permissions, and only after they
 * are granted builds the loading views and the location tracker in create(). Screens are DRView
 * objects swapped in through the showView methods, and the shown view also becomes the
 * ActivityActionListener that receives forwarded back, resume, pause, menu and activity-result
 * events. Several fields are static, so the current view, root view, location, orientation choice
 * and server clock are shared by every instance. checkForUpdate also records the server clock that
 * getServerTime extrapolates from.
 */
package com.renneren.ui;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.renneren.R;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.alert.AlertApiManager;
import com.renneren.data.api.app.AppApiManager;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.entity.Alert_v2;
import com.renneren.entity.AppVersion;
import com.renneren.entity.Entity;
import com.renneren.location.Location;
import com.renneren.settings.Preferences;
import com.renneren.ui.view.DRAlertView_v2;
import com.renneren.ui.view.DRView;
import com.renneren.util.Interfaces;

import java.util.Calendar;
import java.util.Date;

import org.json.simple.JSONObject;

public abstract class DRActivity extends AppCompatActivity implements BaseActivity, LocationListener {

    /**
     * Saved instance state from the latest onCreate, assigned at its end, so code in runnable
     * still sees the earlier value.
     */
    public Bundle bundle;

    /**
     * Static, so every DRActivity shares the loading view last found by create(); the text view
     * and bar below belong to each instance.
     */
    public static View loadingView;
    public TextView loadingTextView;
    public View loadingBar;

    public UIManager uiManager;

    /**
     * The DRView shown by the showView methods, shared by every instance; a failed show animation
     * resets it to null, and onDestroy clears it only when it belongs to the dying activity.
     */
    public static DRView currentView;

    private ActivityActionListener activityActionListener;

    /**
     * Built in create() once permissions are granted and shared statically; it stays unset until
     * then.
     */
    public static Location location;

    public boolean isInBackground;

    private RefreshableFragment drawerContentFragment;
    private DrawerLayout drawerLayout;

    /**
     * Subclasses set these before calling super.onCreate: a nonzero layout id is inflated into the
     * presentation container, and the runnable runs after the container views are found but before
     * uiManager exists.
     */
    protected int presentationResId;
    protected ViewGroup presentationViewContainer;
    protected Runnable runnable;

    private ViewGroup alertViewContainer;
    /**
     * Natural orientation of the device, computed in onCreate; isTablet reads it.
     */
    private int defaultOrientation;
    /**
     * Last orientation chosen by setPortraitMode, setLandscapeMode or unlockOrientationMode; it is
     * static, so restoreOrientationMode reapplies it in any instance.
     */
    private static int currentOrientation;

    public static ViewGroup view;
    /**
     * Server clock from the last update check and the local time it was read at; both start at 0,
     * so getServerTime returns plain local time until a check completes.
     */
    private static long serverTime;
    private static long loadServerTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultOrientation = getDeviceDefaultOrientation();

        setContentView(R.layout.activity_dr);
        // The root view is static: this assignment replaces the one left by any earlier instance,
        // and dismissKeyBoard() uses its window token.
        this.view = (ViewGroup) findViewById(R.id.root_view);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.presentationViewContainer = (ViewGroup) findViewById(R.id.presentation_view_container);
        this.alertViewContainer = (ViewGroup) findViewById(R.id.alert_view_container);

        // Zero means there is no presentation layout; a subclass must set presentationResId before
        // super.onCreate for it to be inflated.
        if (this.presentationResId != 0) {
            this.getLayoutInflater().inflate(this.presentationResId, this.presentationViewContainer);
        }

        if(this.runnable != null){
            this.runnable.run();
        }

        // The permission-denied alert in onRequestPermissionsResult relies on this instance,
        // because create() may not have run yet.
        this.uiManager = new UIManager(this);
        this.bundle = savedInstanceState;

        // Locks the drawer closed; the locking branch of setDrawerUnlocked does not touch
        // drawerContentFragment, so no drawer content is needed yet.
        this.setDrawerEnabled(false);
        // Ends onCreate by checking permissions; create() runs at once if all of them are held,
        // otherwise it waits for onRequestPermissionsResult.
        requestPermissions();
    }

    /**
     * Second stage of setup, reached only after permissions are granted: it finds the loading
     * views and starts location tracking with this activity as the listener.
     */
    protected void create(){
        this.uiManager =  new UIManager(this);
        loadingView = this.findViewById(R.id.loading_view);
        loadingBar = this.findViewById(R.id.loading_bar);
        loadingTextView = (TextView)this.findViewById(R.id.loading_text_view);

        location = new Location(this);
        location.setLocationListener(this);
    }

    public void requestPermissions(){
        // Request code 101 must match the case in onRequestPermissionsResult.
        int PERMISSION_ALL = 101;
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // Setup continues synchronously only when all six permissions are held; if any is missing,
        // the whole set is requested again.
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }else {
            create();
        }
    }

    /**
     * Returns true below Android M, and also when context or permissions is null; otherwise it
     * returns false at the first permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // Only the first result, for fine location, decides the outcome, and an empty
                // array counts as denial. On denial the alert's button calls requestPermissions
                // again, so the prompt repeats until that permission is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    create();
                } else {
                    DRActivity.this.uiManager.showAlert("Alerta", "Para un correcto funcionamiento, RenneRen requiere que otorgues los permisos necesarios.","Entendido", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions();
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Unlocking also refreshes the drawer fragment, so setDrawerContent must be called before the
     * drawer is enabled; locking leaves the fragment alone.
     */
    private void setDrawerUnlocked(boolean drawerUnlocked) {
        if (drawerUnlocked) {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            this.drawerContentFragment.refresh();
        }
        else {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Reads the lock mode of the start-edge drawer only.
     */
    public boolean isDrawerDisabled() {
        return this.drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    /**
     * Stores the fragment for later refresh calls and swaps it into the drawer container through
     * the framework FragmentManager; the commit is applied asynchronously.
     */
    public void setDrawerContent(RefreshableFragment drawerContentFragment) {
        this.drawerContentFragment = drawerContentFragment;

        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.drawer_fragment_container, drawerContentFragment);
        fragmentTransaction.commit();
    }

    public void setDrawerEnabled(boolean drawerEnabled) {
        this.setDrawerUnlocked(drawerEnabled);
    }

    public void openDrawer() {
        this.drawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        this.drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void setDrawerListener(DrawerLayout.DrawerListener drawerListener) {
        this.drawerLayout.setDrawerListener(drawerListener);
    }

    public boolean isDrawerOpen() {
        return this.drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Replaces the current view. The old view quits with its own animation flag, and the new one
     * becomes both currentView and the action listener before its animation ends. If showing
     * fails, currentView is reset to null but the listener stays, and task runs in either case.
     * Passing the view that is already shown does nothing, and task is not run.
     */
    public void showView(final DRView incomingView, boolean animateIncoming, boolean animateOutgoing, final Interfaces.TaskNoParamNoReturn task){
        if(incomingView != currentView){
            if(currentView != null){
                currentView.quit(animateOutgoing, null);
            }

            this.setActivityActionListener(incomingView);
            currentView = null;
            currentView = incomingView;

            incomingView.show(animateIncoming, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    if(!success){
                        currentView = null;
                    }

                    if(task != null){
                        task.run();
                    }
                }
            });
        }
    }
    /**
     * Same flow as showView, but the incoming view appears without animation; the flag only
     * chooses the outgoing view's animation.
     */
    public void showViewNoAnimation (final DRView incomingView, boolean animateOutgoing, final Interfaces.TaskNoParamNoReturn task){
        if(incomingView != currentView){
            if(currentView != null){
                currentView.quit(animateOutgoing, null);
            }

            this.setActivityActionListener(incomingView);
            currentView = null;
            currentView = incomingView;

            incomingView.showNoAnimation(new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    if(!success){
                        currentView = null;
                    }

                    if(task != null){
                        task.run();
                    }
                }
            });
        }
    }

    /**
     * Shows incomingView without calling quit on the current view; only the currentView reference
     * and the listener move to the new view.
     */
    public void showViewOver(final DRView incomingView, boolean animateIncoming, boolean animateOutgoing, final Interfaces.TaskNoParamNoReturn task){
        if(incomingView != currentView){
            this.setActivityActionListener(incomingView);
            currentView = incomingView;

            incomingView.show(animateIncoming, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    if(!success){
                        currentView = null;
                    }

                    if(task != null){
                        task.run();
                    }
                }
            });
        }
    }

    /**
     * Fades the presentation container to alpha 0 over 300 ms, then sets it GONE so it no longer
     * draws, takes touches or uses layout space.
     */
    protected void hidePresentation() {
        this.uiManager.alpha(this.presentationViewContainer, 300, 0f, new UIManager.UIManagerAnimationDelegate() {
            @Override
            public void onAnimationFinished(boolean success) {
                presentationViewContainer.setVisibility(View.GONE);
            }
        });
    }



    public abstract void updateStatus(Entity.EnumInterface option);

    /**
     * The four LocationListener callbacks have empty bodies here; location updates reach a
     * subclass only if it overrides them.
     */
    @Override
    public void onLocationChanged(android.location.Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Hides the keyboard using the window token of the static root view, which is the one set by
     * the latest instance.
     */
    public void dismissKeyBoard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
    }

    /**
     * Waits 200 ms on a Handler bound to the calling thread's looper, then hides the keyboard
     * using the given view's token; the caller needs a thread with a looper.
     */
    public void dismissKeyBoard(final View view){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) DRActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }, 200);
    }

    public void doNothing(View arg){

    }

    public ActivityActionListener getActivityActionListener() {
        return activityActionListener;
    }

    public void setActivityActionListener(ActivityActionListener activityActionListener) {
        this.activityActionListener = activityActionListener;
    }

    @Override
    public void onBackPressed() {
        try{
            // An open alert takes priority over everything else. The topmost alert (the last
            // child) slides down by the container height while fading out over 300 ms and is
            // removed afterwards, and the container hides once it is empty. The back press ends
            // there.
            if(this.alertViewContainer.getChildCount() > 0){
                this.view.setAlpha(1);
                final View view = this.alertViewContainer.getChildAt(this.alertViewContainer.getChildCount() - 1);
                this.uiManager.translate(view, 300, 0, this.alertViewContainer.getHeight(), null);
                this.uiManager.alpha(view, 300, 0f, new UIManager.UIManagerAnimationDelegate() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        alertViewContainer.removeView(view);
                        if(alertViewContainer.getChildCount() == 0) alertViewContainer.setVisibility(View.INVISIBLE);
                    }
                });
                return;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The default back action runs when there is no listener or when the listener returns
        // true; false means the listener has consumed the press.
        if (this.activityActionListener == null || (this.activityActionListener != null && this.activityActionListener.onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        // The listener hears onResume before the framework does.
        if (this.activityActionListener != null) this.activityActionListener.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // The drawer is closed on every pause, so it is shut when the activity comes back.
        this.closeDrawer();
        if (this.activityActionListener != null) this.activityActionListener.onPause();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.activityActionListener != null) this.activityActionListener.onCreateOptionsMenu(menu);
        // Always returns true, so the menu is shown whatever the listener adds.
        return true;
    }

    @Override
    public void onDestroy() {
        // currentView is static, so clearing it keeps the next activity from inheritting an
        // unloaded view. Only this activity's own view (its action listener) is cleared: a newer
        // activity may already show its view.
        if(currentView != null && currentView == activityActionListener){
            currentView.unload();
            currentView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded after super, so the framework handles it first.
        if (this.activityActionListener != null) this.activityActionListener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Can be called from any thread, because the fetch is started on the UI thread. Only status 1
     * with a non-null alert shows anything: the keyboard is dismissed, the alert view is built
     * over currentView, a sound plays and the device vibrates for 300 ms.
     */
    public void onAlertReceived(final int alertId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertApiManager.getInstance().alert(alertId, new ApiCompletion.AlertCompletion() {
                    @Override
                    public void completion(int statusCode, Alert_v2 alert) {
                        if(statusCode == 1 && alert != null){
                            dismissKeyBoard();
                            alertViewContainer.setVisibility(View.VISIBLE);
                            DRAlertView_v2 alertView = new DRAlertView_v2(DRActivity.this, alertViewContainer, currentView, alert);
                            alertView.show(true, null);

                            MediaPlayer mp = MediaPlayer.create(DRActivity.this, R.raw.alert);
                            // Releases the player once playback ends.
                            mp.setOnCompletionListener(MediaPlayer::release);
                            mp.start();

                            Vibrator v = (Vibrator) DRActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(300);
                        }
                    }
                }, null);
            }
        });
    }

    /**
     * Records the choice in currentOrientation so that restoreOrientationMode can reapply it;
     * setLandscapeMode does the same.
     */
    public void setPortraitMode(){
        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(currentOrientation);
    }

    public void setLandscapeMode(){
        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(currentOrientation);
    }

    /**
     * Pins the orientation to the current screen rotation via getRotation without changing
     * currentOrientation, so a later restore returns to the last explicit choice.
     */
    public void lockOrientationMode(){
        Log.e("lockOrientationMode", "" + this.getRotation());
        setRequestedOrientation(this.getRotation());
    }

    public void unlockOrientationMode(){
        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        setRequestedOrientation(currentOrientation);
    }

    /**
     * Frees the orientation like unlockOrientationMode but keeps currentOrientation, so
     * restoreOrientationMode can return to the stored mode.
     */
    public void resetOrientationMode(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void restoreOrientationMode(){
        setRequestedOrientation(currentOrientation);
    }

    /**
     * Maps the display rotation to a requested-orientation constant, and on a landscape-natural
     * device the mapping shifts one step. For example, ROTATION_90 gives LANDSCAPE on a phone and
     * REVERSE_PORTRAIT on a tablet; ROTATION_270 falls to the default case.
     */
    public int getRotation(){
        int rotation =  ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

        switch (rotation){
            case Surface.ROTATION_0:			rotation = isTablet() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 			break;
            case Surface.ROTATION_90:			rotation = isTablet() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;		break;
            case Surface.ROTATION_180:			rotation = isTablet() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; 	break;
            default:							rotation = isTablet() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; 	break;
        }

        return rotation;
    }

    /**
     * Treats any device whose natural orientation is landscape as a tablet.
     */
    public boolean isTablet(){
        return defaultOrientation != Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Keeps the screen on, lets this window show over and dismiss the keyguard, and turns the
     * screen on when the window appears.
     */
    public void unlockScreen(){
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * true resizes the window for the keyboard; false pans the content instead.
     */
    public void setAdjustMode(boolean adjust){
        Window window = this.getWindow();
        window.setSoftInputMode(
                adjust ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
    }

    /**
     * Infers the natural orientation: a landscape configuration at rotation 0 or 180, or a
     * portrait one at 90 or 270, means the device is landscape by nature. For example, a tablet
     * held landscape at ROTATION_0 yields ORIENTATION_LANDSCAPE, while a phone in landscape at
     * ROTATION_90 yields ORIENTATION_PORTRAIT.
     */
    public int getDeviceDefaultOrientation() {

        WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        return ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)
        )
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void showAlert(String title, String message) {
        this.uiManager.showAlert(title, message);
    }

    @Override
    public void showAlert(String title, String message, String actionTitle1, DialogInterface.OnClickListener handler1) {
        this.uiManager.showAlert(title, message, actionTitle1, handler1);
    }

    @Override
    public void showAlert(String title, String message, String actionTitle1, DialogInterface.OnClickListener handler1, String actionTitle2, DialogInterface.OnClickListener handler2) {
        this.uiManager.showAlert(title, message, actionTitle1, handler1, actionTitle2, handler2);
    }

    @Override
    public void showProgress() {
        showProgress("");
    }
    @Override
    public void showProgress(String message) {
        // A null message becomes empty text, and the screen is then locked while the work runs.
        this.uiManager.setLoadingText(message != null ? message : "");
        this.uiManager.lockScreen(true);
    }

    @Override
    public void dismissProgress() {
        // Undoes showProgress in reverse order.
        this.uiManager.unlockScreen();
        this.uiManager.setLoadingText("");
    }

    @Override
    public int getVersion(){
        // Returns 0 if the package cannot be found.
        int v = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            v = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void checkForUpdate(final Runnable continueWork) {
        Log.d("current-version", ""+getVersion());
        AppApiManager.getInstance().checkLastVersion(new ApiCompletion.AppUpdateCompletion() {
            @Override
            public void completion(int statusCode, long serverDate, AppVersion appVersion) {
                // Every response resets the clock anchor, and a nonpositive serverDate falls back
                // to local time, so getServerTime then follows the device clock.
                loadServerTime = new Date().getTime();
                serverTime = serverDate > 0 ? serverDate : loadServerTime;

                // continueWork runs when there is no newer version, when the response carries
                // none, on status 2, or when the optional prompt is skipped or declined. A
                // mandatory update offers only the update button, so continueWork never runs on
                // that path, and other status codes do nothing.
                switch (statusCode) {
                    case 1: {
                        if (appVersion != null) {
                            int current = getVersion();
                            if (appVersion.getVersion() > current) {
                                if(appVersion.isMandatory(current)) {
                                    showAlert("Actualización", "Trabajamos para brindarte una mejor experiencia.\n\nLa versión "+appVersion.getName()+" está ahora disponible para su descarga.", "Actualizar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            update();
                                        }
                                    });
                                }else{
                                    // The optional prompt shows at most once per day of year,
                                    // because declining it stores today's day number. A missing or
                                    // unparsable value leaves alertDay at 0, which DAY_OF_YEAR
                                    // never returns, so the prompt shows. For example, a stored 45
                                    // on day 45 goes straight to continueWork, while on day 46 the
                                    // prompt appears.
                                    final int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                    int alertDay = 0;

                                    try{
                                        alertDay = Integer.parseInt(Preferences.getValue(DRActivity.this, "updateAlertDay"));
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    if (day != alertDay) {
                                        showAlert("Actualización", "Trabajamos para brindarte una mejor experiencia.\n\nLa versión "+appVersion.getName()+" está ahora disponible para su descarga.", "Actualizar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                update();
                                            }
                                        }, "Ahora no", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Preferences.saveValue(DRActivity.this, "updateAlertDay", "" + day);
                                                if(continueWork != null) continueWork.run();
                                            }
                                        });
                                    }else{
                                        if(continueWork != null) continueWork.run();
                                    }
                                }
                            } else {
                                if(continueWork != null) continueWork.run();
                            }

                        } else {
                            if(continueWork != null) continueWork.run();
                        }
                        break;
                    }
                    case 2: {
                        if(continueWork != null) continueWork.run();
                        break;
                    }
                }
            }
        },new ErrorHandler(this, new ErrorHandler.Handler() {
            @Override
            public boolean handle(JSONObject error) {
                return false;
            }

            @Override
            public void handleNetworkError() {
                // A network failure offers a retry, which repeats the whole check with the same
                // continueWork, or an exit, which finishes the activity.
                showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente", "Reintentar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkForUpdate(continueWork);
                    }
                }, "Salir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }));
    }

    @Override
    public void update() {
        // Opens this package's page in the store app, falls back to the store's web page when no
        // app handles the market scheme, and then finishes this activity.
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        finish();
    }

    /**
     * Hooks forwarded to the current view; its onBackPressed returns true to let the default back
     * action run.
     */
    public interface ActivityActionListener {
        void onCreateOptionsMenu(Menu menu);
        void onOptionsItemSelected(int itemId);
        boolean onBackPressed();
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onResume();
        void onPause();
    }

    /**
     * Extrapolates server time from the last check as serverTime plus the local time elapsed since
     * loadServerTime. For example, server time 1,000,000 ms read at local 500 gives 1,000,300 when
     * local time reaches 800.
     */
    public static long getServerTime(){
        long elapsedTime = new Date().getTime() - loadServerTime;
        return serverTime + elapsedTime;
    }
}

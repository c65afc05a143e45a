/*
 * Gives screens one place for view animations, the full-screen loading overlay and modal alerts,
 * all acting on the DRActivity held from construction. Each animation method sets target values on
 * the view's ViewPropertyAnimator, attaches a listener that reports the end to an optional
 * UIManagerAnimationDelegate, and starts the animation. lockScreen and unlockScreen undo each
 * other: the first locks orientation, shows the activity's loading view and fades it in, and the
 * second restores orientation, fades the view out and hides it when the fade ends. The showAlert
 * overloads share the single alert field, so a new alert replaces any earlier one still open.
 */
package com.renneren.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.renneren.R;

public class UIManager {

    /**
     * Callback run once an animation started by these methods reaches its end; every call here
     * passes true, and null may be given where no callback is wanted.
     */
    public interface UIManagerAnimationDelegate{
        void onAnimationFinished(boolean finished);
    }

    /**
     * Activity whose loading overlay, keyboard, orientation and context every method below uses;
     * it is set once and never replaced.
     */
    final DRActivity drActivity;

    /**
     * Last alert shown by any showAlert overload, kept so the next call can dismiss it first and
     * so the default button can close it.
     */
    private AlertDialog alert;


    public UIManager(DRActivity drActivity) {
        super();
        this.drActivity = drActivity;
    }

    /**
     * Animates the translation to the absolute values x and y, not by them: translate(v, 300, 0,
     * 120, d) ends with the view 120 px below its layout position whatever its current offset.
     * Each view.animate() call returns the view's one ViewPropertyAnimator, so the separate calls
     * here configure a single animation. Returns true unconditionally, so callers get no failure
     * signal.
     */
    public boolean translate(final View view, long duration, int x, int y, final UIManagerAnimationDelegate animationDelegate) {
        view.animate().translationX(x);
        view.animate().translationY(y);
        view.animate().setDuration(duration);
        // setListener replaces any listener left on this view's animator by an earlier call, so
        // only the newest delegate hears about the end.
        view.animate().setListener(new Animator.AnimatorListener() {
            // Guards the delegate so it runs at most once for this listener, even if
            // onAnimationEnd is delivered again.
            boolean called;
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!called) {
                    called = true;
                    if (animationDelegate != null) {
                        animationDelegate.onAnimationFinished(true);
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        view.animate().start();
        return true;
    }

    /**
     * Same as translate but moves only horizontally; the vertical translation is left as it is.
     */
    public boolean translateX(final View view, long duration, int x, final UIManagerAnimationDelegate animationDelegate) {
        view.animate().translationX(x);
        view.animate().setDuration(duration);
        view.animate().setListener(new Animator.AnimatorListener() {
            boolean called;
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!called) {
                    called = true;
                    if (animationDelegate != null) {
                        animationDelegate.onAnimationFinished(true);
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        view.animate().start();
        return true;
    }

    /**
     * Vertical-only counterpart; y is a float, so sub-pixel targets are possible.
     */
    public boolean translateY(final View view, long duration, float y, final UIManagerAnimationDelegate animationDelegate) {
        view.animate().translationY(y);
        view.animate().setDuration(duration);
        view.animate().setListener(new Animator.AnimatorListener() {
            boolean called;
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!called) {
                    called = true;
                    if (animationDelegate != null) {
                        animationDelegate.onAnimationFinished(true);
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        view.animate().start();
        return true;
    }

    /**
     * Animates rotationX, a tilt about the view's horizontal axis, to the absolute angle value in
     * degrees; it is not a spin in the screen plane.
     */
    public boolean rotate(final View view, long duration, float value, final UIManagerAnimationDelegate animationDelegate) {
        view.animate().rotationX(value);
        view.animate().setDuration(duration);
        view.animate().setListener(new Animator.AnimatorListener() {
            boolean called;
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!called) {
                    called = true;
                    if (animationDelegate != null) {
                        animationDelegate.onAnimationFinished(true);
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        view.animate().start();
        return true;
    }

    /**
     * Scales to whole-number factors; Java picks this overload for int arguments, so size(v, 200,
     * 1, 1, d) restores normal size and size(v, 200, 2, 2, d) doubles it.
     */
    public boolean size(final View view, long duration, int x, int y, final UIManagerAnimationDelegate animationDelegate) {
        view.animate().scaleX(x);
        view.animate().scaleY(y);
        view.animate().setDuration(duration);
        view.animate().setListener(new Animator.AnimatorListener() {
            boolean called;
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!called) {
                    called = true;
                    if (animationDelegate != null) {
                        animationDelegate.onAnimationFinished(true);
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        view.animate().start();
        return true;
    }

    /**
     * Float overload for fractional factors, e.g. 0.5f shrinks the view to half size about its
     * pivot.
     */
    public boolean size(final View view, long duration, float x, float y, final UIManagerAnimationDelegate animationDelegate) {
        view.animate().scaleX(x);
        view.animate().scaleY(y);
        view.animate().setDuration(duration);
        view.animate().setListener(new Animator.AnimatorListener() {
            boolean called;
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!called) {
                    called = true;
                    if (animationDelegate != null) {
                        animationDelegate.onAnimationFinished(true);
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        view.animate().start();
        return true;
    }

    /**
     * Fades to toAlpha, where 0 is transparent and 1 opaque; the loading overlay methods below
     * rely on this for their 300 ms fades.
     */
    public boolean alpha(final View view, long duration, float toAlpha, final UIManagerAnimationDelegate animationDelegate) {
        view.animate().alpha(toAlpha);
        view.animate().setDuration(duration);
        view.animate().setListener(new Animator.AnimatorListener() {
            boolean called;
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!called) {
                    called = true;
                    if (animationDelegate != null) {
                        animationDelegate.onAnimationFinished(true);
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        view.animate().start();
        return true;
    }

    /**
     * Moves and fades in one animation, so both finish together and the delegate fires once.
     */
    public boolean translateAndAlpha(final View view, long duration, int x, int y, float toAlpha, final UIManagerAnimationDelegate animationDelegate) {
        view.animate().translationX(x);
        view.animate().translationY(y);
        view.animate().alpha(toAlpha);
        view.animate().setDuration(duration);
        view.animate().setListener(new Animator.AnimatorListener() {
            boolean called;
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!called) {
                    called = true;
                    if (animationDelegate != null) {
                        animationDelegate.onAnimationFinished(true);
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        view.animate().start();
        return true;
    }



    /**
     * Covers the screen with the activity's loading view; activityIndicator chooses whether the
     * progress bar inside it shows. Orientation stays locked until unlockScreen restores it, and
     * loading text from an earlier use is cleared.
     */
    public void lockScreen(boolean activityIndicator) {
        Log.d("lockScreen","activity.loadingView.getVisibility(): "+drActivity.loadingView.getVisibility());
        drActivity.lockOrientationMode();
        drActivity.loadingTextView.setText("");
        drActivity.dismissKeyBoard();
        // Visibility is set before the fade, or the alpha animation would run on a view that is
        // not drawn.
        drActivity.loadingView.setVisibility(View.VISIBLE);
        Log.d("lockScreen","activity.loadingView.getVisibility()2: "+drActivity.loadingView.getVisibility());
        // No delegate is passed, so callers of this overload get no signal when the fade-in ends.
        alpha(drActivity.loadingView,300,1f,null);
        drActivity.loadingBar.setVisibility(activityIndicator?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Same steps as the overload above without the logging, but completion runs once the 300 ms
     * fade-in to full opacity ends.
     */
    public void lockScreen(boolean activityIndicator, final UIManagerAnimationDelegate completion) {
        drActivity.lockOrientationMode();
        drActivity.loadingTextView.setText("");
        drActivity.dismissKeyBoard();
        drActivity.loadingView.setVisibility(View.VISIBLE);
        alpha(drActivity.loadingView,300,1f,completion);
        drActivity.loadingBar.setVisibility(activityIndicator?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Orientation is restored at once, while the overlay fades to transparent over 300 ms and only
     * then is set INVISIBLE, so it stays on screen, fading, until the animation ends.
     */
    public void unlockScreen() {
        drActivity.restoreOrientationMode();
        alpha(drActivity.loadingView,300,0f, new UIManagerAnimationDelegate() {
            @Override
            public void onAnimationFinished(boolean finished) {
                drActivity.loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Posts the change to the UI thread, so it may be called from any thread; the string
     * concatenation turns a null text into the word null rather than throwing.
     */
    public void setLoadingText(final String text) {
        drActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drActivity.loadingTextView.setText(""+text);
            }
        });
    }

    /**
     * Shows a one-button modal alert whose fixed label simply closes it, then plays the alert
     * sound and vibrates for 300 ms.
     */
    public void showAlert(String title, String msg) {
        try {
            // Only one alert is tracked, so an alert still open from an earlier call is closed
            // before the new one replaces it.
            if(alert != null) {
                alert.dismiss();
                alert = null;
            }
            alert = new AlertDialog.Builder(drActivity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the field at click time, which still points to this dialog
                            // unless a later showAlert replaced it.
                            alert.dismiss();
                        }
                    }).show();
            // Consuming every key, the back key included, together with blocking outside touches,
            // leaves the buttons as the only way to close the dialog.
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            alert.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            // Failures while building or showing the dialog are only printed; the sound and
            // vibration below still run.
            e.printStackTrace();
        }
        // A new player is made for each alert and released in its completion listener once the
        // sound finishes.
        MediaPlayer mp = MediaPlayer.create(drActivity, R.raw.alert);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        Vibrator vibrator = (Vibrator) drActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
    }

    /**
     * Like the one-button form, but the single neutral button uses the caller's label and
     * listener.
     */
    public void showAlert(String title, String msg, String actionTitle, DialogInterface.OnClickListener action) {
        try {
            if(alert != null) {
                alert.dismiss();
                alert = null;
            }
            alert = new AlertDialog.Builder(drActivity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setNeutralButton(actionTitle, action).show();
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            alert.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaPlayer mp = MediaPlayer.create(drActivity, R.raw.alert);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        Vibrator vibrator = (Vibrator) drActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
    }

    /**
     * Two-button form: actionTitle and action become the positive button, actionTitle2 and action2
     * the neutral one; modal handling, sound and vibration match the other forms.
     */
    public void showAlert(String title, String msg, String actionTitle, DialogInterface.OnClickListener action, String actionTitle2, DialogInterface.OnClickListener action2) {
        try {
            if(alert != null) {
                alert.dismiss();
                alert = null;
            }
            alert = new AlertDialog.Builder(drActivity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(actionTitle, action)
                    .setNeutralButton(actionTitle2, action2).show();
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            alert.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaPlayer mp = MediaPlayer.create(drActivity, R.raw.alert);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        Vibrator vibrator = (Vibrator) drActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
    }
}

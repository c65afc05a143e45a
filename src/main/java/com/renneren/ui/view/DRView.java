/*
 * Base class for a screen built from one inflated layout and shown inside a parent ViewGroup of
 * the activity. Constructing one inflates the layout to fill its parent and disables the
 * activity's drawer. show attaches the view, calls viewWillLoad, fades the view in through the
 * activity's uiManager and calls viewDidLoad when the fade finishes. showNoAnimation does the same
 * steps at once, and quit fades the view out, detaches it and calls viewDidUnload. The activity
 * delegates and drawer callbacks do nothing here; subclasses override them.
 */
package com.renneren.ui.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;

/**
 * Subclasses of DRView receive their input through setParams(Object[]).
 */
public class DRView implements DRActivity.ActivityActionListener, DrawerLayout.DrawerListener {
    public View view;
    protected ViewGroup parentView;
    protected DRActivity drActivity;
    protected final LayoutInflater layoutInflater;

    /**
     * Fade lengths passed to uiManager by show(boolean, delegate) and by quit.
     */
    private final long SHOW_ANIMATION_DURATION = 500;
    private final long QUIT_ANIMATION_DURATION = 300;

    public DRView(DRActivity drActivity, ViewGroup parentView, int layoutResourceId) {
        this.drActivity = drActivity;
        this.parentView = parentView;
        layoutInflater = (LayoutInflater) drActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the view is attached only when shown; the MATCH_PARENT
        // params make it fill that parent.
        view = layoutInflater.inflate(layoutResourceId, null, false);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setDrawerEnabled(false);
    }

    public void show(boolean incoming, final UIManager.UIManagerAnimationDelegate delegate) {
        // addView throws if the view already has a parent, as when it is shown again; the fallback
        // detaches it from that parent and adds it once more. With a null parentView nothing is
        // attached, but the load callbacks still run.
        if (parentView != null)
            try {
                parentView.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    ((ViewGroup) view.getParent()).removeView(view);
                    parentView.addView(view);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        viewWillLoad();
        view.setAlpha(0);

        // For an incoming view two translates are queued: one with zero duration using the
        // parent's height, then one to 0 over SHOW_ANIMATION_DURATION.
        if (incoming) {
            drActivity.uiManager.translate(view, 0, 0, parentView.getHeight(), null);
            drActivity.uiManager.translate(view, SHOW_ANIMATION_DURATION, 0, 0, null);
        }
        // viewDidLoad runs only when the fade reports it has finished, and before the caller's
        // delegate.
        drActivity.uiManager.alpha(view, SHOW_ANIMATION_DURATION, 1, new UIManager.UIManagerAnimationDelegate() {
            @Override
            public void onAnimationFinished(boolean success) {
                viewDidLoad();
                if (delegate != null)
                    delegate.onAnimationFinished(success);
            }
        });
    }

    /**
     * Same steps as show(boolean, delegate), but the caller's duration sets both the fade and the
     * translate.
     */
    public void show(long duration, boolean incoming, final UIManager.UIManagerAnimationDelegate delegate) {
        if (parentView != null)
            try {
                parentView.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    ((ViewGroup) view.getParent()).removeView(view);
                    parentView.addView(view);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        viewWillLoad();
        view.setAlpha(0);

        if (incoming) {
            drActivity.uiManager.translate(view, 0, 0, parentView.getHeight(), null);
            drActivity.uiManager.translate(view, duration, 0, 0, null);
        }
        drActivity.uiManager.alpha(view, duration, 1, new UIManager.UIManagerAnimationDelegate() {
            @Override
            public void onAnimationFinished(boolean success) {
                viewDidLoad();
                if (delegate != null)
                    delegate.onAnimationFinished(success);
            }
        });
    }

    /**
     * Synchronous: viewDidLoad runs before this returns, and the zero-duration translate to 0
     * resets any offset left by an earlier slide.
     */
    public void showNoAnimation() {
        if (parentView != null)
            try {
                parentView.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    ((ViewGroup) view.getParent()).removeView(view);
                    parentView.addView(view);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        viewWillLoad();
        view.setAlpha(1);
        drActivity.uiManager.translate(view, 0, 0, 0, null);
        viewDidLoad();


    }

    public void showNoAnimation(final UIManager.UIManagerAnimationDelegate delegate) {
        showNoAnimation();
        if(delegate != null)
            delegate.onAnimationFinished(true);
    }

    public void quit(boolean outgoing, final UIManager.UIManagerAnimationDelegate delegate) {
        // Each quit stores "0" under the ALERT preference before animating.
        Preferences.saveValue(drActivity, "ALERT", "0");

        view.setAlpha(1);
        if (outgoing) {
            drActivity.uiManager.translate(view, QUIT_ANIMATION_DURATION, 0, parentView.getHeight(), null);
        }
        // The view is removed from its parent and viewDidUnload is called only after the fade
        // ends; the caller's delegate runs last.
        drActivity.uiManager.alpha(view, QUIT_ANIMATION_DURATION, 0, new UIManager.UIManagerAnimationDelegate() {
            @Override
            public void onAnimationFinished(boolean success) {
                parentView.removeView(view);
                viewDidUnload();
                if (delegate != null)
                    delegate.onAnimationFinished(success);
            }
        });
    }

    /**
     * A null argument is ignored. Otherwise the view is first removed from the old parent, with
     * any failure caught, such as a null old parent. The view is attached to the new parent only
     * by a later show.
     */
    public void setParentView(ViewGroup parentView) {
        if (parentView != null) {
            try {
                this.parentView.removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.parentView = parentView;
        }
    }

    public void setParams(Object[] params) {
    }

    protected void viewWillLoad() {

    }

    protected void viewDidLoad() {

    }

    protected void viewDidUnload() {

    }

    /**
     * Calls viewDidUnload without detaching the view or animating it.
     */
    public void unload() {
        viewDidUnload();
    }


    //region Drawer Navigation Handler
    protected final void setDrawerEnabled(boolean enabled) {
        // Enabling the drawer makes this view its listener; disabling it also clears the listener.
        drActivity.setDrawerEnabled(enabled);
        drActivity.setDrawerListener(!enabled ? null : this);
    }

    protected final void openDrawer() {
        // A disabled drawer, which is how every DRView leaves it after construction, is enabled
        // first so that it can open.
        if (drActivity.isDrawerDisabled())
            setDrawerEnabled(true);
        drActivity.openDrawer();
    }

    protected final void closeDrawer() {
        drActivity.closeDrawer();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
    //endregion

    //region Convenience methods
    public View findViewById(int id) {
        return view.findViewById(id);
    }
    //endregion

    //region Activity Delegates
    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public void onOptionsItemSelected(int optionSelectedId) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    //endregion
}

/*
 * Builds two swipeable image tutorials as lists of inflated page views and shows them in a
 * DRViewPager over the activity. Each tutorial ends with a finish page whose button pulses through
 * an endless scale animation. Tapping the button writes an entry in Preferences under that
 * tutorial's key and shows the given DRView in place of the pager. The same click listener is also
 * handed to the pager.
 */
package com.renneren.user.ui.view.tutorial;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.ui.view.DRViewPager;
import com.renneren.user.R;

import java.util.ArrayList;
import java.util.List;

public class Tutorials {

    /**
     * Builds three image pages plus a finish page; a null finishButtonTitle keeps the layout's own
     * button text.
     */
    public static void showWelcomeTutorial(final DRActivity drActivity, final DRView drView, String finishButtonTitle) {
        List<View> views = new ArrayList<>();
        int [] resources = {R.drawable.t_app_01, R.drawable.t_app_02, R.drawable.t_app_04};

        for (int resource : resources) {
            View itemView = drActivity.getLayoutInflater().inflate(R.layout.view_dr_pager_item, null, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.image_view);
            // Recycles the bitmap of whatever drawable the inflated layout already had before it
            // is replaced. If the ImageView has no drawable, or the drawable is not a
            // BitmapDrawable, the call or cast throws and the exception is only logged.
            try {
                ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageView.setImageResource(resource);
            views.add(itemView);
        }

        View itemView = drActivity.getLayoutInflater().inflate(R.layout.view_dr_pager_finish_item, null, false);
        ((ImageView) itemView.findViewById(R.id.image_view)).setImageResource(R.drawable.t_app_14);
        Button finishButton = (Button) itemView.findViewById(R.id.finish_button);
        if (finishButtonTitle != null) {
            finishButton.setText(finishButtonTitle);
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the welcome_presentation entry, then shows drView and unlocks the screen.
                Preferences.saveValue(drActivity, "welcome_presentation", "welcome_presentation");
                drActivity.showView(drView, false, false, null);
                drActivity.uiManager.unlockScreen();
            }
        };
        finishButton.setOnClickListener(onClickListener);
        // With one value each, the animators run from the button's current scale to 1.02 wide and
        // 1.1 tall. REVERSE mode with INFINITE repeats makes the button grow and shrink, 250 ms
        // each way, without end.
        PropertyValuesHolder scalex = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.02f);
        PropertyValuesHolder scaley = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.1f);
        ValueAnimator animation = ObjectAnimator.ofPropertyValuesHolder(itemView.findViewById(R.id.finish_button), scalex, scaley);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setRepeatMode(ValueAnimator.REVERSE);
        animation.setDuration(250);
        animation.start();
        views.add(itemView);
        // Pages appear in array order, with the finish page last.
        drActivity.showView(new DRViewPager(drActivity, DRActivity.view, views, onClickListener), false, false, null);
    }

    /**
     * Builds seven image pages and a finish page with fixed button text.
     */
    public static void showBasicPresentation(final DRActivity drActivity, final DRView drView) {
        List<View> views = new ArrayList<>();
        int [] resources = {R.drawable.t_app_05, R.drawable.t_app_07, R.drawable.t_app_08, R.drawable.t_app_09, R.drawable.t_app_10, R.drawable.t_app_11, R.drawable.t_app_12};

        for (int resource : resources) {
            View itemView = drActivity.getLayoutInflater().inflate(R.layout.view_dr_pager_item, null, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.image_view);
            imageView.setImageResource(resource);
            views.add(itemView);
        }

        View itemView = drActivity.getLayoutInflater().inflate(R.layout.view_dr_pager_finish_item, null, false);
        ((ImageView) itemView.findViewById(R.id.image_view)).setImageResource(R.drawable.t_app_13);
        Button finishButton = (Button) itemView.findViewById(R.id.finish_button);
        finishButton.setText("Entendido");
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.saveValue(drActivity, "basic_presentation", "basic_presentation");
                // Unlike the welcome tutorial, the lock is taken just before showView and released
                // right after it.
                drActivity.uiManager.lockScreen(true);
                drActivity.showView(drView, false, false, null);
                drActivity.uiManager.unlockScreen();
            }
        };
        finishButton.setOnClickListener(onClickListener);
        PropertyValuesHolder scalex = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.02f);
        PropertyValuesHolder scaley = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.1f);
        ValueAnimator animation = ObjectAnimator.ofPropertyValuesHolder(finishButton, scalex, scaley);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setRepeatMode(ValueAnimator.REVERSE);
        animation.setDuration(250);
        animation.start();
        views.add(itemView);
        drActivity.showView(new DRViewPager(drActivity, DRActivity.view, views, onClickListener), false, false, null);
    }

}

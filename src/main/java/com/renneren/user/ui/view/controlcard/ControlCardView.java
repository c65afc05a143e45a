/*
 * Shows a read-only card of a driver's details taken from a DriverCard, with a back button that
 * returns to the view it was opened from. The constructor fills each text field and the rating
 * bar, formats the due date as year/month/day, and loads the driver photo with fades before and
 * after the load. viewWillLoad installs the toolbar as the action bar and routes its arrow to
 * onBackPressed, which shows viewToBack again.
 */
package com.renneren.user.ui.view.controlcard;

import android.graphics.PorterDuff;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.entity.DriverCard;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;
import com.renneren.util.ImageViews;
import com.renneren.util.Interfaces;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ControlCardView extends DRView {

    /**
     * The view shown again when the user leaves this card; the caller passes it in.
     */
    private final DRView viewToBack;

    public ControlCardView(DRActivity drActivity, ViewGroup parentView, DriverCard driverCard, DRView viewToBack) {
        super(drActivity, parentView, R.layout.view_control_card);

        this.viewToBack = viewToBack;

        ((TextView) view.findViewById(R.id.plate_text_view)).setText(driverCard.getTaxiPlate());
        ((TextView) view.findViewById(R.id.driver_name_text_view)).setText(driverCard.getDriverName());
        ((RatingBar) view.findViewById(R.id.driver_rating_bar)).setRating(driverCard.getDriverRating());
        ((TextView) view.findViewById(R.id.control_card_number_text_view)).setText(driverCard.getCardNumber());
        ((TextView) view.findViewById(R.id.rh_text_view)).setText(driverCard.getBloodType().getName());
        ((TextView) view.findViewById(R.id.eps_text_view)).setText(driverCard.getEps().getName());
        ((TextView) view.findViewById(R.id.arl_text_view)).setText(driverCard.getArl().getName());
        ((TextView) view.findViewById(R.id.order_text_view)).setText(driverCard.getOrderNo());
        ((TextView) view.findViewById(R.id.due_date_text_view)).setText(new SimpleDateFormat("yyyy/MM/dd").format(new Date(driverCard.getDueDate())));
        ((TextView) view.findViewById(R.id.company_name_text_view)).setText(driverCard.getCompanyName());
        ((TextView) view.findViewById(R.id.nit_text_view)).setText(driverCard.getCompanyNIT());

        // This spinner is faded out when the photo load begins, at the same time as the image
        // hides.
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // nofoto_2 is the fallback drawable. The delegate's two hooks run before and after the
        // photo is fetched.
        ImageViews.loadDrawable(((ImageView) view.findViewById(R.id.driver_photo_image_view)), driverCard.getDriverPhotoUrl(), R.drawable.nofoto_2, new ImageViews.LoadingImageDelegate() {
            @Override
            public void onPreLoad(final ImageView imageView, final Interfaces.TaskNoParamNoReturn task) {
                drActivity.uiManager.alpha(progressBar, 300, 0f, null);
                // The image fades to transparent first and only then runs task, so the new picture
                // is not swapped in while the old one is still visible. A null task is skipped.
                drActivity.uiManager.alpha(imageView, 300, 0f, new UIManager.UIManagerAnimationDelegate() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        if (task != null) task.run();
                    }
                });
            }

            @Override
            public void onPostLoad(ImageView imageView) {
                // Brings the loaded picture back to full opacity over the same 300 duration used
                // to hide it.
                drActivity.uiManager.alpha(imageView, 300, 1f, null);
            }
        });

    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar must be set as the action bar before getSupportActionBar is read, which is
        // why the null check follows this call.
        drActivity.setSupportActionBar(toolbar);

        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            // Tints the navigation arrow with the background_4 color, drawn on top of the icon's
            // own pixels.
            toolbar.getNavigationIcon().setColorFilter(drActivity.getResources().getColor(R.color.background_4), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

    }

    @Override
    public boolean onBackPressed() {
        // Both the hardware back key and the toolbar arrow end here, switching straight to the
        // stored view.
        drActivity.showView(viewToBack,false,true,null);
        return false;
    }
}

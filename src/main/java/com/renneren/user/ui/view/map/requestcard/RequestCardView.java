/*
 * Shows a request card with request, reserve and per-hours buttons, plus a cost line that holds a
 * placeholder until setCost replaces it. Button taps go to a ServiceDelegate. Request and
 * per-hours lock the screen and call requestService with no date. Reserve opens a scheduling view,
 * and onSchedulingOk or onSchedulingCancel finish that flow. Once the view loads, the request
 * button pulses in size and colour without end.
 */
package com.renneren.user.ui.view.map.requestcard;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renneren.entity.Service;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;
import com.renneren.user.ui.view.map.ServiceManager;

import java.util.Date;

public class RequestCardView extends DRView
    implements View.OnClickListener
{
    private Service.Type serviceType;
    /**
     * Null until setServiceDelegate is called. Until then every button tap is ignored.
     */
    private ServiceManager.ServiceDelegate serviceDelegate;
    private TextView costTextView;

    public RequestCardView( DRActivity drActivity, ViewGroup parentView, Service.Type serviceType )
    {
        super( drActivity, parentView, R.layout.view_map_request_card );
        this.serviceType = serviceType;
        view.findViewById(R.id.request_button).setOnClickListener( this );
        view.findViewById(R.id.reserve_button).setOnClickListener( this );
        view.findViewById(R.id.per_hours_button).setOnClickListener( this );
        this.costTextView = (TextView)view.findViewById(R.id.cost_text_view);
        // The placeholder stays until setCost is called.
        this.costTextView.setText( "Calculando costo del servicio..." );
    }

    @Override
    protected void viewDidLoad()
    {
        super.viewDidLoad();
        // With one value each, the animator runs from the button's current scale to 1.02 wide and
        // 1.1 tall. REVERSE with INFINITE repeat makes it grow and shrink back every 500 ms, for
        // as long as the view lives.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.02f );
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.1f );
        ValueAnimator animation = ObjectAnimator.ofPropertyValuesHolder( view.findViewById(R.id.request_button), pvhX, pvhY );
        animation.setRepeatCount( ValueAnimator.INFINITE );
        animation.setRepeatMode( ValueAnimator.REVERSE );
        animation.setDuration( 500 );
        animation.start();
        int
            from = drActivity.getResources().getColor( R.color.button_background_2 ),
            to   = drActivity.getResources().getColor( R.color.button_background_1 );
        // ArgbEvaluator blends the channels of the two colours separately. Interpolating the
        // packed ints directly would produce unrelated colours in between.
        ValueAnimator colorAnimation = ValueAnimator.ofObject( new ArgbEvaluator(), from, to );
        colorAnimation.setDuration( 500 );
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // setBackgroundColor replaces the button's background on every frame with the
                // blended colour.
                view.findViewById(R.id.request_button).setBackgroundColor( (Integer)animator.getAnimatedValue() );
            }
        });
        // Uses the same 500 ms period and reverse mode as the scale pulse, and starts together
        // with it.
        colorAnimation.setRepeatMode( ValueAnimator.REVERSE );
        colorAnimation.setRepeatCount( ValueAnimator.INFINITE );
        colorAnimation.start();
    }

    @Override
    public void onClick( View v )
    {
        switch( v.getId() ) {
            case R.id.request_button:
                if( serviceDelegate != null ) {
                    // The screen is locked before the request starts. Nothing in this class
                    // unlocks it.
                    drActivity.uiManager.lockScreen( true );
                    serviceDelegate.requestService( null, null );
                }
                break;
            // Per-hours makes the same call as request, with no date and a null second argument.
            case R.id.per_hours_button:
                if( serviceDelegate != null ) {
                    drActivity.uiManager.lockScreen( true );
                    serviceDelegate.requestService( null, null );
                }
                break;
            case R.id.reserve_button:
                // Reserve only opens the scheduling view and does not lock the screen. Locking
                // happens in onSchedulingOk once a date is chosen.
                if( serviceDelegate != null )
                    serviceDelegate.openSchedulingView();
                break;
        }
    }

    public void setCost( String cost )
    {
        costTextView.setText( cost );
    }

    /**
     * Called from the scheduling flow when the user backs out. It only closes the scheduling view.
     */
    public void onSchedulingCancel()
    {
        if( serviceDelegate != null )
            serviceDelegate.closeSchedulingView();
    }

    /**
     * Passes the chosen date as the first argument, where immediate requests pass null.
     */
    void onSchedulingOk( Date date )
    {
        if( serviceDelegate != null ) {
            drActivity.uiManager.lockScreen( true );
            serviceDelegate.requestService( date, null );
        }
    }

    public void setServiceDelegate(ServiceManager.ServiceDelegate serviceDelegate) {
        this.serviceDelegate = serviceDelegate;
    }
}

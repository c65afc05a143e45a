/*
 * A service-card item for choosing origin and destination addresses on the map, or an origin and a
 * number of hours in per-hours mode. One field is active at a time (originButtonEnabled).
 * Switching fields tells the delegate to change the title, swap the marker image, enable one
 * marker and disable the other, and move the camera. Map locations arrive through
 * setCurrentLocation, which fills the active field and recomputes status. Status changes are
 * reported with this item's index to cardItemViewStatusDelegate. Construction prefills from an
 * optional service and then from the delegate's current address.
 */
package com.renneren.user.ui.view.map.servicecard;

import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.entity.Service;
import com.renneren.location.Coordinate;
import com.renneren.settings.Preferences;
import com.renneren.ui.Animation;
import com.renneren.ui.DRActivity;
import com.renneren.user.R;
import com.renneren.util.Interfaces;

public class AddressView extends ServiceCardItemView
    implements View.OnClickListener
{
    /**
     * NEED_ORIGIN is checked first, so a card missing both addresses reports NEED_ORIGIN. OK needs
     * a valid origin plus either a valid destination or per-hours mode.
     */
    enum Status { OK, NEED_ORIGIN, NEED_DESTINATION }
    private Animation originAnimation, destinationAnimation;
    private EditText originAddressTextView, destinationAddressTextView;
    private View destinationAddressContainer, hoursContainer;
    private TextView hoursTextView;
    private Coordinate originLocation, destinationLocation;
    private Service.Type serviceType;
    private AddressViewDelegate addressViewDelegate;
    /**
     * 0 means normal mode. In per-hours mode the hour buttons keep the value from 2 to 12.
     */
    private int hours;
    private Status status;
    /**
     * firstShowing makes the first setOriginEnabled call skip marker and camera work, unless a
     * prefilled origin already cleared it. originButtonEnabled is true while the origin field is
     * the one being edited.
     */
    private boolean firstShowing = true, originButtonEnabled;

    public AddressView( DRActivity drActivity, ViewGroup parentView, Service.Type serviceType, Service service, AddressViewDelegate addressViewDelegate, View buttonView )
    {
        super( drActivity, parentView, R.layout.view_map_service_card_address, buttonView );
        // Set directly rather than through setStatus, so no status delegate is notified during
        // construction.
        this.status = Status.NEED_ORIGIN;
        this.serviceType = serviceType;
        this.addressViewDelegate = addressViewDelegate;
        Client client = Preferences.getObject( drActivity, Client.class, "client" );
        this.originAddressTextView = (EditText)view.findViewById(R.id.origin_address_text_view);
        this.destinationAddressTextView = (EditText)view.findViewById(R.id.destination_address_text_view);
        this.destinationAddressContainer = view.findViewById(R.id.destination_address_container);
        this.hoursContainer = view.findViewById(R.id.hours_container);
        this.hoursTextView = (TextView)view.findViewById(R.id.hours_text_view);
        view.findViewById(R.id.origin_address_button).setOnClickListener( this );
        view.findViewById(R.id.destination_address_button).setOnClickListener( this );
        this.originAddressTextView.setOnClickListener( this );
        this.destinationAddressTextView.setOnClickListener( this );
        view.findViewById(R.id.minus_hour_button).setOnClickListener( this );
        view.findViewById(R.id.plus_hour_button).setOnClickListener( this );
        this.originAddressTextView.setHint( "(Requerido)" );
        this.destinationAddressTextView.setHint( "(Requerido)" );
        if( service != null ) {
            if( service.getOriginAddress() != null ) {
                this.originLocation = new Coordinate( service.getOriginLatitude(), service.getOriginLongitude() );
                this.originAddressTextView.setText( service.getOriginAddress() );
                // With a known origin, the setOriginEnabled call below does its marker and camera
                // work instead of treating this as the first showing.
                this.firstShowing = false;
            }
            if( service.getDestinationAddress() != null ) {
                this.destinationLocation = new Coordinate( service.getDestinationLatitude(), service.getDestinationLongitude() );
                this.destinationAddressTextView.setText( service.getDestinationAddress() );
                if( this.addressViewDelegate != null )
                    this.addressViewDelegate.destinationMapMarkerDidChangeLocation( this.destinationLocation, true );
            }
        }
        // Origin starts as the active field. originButtonEnabled is still false here, so
        // setOriginEnabled is called directly.
        setOriginEnabled();
        if (addressViewDelegate != null){
            addressViewDelegate.setOnAddressView( true );
        }
        if (addressViewDelegate != null){
            // The delegate's address replaces any origin text from the service. Because origin is
            // active, setCurrentLocation stores the location as origin. If getAddress returns
            // null, origin is cleared and the retry message is shown.
            originAddressTextView.setText(addressViewDelegate.getAddress());
            setCurrentLocation(addressViewDelegate.getLocation() , addressViewDelegate.getAddress());
        }
    }

    private void activateOrigin()
    {
        if( !originButtonEnabled )
            setOriginEnabled();
    }

    private void activateDestination()
    {
        if( originButtonEnabled )
            setDestinationEnabled();
    }

    /**
     * true sets 2 hours and false sets 0. In both modes the card goes back to the origin field,
     * and the destination is cleared and its marker disabled. The two containers are then swapped
     * and the status rechecked.
     */
    public void setPerHours( boolean perHours )
    {
        setHours( perHours ? 2 : 0 );
        activateOrigin();
        destinationLocation = null;
        destinationAddressTextView.setText("");
        this.addressViewDelegate.enableDestinationMarker( false);
        destinationAddressContainer.setVisibility( perHours ? View.GONE : View.VISIBLE );
        hoursContainer.setVisibility( perHours ? View.VISIBLE : View.GONE );
        validateStatus( perHours );
    }

    /**
     * perHours true means per-hours mode, where a valid origin alone gives OK.
     */
    private void validateStatus( boolean perHours )
    {
        // Example: normal mode with a valid origin and an empty destination text gives
        // NEED_DESTINATION. The same values in per-hours mode give OK.
        if( originLocation != null && validateAddress( originAddressTextView.getText().toString() ) ) {
            if( perHours ) {
                setStatus( Status.OK );
            } else if( destinationLocation != null && validateAddress( destinationAddressTextView.getText().toString() ) ) {
                setStatus( Status.OK );
            } else {
                setStatus( Status.NEED_DESTINATION );
            }
        } else {
            setStatus(Status.NEED_ORIGIN);
        }
    }

    /**
     * The marker for the field being edited is disabled and the other enabled. The camera moves to
     * the edited location. ignoreUpdate is set unless arriving from index 0, so that move does not
     * trigger an address lookup.
     */
    @Override
    public void didAppear( int previousIndex )
    {
        super.didAppear( previousIndex );
        setTitle();
        if( this.addressViewDelegate != null ) {
            this.addressViewDelegate.enableOriginMarker( !originButtonEnabled );
            this.addressViewDelegate.enableDestinationMarker( originButtonEnabled );
            // The camera goes to whichever location belongs to the active field.
            this.addressViewDelegate.setCameraPosition( originButtonEnabled ? this.originLocation : this.destinationLocation, previousIndex != 0 );
            this.addressViewDelegate.showMapMarker();
            this.addressViewDelegate.setOnAddressView( true );
        }
    }

    @Override
    public void didDisappear()
    {
        // Leaving the card hides the marker and re-enables both origin and destination markers.
        super.didDisappear();
        if( this.addressViewDelegate != null ) {
            this.addressViewDelegate.hideMapMarker();
            this.addressViewDelegate.setOnAddressView( false );
            this.addressViewDelegate.enableOriginMarker( true );
            this.addressViewDelegate.enableDestinationMarker( true );
        }
    }

    private void setOriginEnabled()
    {
        // The flag is set before setTitle and the marker calls because both read it.
        originButtonEnabled = true;
        if( this.addressViewDelegate != null )
            this.addressViewDelegate.settingOrigin( true );
        setTitle();
        animateOriginAddressLabel();
        // On the first call only the flag is cleared, so no marker or camera change happens yet.
        if( !firstShowing ) {
            if( this.addressViewDelegate != null ) {
                this.addressViewDelegate.enableOriginMarker( false );
                this.addressViewDelegate.enableDestinationMarker( true );
                // The reveal callback is empty; nothing needs to run after the origin marker image
                // appears.
                this.addressViewDelegate.setMapMarkerImage( R.drawable.punterousuario, new Interfaces.TaskNoParamNoReturn(){ @Override public void run(){} } );
            }
            if( originLocation != null && this.addressViewDelegate != null )
                this.addressViewDelegate.setCameraPosition( originLocation, true );
        } else {
            firstShowing = false;
        }
    }

    private void setDestinationEnabled()
    {
        originButtonEnabled = false;
        if( this.addressViewDelegate != null )
            this.addressViewDelegate.settingOrigin( false );
        setTitle();
        animateDestinationAddressLabel();
        if( this.addressViewDelegate != null ) {
            this.addressViewDelegate.enableOriginMarker( true );
            this.addressViewDelegate.enableDestinationMarker( false );
            this.addressViewDelegate.setMapMarkerImage( R.drawable.punterodestino, new Interfaces.TaskNoParamNoReturn(){ @Override public void run(){} } );
        }
        // With no destination yet, the destination starts at the origin. setCurrentLocation now
        // sees originButtonEnabled false, so it stores the coordinate as the destination, copies
        // the origin text into the destination field and moves the destination marker.
        if( destinationLocation != null ) {
            if( this.addressViewDelegate != null )
                this.addressViewDelegate.setCameraPosition( destinationLocation, true );
        } else if( originLocation != null ) {
            destinationLocation = originLocation;
            setCurrentLocation( destinationLocation, originAddressTextView.getText().toString() );
        }
    }

    private void setTitle()
    {
        if( this.addressViewDelegate != null ) {
            if (originButtonEnabled)
                this.addressViewDelegate.setTitle("Selecciona Origen");
            else
                this.addressViewDelegate.setTitle("Selecciona Destino");
        }
    }

    private void animateOriginAddressLabel()
    {
        if( destinationAnimation != null )
            destinationAnimation.stop();
        if( originAnimation != null )
            originAnimation.stop();
        // Both animations are stopped first so that only the newly active field is animated.
        originAnimation = new Animation( originAddressTextView, (TransitionDrawable) drActivity.getResources().getDrawable( R.drawable.edit_text_background_transition ) );
    }

    private void animateDestinationAddressLabel()
    {
        if( destinationAnimation != null )
            destinationAnimation.stop();
        if( originAnimation != null )
            originAnimation.stop();
        destinationAnimation = new Animation( destinationAddressTextView, (TransitionDrawable) drActivity.getResources().getDrawable( R.drawable.edit_text_background_transition ) );
    }

    public void setCurrentLocation(Coordinate location , String address )
    {
        // A null location becomes (0, 0). With a non-null address that coordinate is stored as a
        // real location.
        if( location == null )
            location = new Coordinate( 0d,0d );
        // The active field decides which location and text are written.
        if( originButtonEnabled ) {
            if( address != null ) {
                this.originLocation = location;
                if( this.addressViewDelegate != null )
                    this.addressViewDelegate.originMapMarkerDidChangeLocation( this.originLocation, true );
                originAddressTextView.setText( address );
            } else {
                this.originLocation = null;
                originAddressTextView.setText( "No se ha podido obtener dirección, intente nuevamente" );
            }
        } else {
            if( address != null ) {
                this.destinationLocation = location;
                if( this.addressViewDelegate != null )
                    this.addressViewDelegate.destinationMapMarkerDidChangeLocation( this.destinationLocation, true );
                destinationAddressTextView.setText( address );
            } else {
                this.destinationLocation = null;
                destinationAddressTextView.setText( "No se ha podido obtener dirección, intente nuevamente" );
            }
        }
        // setStatus notifies cardItemViewStatusDelegate without a null check, so it is only called
        // here once that delegate exists. In per-hours mode (hours set) no destination is asked
        // for.
        if( cardItemViewStatusDelegate != null ) {
            if (originLocation != null && validateAddress(originAddressTextView.getText().toString())) {
                // && binds tighter than ||, so hours above 0 alone is enough. Example: hours 3
                // with no destination gives OK.
                if (hours > 0 || destinationLocation != null && validateAddress(destinationAddressTextView.getText().toString()))
                    setStatus( Status.OK );
                else
                    setStatus( Status.NEED_DESTINATION );
            } else {
                setStatus( Status.NEED_ORIGIN );
            }
        }
    }

    private boolean validateAddress( String address )
    {
        // Only null and the empty string fail. Text made only of spaces passes.
        return address != null && !address.equals( "" );
    }

    @Override
    public void onClick( View v )
    {
        // Tapping the inactive field makes it active. Tapping the active field hands it to the
        // delegate for editing.
        switch( v.getId() ) {
            case R.id.origin_address_text_view:
                if( !originButtonEnabled )
                    setOriginEnabled();
                else if( addressViewDelegate != null )
                    addressViewDelegate.onAddressEditing( originAddressTextView );
                break;
            case R.id.destination_address_text_view:
                if( originButtonEnabled )
                    setDestinationEnabled();
                else if( addressViewDelegate != null )
                    addressViewDelegate.onAddressEditing( destinationAddressTextView );
                break;
            case R.id.origin_address_button:
                activateOrigin();
                break;
            case R.id.destination_address_button:
                activateDestination();
                break;
            case R.id.minus_hour_button:
                // The bounds keep hours between 2 and 12. A plus tap at 12 or a minus tap at 2
                // changes nothing and skips revalidation. true is passed because these buttons
                // belong to per-hours mode.
                if( hours > 2 ) {
                    setHours( hours-1 );
                    validateStatus( true );
                }
                break;
            case R.id.plus_hour_button:
                if( hours < 12 ) {
                    setHours( hours+1 );
                    validateStatus( true );
                }
                break;
        }
    }

    private void setHours( int hours )
    {
        this.hours = hours;
        hoursTextView.setText( this.hours + " horas" );
    }

    public int getHours()
    {
        return this.hours;
    }

    public Status getStatus()
    {
        return this.status;
    }

    /**
     * Notifies the delegate without a null check, so it must only run once
     * cardItemViewStatusDelegate has been set. index comes from the base item.
     */
    public void setStatus(Status status) {
        this.status = status;
        cardItemViewStatusDelegate.viewStatusDidChange( this.index );
    }

    public Coordinate getOriginLocation() {
        return originLocation;
    }

    /**
     * Changes only the field. The text, markers and status are not updated.
     */
    public void setOriginLocation(Coordinate originLocation) {
        this.originLocation = originLocation;
    }

    public Coordinate getDestinationLocation() {
        return destinationLocation;
    }

    /**
     * Like setOriginLocation, this changes only the field.
     */
    public void setDestinationLocation(Coordinate destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public EditText getOriginAddressTextView() {
        return originAddressTextView;
    }

    public EditText getDestinationAddressTextView() {
        return destinationAddressTextView;
    }

    public void setAddressViewDelegate(AddressViewDelegate addressViewDelegate) {
        this.addressViewDelegate = addressViewDelegate;
    }

    /**
     * Map-side callbacks used by this view. The hide flag passed with marker moves is
     * always true here.
     */
    public interface AddressViewDelegate {
        public void setTitle(String title);
        public void settingOrigin(boolean settingOrigin);
        public void showMapMarker();
        public void hideMapMarker();
        public void enableOriginMarker(boolean enable);
        public void enableDestinationMarker(boolean enable);
        public void setMapMarkerImage(int imageResource, Interfaces.TaskNoParamNoReturn onMapMarkerRevealed);
        public void setOnAddressView(boolean on);
        public void setCameraPosition(Coordinate location , boolean ignoreUpdate);
        public void onAddressEditing(TextView input);
        public void originMapMarkerDidChangeLocation(Coordinate location , boolean hide );
        public void destinationMapMarkerDidChangeLocation(Coordinate location , boolean hide );
        /**
         * getAddress and getLocation are read only in the constructor to seed the origin.
         */
        public String getAddress();
        public Coordinate getLocation();
    }
}

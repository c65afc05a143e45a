/*
 * Shows a card of six cancellation reasons as radio buttons and keeps only one of them checked:
 * each button's check callback unchecks the other five. Tapping a reason's text label checks its
 * button. The continue button is passed on to the registered listener. getCancellationReason reads
 * the current choice. The confirmedService flag, fixed at construction, decides which reason rows
 * are hidden.
 */
package com.renneren.user.ui.view.map.cancelcard;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.renneren.entity.Service;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;

public class CancelServiceCardView extends DRView
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private CancelServiceCardViewListener cancelServiceCardViewListener;
    private RadioButton doNotNeedOneRadioButton, takesToLongRadioButton, foundOneRadioButton, 
                wrongDirectionRadioButton, driverAskedCancelRadioButton, otherRadioButton;
    /**
     * Holds the same six buttons as the fields above. Only onCheckedChanged walks this array, so a
     * new reason button must be added here as well as to the listener wiring.
     */
    private RadioButton[] radioButtons = new RadioButton[6];

    public CancelServiceCardView( DRActivity drActivity, ViewGroup parentView, boolean confirmedService )
    {
        super( drActivity, parentView, R.layout.view_map_cancel_service_card );
        this.doNotNeedOneRadioButton = (RadioButton) view.findViewById(R.id.do_not_need_one_radio_button);
        this.takesToLongRadioButton = (RadioButton) view.findViewById(R.id.takes_to_long_radio_button);
        this.foundOneRadioButton = (RadioButton) view.findViewById(R.id.found_one_radio_button);
        this.wrongDirectionRadioButton = (RadioButton) view.findViewById(R.id.wrong_direction_radio_button);
        this.driverAskedCancelRadioButton = (RadioButton) view.findViewById(R.id.driver_asked_cancel_radio_button);
        this.otherRadioButton = (RadioButton) view.findViewById(R.id.other_radio_button);
        // Every button reports to onCheckedChanged, which does the mutual exclusion, so each new
        // reason button needs this registration.
        this.doNotNeedOneRadioButton.setOnCheckedChangeListener(this);
        this.takesToLongRadioButton.setOnCheckedChangeListener(this);
        this.foundOneRadioButton.setOnCheckedChangeListener(this);
        this.wrongDirectionRadioButton.setOnCheckedChangeListener(this);
        this.driverAskedCancelRadioButton.setOnCheckedChangeListener(this);
        this.otherRadioButton.setOnCheckedChangeListener(this);
        this.radioButtons[0] = this.doNotNeedOneRadioButton;
        this.radioButtons[1] = this.takesToLongRadioButton;
        this.radioButtons[2] = this.foundOneRadioButton;
        this.radioButtons[3] = this.wrongDirectionRadioButton;
        this.radioButtons[4] = this.driverAskedCancelRadioButton;
        this.radioButtons[5] = this.otherRadioButton;
        view.findViewById(R.id.continue_service_button).setOnClickListener( this );
        // The text labels share the click handler so that tapping the words selects the matching
        // radio button, the same as tapping the button.
        view.findViewById(R.id.do_not_need_one_text_view).setOnClickListener( this );
        view.findViewById(R.id.takes_to_long_text_view).setOnClickListener( this );
        view.findViewById(R.id.found_one_text_view).setOnClickListener( this );
        view.findViewById(R.id.wrong_direction_text_view).setOnClickListener( this );
        view.findViewById(R.id.driver_asked_cancel_text_view).setOnClickListener( this );
        view.findViewById(R.id.other_text_view).setOnClickListener( this );
        // The parent of each button is hidden so its whole row disappears. A confirmed service
        // loses the takes-too-long row; an unconfirmed one loses the wrong-direction and
        // driver-asked rows. Hidden buttons stay in radioButtons.
        if( confirmedService ) {
            ((View)takesToLongRadioButton.getParent()).setVisibility( View.GONE );
        } else {
            ((View)wrongDirectionRadioButton.getParent()).setVisibility( View.GONE );
            ((View)driverAskedCancelRadioButton.getParent()).setVisibility( View.GONE );
        }
    }

    @Override
    public void onClick( View v )
    {
        // Ids not listed here are ignored.
        switch( v.getId() ) {
            case R.id.do_not_need_one_text_view:
                // Checking here fires onCheckedChanged, which clears whichever reason was checked
                // before.
                doNotNeedOneRadioButton.setChecked(true);
                break;
            case R.id.takes_to_long_text_view:
                takesToLongRadioButton.setChecked(true);
                break;
            case R.id.found_one_text_view:
                foundOneRadioButton.setChecked(true);
                break;
            case R.id.wrong_direction_text_view:
                wrongDirectionRadioButton.setChecked(true);
                break;
            case R.id.driver_asked_cancel_text_view:
                driverAskedCancelRadioButton.setChecked(true);
                break;
            case R.id.other_text_view:
                otherRadioButton.setChecked(true);
                break;
            case R.id.continue_service_button:
                // Without a listener the continue tap does nothing.
                if (cancelServiceCardViewListener != null)
                    cancelServiceCardViewListener.onContinueServiceButtonClick();
                break;
        }
    }

    public Service.CancellationReason getCancellationReason()
    {
        // Buttons are tested in fixed order and the first checked one wins. If none is checked,
        // the result is OTHER, the same as choosing the last button. For example, with foundOne
        // checked the first two tests fail and FOUND_ONE is returned.
        return doNotNeedOneRadioButton.isChecked() ? Service.CancellationReason.DONT_NEED_ONE :
            ( takesToLongRadioButton.isChecked() ? Service.CancellationReason.TAKES_TOO_LONG :
                ( foundOneRadioButton.isChecked() ? Service.CancellationReason.FOUND_ONE :
                    ( wrongDirectionRadioButton.isChecked() ? Service.CancellationReason.WRONG_DIRECTION_DRIVING :
                        ( driverAskedCancelRadioButton.isChecked() ? Service.CancellationReason.DRIVER_ASKED_CANCEL :
                            Service.CancellationReason.OTHER ) ) ) );
    }


    public void setCancelServiceCardViewListener(CancelServiceCardViewListener cancelServiceCardViewListener) {
        this.cancelServiceCardViewListener = cancelServiceCardViewListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.e("buttonView", "buttonView: "+ buttonView);
        // Only a newly checked button clears the rest. The unchecks done in the loop come back
        // here with isChecked false and skip the loop, so the calls do not recurse.
        if(isChecked){
            for(RadioButton radioButton : radioButtons){
                Log.e("buttonView", "radioButton: "+ radioButton);
                // The button that was just checked is skipped so it stays checked.
                if(!radioButton.equals(buttonView)){
                    radioButton.setChecked(false);
                }
            }
        }
    }

    /**
     * Implemented by the card's owner and set through setCancelServiceCardViewListener.
     */
    public interface CancelServiceCardViewListener{
        public void onContinueServiceButtonClick();
    }
}

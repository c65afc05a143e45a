/*
 * Lets the user pick one of three service tiers, normal, premium or plus, and set a tip in fixed
 * steps. The tier buttons are card views whose background color marks the active one. Switching
 * tier goes through setPremium, which resets the tip to that tier's minimum. A Service passed in
 * restores its tier by simulating a button click, then restores its saved tip. On appearing, the
 * step title goes to an optional delegate and a toast describes the current tier.
 */
package com.renneren.user.ui.view.map.servicecard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renneren.entity.Service;
import com.renneren.ui.DRActivity;
import com.renneren.user.R;
import com.renneren.util.Strings;

public class RenneRenServicesView extends ServiceCardItemView implements View.OnClickListener {

    /**
     * This is the step for the minus and plus tip buttons; the minus button stops once the tip is
     * no longer above minimalTip, which is 3000 for premium and 0 for the other tiers.
     */
    private final int TIP_INTERVAL = 500;
    private final int PREMIUM_MINIMAL_TIP = 3000;

    private RenneRenServicesViewDelegate renneRenServicesViewDelegate;

    private View normalButtonBackground;
    private View premiumButtonBackground;
    private View plusButtonBackground;

    private TextView tipTextView;

    /**
     * onClick always leaves at most one of these true; the public setters do not check each other.
     */
    private boolean premium, plus;

    /**
     * minimalTip is 3000 when premium and 0 otherwise; tip is the amount shown in tipTextView.
     */
    private int minimalTip = 0, tip = 0;

    public RenneRenServicesView(DRActivity drActivity, ViewGroup parent, Service service, final View renneRenIcon) {

        super(drActivity, parent, R.layout.view_map_service_card_digi_taxi_services, renneRenIcon);

        normalButtonBackground = view.findViewById(R.id.normal_card_view);
        premiumButtonBackground = view.findViewById(R.id.premium_card_view);
        plusButtonBackground = view.findViewById(R.id.plus_card_view);

        tipTextView = (TextView) view.findViewById(R.id.tip_text_view);

        normalButtonBackground.setOnClickListener(this);
        premiumButtonBackground.setOnClickListener(this);
        plusButtonBackground.setOnClickListener(this);

        view.findViewById(R.id.minus_tip_button).setOnClickListener(this);
        view.findViewById(R.id.plus_tip_button).setOnClickListener(this);

        // The normal card starts highlighted and the tip starts at 0, matching the default false
        // flags.
        selectBackground(normalButtonBackground, true);

        setTip(minimalTip);

        // Premium wins over plus if the service reports both. The click also shows the tier toast
        // and resets the tip, which is why the saved tip is set after it. A normal service hits
        // the normal case, which changes nothing because no tier flag is set yet.
        if (service != null) {
            onClick(service.isPremium() ? premiumButtonBackground : (service.isPlus() ? plusButtonBackground : normalButtonBackground));
            setTip(service.getTip());
        }

    }

    @Override
    public void didAppear(int lastIndex) {

        super.didAppear(lastIndex);

        if (renneRenServicesViewDelegate != null) {
            renneRenServicesViewDelegate.setTitle("Elige tipo de Servicio");
        }

        // Only one toast shows, and plus is checked before premium.
        if (plus)
            Toast.makeText(drActivity, "Taxis equipados con módulo de entretenimiento y WIFI gratis", Toast.LENGTH_SHORT).show();
        else if (premium)
            Toast.makeText(drActivity, "Taxis superiores en espacio y comodidad", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(drActivity, "Todos los taxis", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.normal_card_view:
                // Taps on the tier that is already active are ignored, so they neither show a
                // toast nor reset the tip.
                if (premium || plus) {
                    Toast.makeText(drActivity, "Todos los taxis", Toast.LENGTH_SHORT).show();
                    // setPremium(false) lowers the minimum to 0 and resets the tip to 0.
                    setPremium(false);
                    setPlus(false);
                    selectBackground(normalButtonBackground, true);
                    selectBackground(premiumButtonBackground, false);
                    selectBackground(plusButtonBackground, false);
                }
                break;

            case R.id.premium_card_view:
                if (!premium) {
                    Toast.makeText(drActivity, "Taxis superiores en espacio y comodidad", Toast.LENGTH_SHORT).show();
                    // Switching to premium sets the tip to 3000; for example, the plus tier with a
                    // tip of 1500 becomes premium with a tip of 3000.
                    setPremium(true);
                    setPlus(false);
                    selectBackground(normalButtonBackground, false);
                    selectBackground(premiumButtonBackground, true);
                    selectBackground(plusButtonBackground, false);
                }
                break;

            case R.id.plus_card_view:
                if (!plus) {
                    Toast.makeText(drActivity, "Taxis equipados con módulo de entretenimiento y WIFI gratis", Toast.LENGTH_SHORT).show();
                    setPremium(false);
                    setPlus(true);
                    selectBackground(normalButtonBackground, false);
                    selectBackground(premiumButtonBackground, false);
                    selectBackground(plusButtonBackground, true);
                }
                break;

            case R.id.minus_tip_button:
                // For example, premium with a tip of 3500 steps down to 3000, and at 3000 the
                // button does nothing; on normal, a tip of 500 goes to 0 and stops there.
                if (tip > minimalTip)
                    setTip(tip - TIP_INTERVAL);
                break;

            case R.id.plus_tip_button:
                // There is no upper bound: each press adds 500.
                setTip(tip + TIP_INTERVAL);
                break;
        }
    }

    private void selectBackground(View background, boolean select) {
        // Skips null, since findViewById returns null when the layout lacks that id.
        if (background != null) {
            background.setBackgroundColor(drActivity.getResources().getColor(select ? R.color.background_3 : R.color.card_background));
        }
    }

    public void setRenneRenServicesViewDelegate(RenneRenServicesViewDelegate renneRenServicesViewDelegate) {
        this.renneRenServicesViewDelegate = renneRenServicesViewDelegate;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Always overwrites the current tip with the new minimum, even when the flag keeps its value.
     */
    public void setPremium(boolean premium) {
        this.premium = premium;

        if (premium) {
            minimalTip = PREMIUM_MINIMAL_TIP;
        } else {
            minimalTip = 0;
        }

        setTip(minimalTip);
    }

    public boolean isPlus() {
        return plus;
    }

    /**
     * Only stores the flag; unlike setPremium, it leaves the tip and the highlight untouched.
     */
    public void setPlus(boolean plus) {
        this.plus = plus;
    }

    /**
     * Takes the amount as given, with no check against minimalTip or TIP_INTERVAL.
     */
    public void setTip(int tip) {
        this.tip = tip;
        this.tipTextView.setText("Propina $" + Strings.formatDecimalNumberString(tip));
    }

    public int getTip() {
        return tip;
    }

    public interface RenneRenServicesViewDelegate {
        void setTitle(String title);
    }

}

/*
 * A DRView over the legal layout. Its back button is wired to onBackPressed, so both ways out end
 * in the same showView call.
 */
package com.renneren.user.ui.view.login;

import android.view.View;
import android.view.ViewGroup;

import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;

/**
 * The terms and conditions. Back returns to the view it was opened from.
 */
public class LegalView extends DRView {

    private DRView backView;

    public LegalView(DRActivity drActivity, ViewGroup view, DRView backView) {
        super(drActivity, view, R.layout.view_legal);

        this.backView = backView;
        this.view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // The same backView instance is shown again, so a form's typed values survive the round
        // trip, as AccountTest checks.
        drActivity.showView(backView, false, true, null);
        return false;
    }
}

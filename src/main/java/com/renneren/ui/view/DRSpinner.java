/*
 * Wraps a Spinner and a warning icon, inflated into this FrameLayout, and treats position 0 as no
 * choice made. validateInfo shows the icon and fails while position 0 is selected. Selecting any
 * other item hides the icon again, unless enableWarningIcon(false) has set it GONE.
 */
package com.renneren.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import com.renneren.R;

public class DRSpinner extends FrameLayout implements AdapterView.OnItemSelectedListener {
    public Spinner spinner;
    private ImageView imageView;

    public DRSpinner(Context context) {
        super(context);
        init();
    }

    public DRSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DRSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void init() {
        inflate(getContext(), R.layout.drspinner, this);
        spinner = (Spinner) findViewById(R.id.drspinner_spinner);
        imageView = (ImageView) findViewById(R.id.drspinner_image_view);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * Returns false only when position 0 is selected; this method only shows the icon and never
     * hides it.
     */
    public boolean validateInfo() {
        boolean valid = true;

        if (spinner.getSelectedItemPosition() == 0) {
            showWarningIcon();
            valid = false;
        }

        return valid;
    }

    /**
     * Sets the icon VISIBLE even when enableWarningIcon(false) had made it GONE.
     */
    public void showWarningIcon() {
        imageView.setVisibility(VISIBLE);
    }

    public void hideWarningIcon() {
        imageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Passing false uses GONE rather than INVISIBLE, which frees the icon's space and also makes
     * onItemSelected leave it alone.
     */
    public void enableWarningIcon(boolean value) {
        imageView.setVisibility(value ? VISIBLE : GONE);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (spinner.getSelectedItemPosition() != 0 && View.GONE != imageView.getVisibility())
            hideWarningIcon();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

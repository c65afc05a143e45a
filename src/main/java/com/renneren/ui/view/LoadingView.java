/*
 * A screen that only shows the loading layout, with its progress bar visible or invisible
 * according to loadingIndicator, and logs an error-level message each time it finishes loading.
 */
package com.renneren.ui.view;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.renneren.R;
import com.renneren.ui.DRActivity;

public class LoadingView extends DRView {
    public LoadingView(DRActivity drActivity, ViewGroup parentView, boolean loadingIndicator) {
        super(drActivity, parentView, R.layout.view_loading);
        view.findViewById(R.id.progressBar).setVisibility(loadingIndicator ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        Log.e("drtest", "viewDidLoad loadingview");
    }
}

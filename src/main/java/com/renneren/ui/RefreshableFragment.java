/*
 * Fragment base whose refresh() DRActivity calls whenever the drawer unlocks.
 */
package com.renneren.ui;

import android.app.Fragment;

public abstract class RefreshableFragment extends Fragment {

    public abstract void refresh();

}

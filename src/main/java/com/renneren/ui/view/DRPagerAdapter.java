/*
 * Serves a list of DRView screens as ViewPager pages. instantiateItem moves a screen into the
 * pager's container through setParentView, shows it without animation and uses its root view as
 * the page key. isViewFromObject matches that key by identity, and destroyItem detaches that view.
 */
package com.renneren.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DRPagerAdapter<T extends DRView> extends PagerAdapter {
    private List<T> drViews = new ArrayList<T>();
    private Context mContext;

    /**
     * Keeps the caller's list itself; a null list leaves the adapter with an empty one.
     */
    public DRPagerAdapter(Context context, List<T> drViews) {
        mContext = context;
        if (drViews != null)
            this.drViews = drViews;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        DRView drView = drViews.get(position);
        drView.setParentView(collection);
        drView.showNoAnimation();
        return drView.view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return drViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    /**
     * A view not in the list maps to index 0, the first page, rather than to -1.
     */
    public int getIndexOf(DRView drView) {
        int index = drViews.indexOf(drView);

        if (index == -1)
            index = 0;
        return index;
    }

    public DRView getViewAtIndex(int index) {
        return drViews.get(index);
    }

    /**
     * Only replaces the list; no change notification is sent to the pager here.
     */
    public void setDrViews(List<T> drViews) {
        this.drViews = drViews;
    }
}

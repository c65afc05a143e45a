/*
 * Wraps a ViewPager in a DRView and feeds it the caller's prebuilt page views in list order. Each
 * page is attached only while the pager keeps it instantiated.
 */
package com.renneren.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.renneren.R;
import com.renneren.ui.DRActivity;

import java.util.List;

/**
 * Shows prebuilt page views in a ViewPager. Back ends it through the same listener as the last
 * page's finish button.
 */
public class DRViewPager extends DRView {
    /**
     * This must not be null, because onBackPressed calls it without a check.
     */
    private View.OnClickListener onFinish;

    public DRViewPager(DRActivity drActivity, ViewGroup parentView, final List<View> pages, View.OnClickListener onFinish) {
        super(drActivity, parentView, R.layout.view_dr_pager);
        this.onFinish = onFinish;

        ((ViewPager) view.findViewById(R.id.view_pager)).setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                // A page view must have no parent at this point, or addView throws. destroyItem
                // detaches it again, so it can be added back later.
                collection.addView(pages.get(position));
                // The view itself is returned as the key, so isViewFromObject can compare by
                // identity.
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object page) {
                collection.removeView((View) page);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View page, Object object) {
                return page == object;
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // The pager's root view is passed as the clicked view.
        onFinish.onClick(view);
        return false;
    }
}

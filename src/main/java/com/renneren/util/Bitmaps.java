/*
 * Size helpers for images and screens: getBitmatYSize scales a height to a new width, and the
 * dp/px methods divide or multiply by the display density.
 */
package com.renneren.util;

import android.content.Context;

public class Bitmaps {
    /**
     * Both branches reduce to w2*100/w1 percent of h1, truncated; e.g. w1=200, h1=100, w2=150
     * gives 75.
     */
    public static int getBitmatYSize(int w1, int h1, int w2) {
        int rsp = h1;
        if (w1!=w2) {
            float resta=w1-w2;
            System.out.println(resta);
            resta=resta*100/w1;

            boolean ok=true;
            if (resta<0) {
        	ok=false;
                resta=-1*(resta)+100;
            }
            if (ok) 
        	resta=100-resta;
            System.out.println(resta);
            rsp=(int) ((h1*resta)/100); 
        }
        return rsp;
    }

     public static float dpFromPx(Context mContext, float px) {
         return px / (mContext.getResources().getDisplayMetrics().density);
     }

     public static float pxFromDp(Context mContext, float dp) {
         return dp * mContext.getResources().getDisplayMetrics().density;
     }
}

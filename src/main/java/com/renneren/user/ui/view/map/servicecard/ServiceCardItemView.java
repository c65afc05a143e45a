/*
 * Base for service cards, holding an outside button whose background colour is animated when the
 * card appears or disappears. didAppear fades the button between two colour resources over 200 ms,
 * and didDisappear runs the opposite fade. Subclasses such as RoutesView call these through super.
 */
package com.renneren.user.ui.view.map.servicecard;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;

public class ServiceCardItemView extends DRView {
    /**
     * Position of this card, readable and settable through getIndex and setIndex.
     */
    protected int index = 0;
    protected CardItemViewStatusDelegate cardItemViewStatusDelegate;
    private View buttonView;

    public ServiceCardItemView(DRActivity drActivity, ViewGroup parentView, int layoutResourceId,View buttonView) {
        super(drActivity, parentView, layoutResourceId);

        this.buttonView=buttonView;
    }

    /**
     * Any exception from the fade, for example a failed colour lookup, is printed and not
     * rethrown.
     */
    public void didAppear(int lastIndex) {
        try {
            changeButtonBackground(R.color.button_background_3, R.color.border_color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void didDisappear() {
        try {
            changeButtonBackground(R.color.border_color,R.color.button_background_3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves both colours from resource ids, interpolates them frame by frame with
     * ArgbEvaluator, and sets each frame as the button background. The repeat count is 0, so the
     * fade plays once and ends on colorTo.
     */
    public void changeButtonBackground(int colorFromId, int colorToId){
        int colorFrom = this.drActivity.getResources().getColor(colorFromId);
        int colorTo = this.drActivity.getResources().getColor(colorToId);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(200);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                buttonView.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.setRepeatCount(0);
        colorAnimation.start();
    }

    public int getIndex() {
        return this.index;
    }
    public void setIndex(int index) {
        this.index = index;
    }

    public CardItemViewStatusDelegate getCardItemViewStatusDelegate() {
        return this.cardItemViewStatusDelegate;
    }
    public void setCardItemViewStatusDelegate(CardItemViewStatusDelegate cardItemViewStatusDelegate) {
        this.cardItemViewStatusDelegate = cardItemViewStatusDelegate;
    }

    /**
     * Lets a listener learn the index of a card whose status changed.
     */
    public interface CardItemViewStatusDelegate {
        void viewStatusDidChange(int index);
    }
}

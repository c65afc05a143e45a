package com.renneren.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Cycles a view's background through a TransitionDrawable, flipping direction every duration
 * milliseconds until stop() is called.
 */
public class Animation {

    private View view;
    private Drawable defaultDrawable;
    private TransitionDrawable transitionDrawable;
    private boolean stop;
    private int duration = 500;

    /**
     * Field initializers run before this body, so mHandler and transitionStep already exist when the
     * cycle is posted.
     */
    public Animation(View view, TransitionDrawable transitionDrawable) {
        this.view = view;
        this.defaultDrawable = view.getBackground();
        this.transitionDrawable = transitionDrawable;
        this.view.setBackgroundDrawable(transitionDrawable);
        // transitionStep is only used as a Runnable on mHandler. No thread is started, so each step
        // runs on the looper this object was built on.
        mHandler.post(transitionStep);
    }

    public Animation(View view, TransitionDrawable transitionDrawable, int duration) {
        this.view = view;
        this.defaultDrawable = view.getBackground();
        this.transitionDrawable = transitionDrawable;
        this.duration = duration;
        this.view.setBackgroundDrawable(transitionDrawable);
        mHandler.post(transitionStep);
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(!stop){
                // count starts at 1, so the first step runs forward; steps after that alternate
                // reverse and forward.
                if(msg.arg1 % 2 == 0) {
                    transitionDrawable.reverseTransition(msg.arg2);
                }
                else {
                    transitionDrawable.startTransition(msg.arg2);
                }

                // Re-arms the cycle after one transition length. Once stop is set, one pending
                // step may still send a message, and it is ignored here.
                mHandler.postDelayed(transitionStep, msg.arg2);
            }

            return false;
        }
    });

    int count;
    private Thread transitionStep = new Thread(new Runnable() {
        public void run() {
            Message msg = mHandler.obtainMessage();
            count ++;
            msg.arg1 = count;
            msg.arg2 = duration;
            mHandler.sendMessage(msg);
        }
    });

    /**
     * Restores the background captured at construction.
     */
    public void stop(){
        stop = true;
        view.setBackgroundDrawable(defaultDrawable);
    }
}

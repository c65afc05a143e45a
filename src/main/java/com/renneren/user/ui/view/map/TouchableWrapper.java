/*
 * Overrides dispatchTouchEvent to report down, move, and up or cancel to its listener, then passes
 * each event on unchanged. Because this happens at dispatch, the listener hears touches even when
 * the map consumes them.
 */
package com.renneren.user.ui.view.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map and reports its touches to a listener, while the map still receives them.
 */
public class TouchableWrapper extends FrameLayout {

    public interface OnTouchListener {
        void onDrag();
        void onTouchDown();
        void onTouchUp();
    }

    private OnTouchListener onTouchListener;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This overloads View.setOnTouchListener with a different parameter type rather than replacing
     * it.
     */
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (onTouchListener != null) {
            // Secondary-finger down and up events carry a pointer index inside getAction, so they
            // match none of these cases.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchListener.onTouchDown();
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchListener.onDrag();
                    break;
                // A cancel is reported as an up, so a gesture taken over by a parent still ends
                // with onTouchUp.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onTouchListener.onTouchUp();
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}

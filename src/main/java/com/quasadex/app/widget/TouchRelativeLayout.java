package com.quasadex.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that, while touchable, keeps every touch for itself: its children get none and
 * a tap runs the layout's own click listener. While not touchable it behaves as a plain
 * RelativeLayout. It starts out not touchable.
 */
public class TouchRelativeLayout extends RelativeLayout {

    /**
     * Starts out letting touches through to the children.
     */
    private boolean mTouchable = false;

    public TouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchable(boolean touchable) {
        // Read when the next event is offered. A gesture already taken stays with the layout.
        mTouchable = touchable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mTouchable) {
            // Once intercepted, the rest of the gesture goes to this layout's onTouchEvent, and a
            // child already touched gets ACTION_CANCEL.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}

/*
 * DrawerLayout that records whether a child asked it not to intercept touches, and briefly lifts
 * that request for multi-pointer events so the drawer still sees those gestures.
 */
package com.lorvedex.metricscollector.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class EditedDrawerLayout extends DrawerLayout {
    private boolean mIsDisallowIntercept = false;

    public EditedDrawerLayout(Context context) {
        super(context);
    }

    public EditedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditedDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // Recorded so that dispatchTouchEvent knows whether to restore the request after a
        // multi-pointer event.
        mIsDisallowIntercept = b;
        super.requestDisallowInterceptTouchEvent(b);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            if (mIsDisallowIntercept) {
                // Lifting the request lets the drawer intercept this event. Setting it back
                // afterwards keeps the child's request in force for single-pointer events.
                requestDisallowInterceptTouchEvent(false);
                boolean handled = super.dispatchTouchEvent(ev);
                requestDisallowInterceptTouchEvent(true);
                return handled;
            } else {
                return super.dispatchTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}

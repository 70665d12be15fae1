/*
 * ViewPager that, on each finger-up, clears its own focus and moves focus to its parent before
 * normal touch handling; interception is left as in ViewPager.
 */
package org.renralor.android.rigiradio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) { 
        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            clearFocus();
            // Assumes an attached parent that is a ViewGroup; any other parent type throws
            // ClassCastException.
            ViewGroup v = (ViewGroup) getParent();
            v.requestFocus();
        }
    
        return super.onTouchEvent(ev);
    } 
}

/*
 * ScrollView that takes touch events away from its children only for gestures moving more
 * vertically than horizontally, so horizontal drags stay with the child views; fading edges are
 * turned off.
 */
package org.renralor.android.rigiradio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private GestureDetector mGestureDetector;
     View.OnTouchListener mGestureListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector sees every event first so it tracks the gesture from its down event;
        // interception needs both the ScrollView's own decision and a vertical scroll, e.g.
        // distanceX 10 and distanceY 3 leave the event with the child.
        boolean b = mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev) && b;
    }

    // only vertical scrolling is intercepted
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Equal distances count as horizontal and are not intercepted.
            if(Math.abs(distanceY) > Math.abs(distanceX)) {
                return true;
            }
            return false;
        }
    }
}

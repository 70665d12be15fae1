/*
 * Checks two custom views: CustomScrollView takes over a drag only when it is mainly vertical, and
 * CustomViewPager passes focus to its parent when a touch is lifted.
 */
package org.renralor.android.rigiradio;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Sends a down at (100, 100), then a move 10 ms later shifted by dx and dy, and returns
	 * whether the move was intercepted.
	 */
	private static boolean intercepts(CustomScrollView view, float dx, float dy) {
		view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		return view.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
	}

	@Test
	public void scrollViewTakesOnlyMainlyVerticalDrags() {
		CustomScrollView scroll = new CustomScrollView(activity, null);
		View tall = new View(activity);
		tall.setMinimumHeight(2000);
		scroll.addView(tall);
		// The view is measured and laid out at 300 by 300 by hand around a child 2000 pixels tall,
		// so it has room to scroll when the drags arrive.
		activity.setContentView(scroll, new ViewGroup.LayoutParams(300, 300));
		scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 300, 300);

		// A drag of 10 across and 60 up is mostly vertical and is taken; one of 80 across and 60
		// up is more horizontal and is left alone.
		assertTrue(intercepts(scroll, 10, -60));
		assertFalse(intercepts(scroll, 80, -60));
	}

	@Test
	public void pagerHandsFocusToItsParentOnLift() {
		FrameLayout parent = new FrameLayout(activity);
		parent.setFocusableInTouchMode(true);
		CustomViewPager pager = new CustomViewPager(activity);
		pager.setFocusableInTouchMode(true);
		parent.addView(pager);
		activity.setContentView(parent);
		// The pager must hold focus first, or the lift below would have no focus to hand over.
		assertTrue(pager.requestFocus());

		pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(parent.isFocused());
	}
}

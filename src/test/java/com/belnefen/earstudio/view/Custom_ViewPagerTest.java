/*
 * Checks that a new Custom_ViewPager ignores touch until setPagingEnabled(true) is called: the
 * same down event gives false from onTouchEvent first and true afterwards. The two-page adapter
 * matters because ViewPager also returns false when its adapter is missing or empty, and that
 * would hide the effect of the switch.
 */
package com.belnefen.earstudio.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Custom_ViewPagerTest {

    @Test
    public void swipesReachThePagerOnlyWhenPagingIsEnabled() {
        Custom_ViewPager pager = new Custom_ViewPager(RuntimeEnvironment.getApplication());
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
        });
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertFalse(pager.onTouchEvent(down));
        pager.setPagingEnabled(true);
        assertTrue(pager.onTouchEvent(down));
    }
}

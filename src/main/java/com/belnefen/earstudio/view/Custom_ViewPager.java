/*
 * ViewPager whose swiping can be switched off. While paging is disabled it neither intercepts nor
 * handles touches, so children keep them.
 */
package com.belnefen.earstudio.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class Custom_ViewPager extends ViewPager {

    public Custom_ViewPager(Context context) {
        super(context);
    }

    public Custom_ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Defaults to false, so swipe paging stays off until setPagingEnabled(true) is called.
     */
    private boolean pagingEnabled;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // && short-circuits, so the base class never sees the event while paging is off.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }


    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}

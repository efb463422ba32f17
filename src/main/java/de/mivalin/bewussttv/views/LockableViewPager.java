/*
 * Adds to a ViewPager a switch that turns off paging by touch. The switch comes from the swipeable
 * layout attribute, defaults to true and can be changed at run time.
 */
package de.mivalin.bewussttv.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.mivalin.bewussttv.R;

public class LockableViewPager extends ViewPager {

    private boolean swipeable;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockableViewPager);
        try {
            swipeable = a.getBoolean(R.styleable.LockableViewPager_swipeable, true);
        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swipeable is false, the pager neither intercepts nor consumes touches and the base
        // class never sees them, so child views still get their events.
        return this.swipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.swipeable && super.onTouchEvent(event);
    }

    public void setSwipeable(boolean value) {
        swipeable = value;
    }
}

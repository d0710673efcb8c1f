/*
 * Turns pages automatically on a timer. One Runnable runs on a main-thread Handler and posts
 * itself again after each run, so a single chain keeps going at the stored interval.
 * startAutoScroll sets that interval and restarts the chain. Detaching from the window stops it.
 * The constructor uses reflection to replace ViewPager's private scroller with a ScaledScroller
 * that keeps ViewPager's own static interpolator, so animated turns run on that scroller.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager that, once startAutoScroll is called, turns to the next page (after the last, back
 * to the first) at that interval. Page turns run on a ScaledScroller.
 */
public class AutoScrollViewPager extends ViewPager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int interval;
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // With no adapter, or with fewer than two pages, nothing turns, but the post below
            // still runs, so pages start turning once an adapter with more pages is set.
            if (adapter != null && adapter.getCount() > 1) {
                // The modulo wraps the last page back to the first: with 3 pages and page 2
                // showing, (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            // sInterpolator is static, so it is read below with a null target.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            scroller.setAccessible(true);
            interpolator.setAccessible(true);
            scroller.set(this, new ScaledScroller(context, (Interpolator) interpolator.get(null)));
        } catch (ReflectiveOperationException e) {
            // The pager keeps its own scroller.
        }
    }

    public void startAutoScroll(int delayMillis) {
        interval = delayMillis;
        // Removing any pending post first keeps a single chain alive; a second call restarts the
        // timer with the new interval instead of adding a second chain.
        handler.removeCallbacks(turnPage);
        handler.postDelayed(turnPage, delayMillis);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the chain would keep posting to the main looper after the view leaves the
        // screen.
        handler.removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }
}

/*
 * Scroller whose animated scrolls last scrollFactor times the requested duration: 1.0 keeps it,
 * and 2.0 turns a 250 ms scroll into 500 ms.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {

    private double scrollFactor = 1.0;

    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The scaled duration is truncated, so a factor of 0.5 on 251 ms gives 125.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
    }
}

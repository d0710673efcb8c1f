// Replacement for net.cachapa ExpandableLayout: a FrameLayout that slides its content open to full height or shut to nothing.
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Starts collapsed. While collapsed the layout is GONE; otherwise its height is the content's
 * height times the expansion fraction. Changes are animated once the layout is on screen.
 */
public class ExpandableLayout extends FrameLayout {

    /** state: 0 collapsed, 1 collapsing, 2 expanding, 3 expanded. */
    public interface OnExpansionUpdateListener {

        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final int COLLAPSED = 0;
    private static final int COLLAPSING = 1;
    private static final int EXPANDING = 2;
    private static final int EXPANDED = 3;
    private static final long DURATION_MS = 300;

    private float expansion;
    private int state = COLLAPSED;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This stub hands the attributes only to FrameLayout and always starts collapsed, animating
     * vertically for a fixed 300 ms, whereas the net.cachapa library reads attributes such as
     * el_expanded, el_duration and the orientation from them.
     */
    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    /** True while open or opening. */
    public boolean isExpanded() {
        return state == EXPANDING || state == EXPANDED;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    public void setExpanded(boolean expand) {
        if (expand == isExpanded()) {
            return;
        }
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
        float target = expand ? 1f : 0f;
        int endState = expand ? EXPANDED : COLLAPSED;
        if (!isAttachedToWindow()) {
            setExpansion(target, endState);
            return;
        }
        int movingState = expand ? EXPANDING : COLLAPSING;
        ValueAnimator next = ValueAnimator.ofFloat(expansion, target);
        next.setDuration(DURATION_MS);
        next.setInterpolator(new AccelerateDecelerateInterpolator());
        next.addUpdateListener(a -> setExpansion((float) a.getAnimatedValue(), movingState));
        next.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // A cancelled animation has been replaced, and the new one finishes the change.
                if (a == animator) {
                    animator = null;
                    setExpansion(target, endState);
                }
            }
        });
        animator = next;
        state = movingState;
        next.start();
    }

    private void setExpansion(float expansion, int state) {
        this.expansion = expansion;
        this.state = state;
        setVisibility(state == COLLAPSED ? GONE : VISIBLE);
        requestLayout();
        if (listener != null) {
            listener.onExpansionUpdate(expansion, state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
    }
}

package com.quavora.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull to refresh that asks more than the WebView's scroll position.
 *
 * Besides the child WebView being scrolled to the top, a refresh needs the
 * page's own answer for the current touch (sent from the injected script on
 * touchstart) and a gesture that is neither a pinch nor mostly sideways.
 * While the down event is handled and once a pull has started, only the
 * child's scroll position is consulted.
 */
public class MigPullLayout extends SwipeRefreshLayout {

    private final int slop;

    private volatile boolean pageSaysYes;
    /**
     * Once set, it stays set until the next down event.
     */
    private boolean notAPull;
    /**
     * Set once the parent has taken the gesture.
     */
    private boolean pulling;
    /**
     * True only for the duration of the parent's handling of the down event.
     */
    private boolean atDown;

    private float downX;
    private float downY;

    /**
     * A second finger always means a pinch. Inside the slop circle nothing is decided yet; beyond
     * it, ties count as sideways. Example with slop 8: (3, 4) gives 25 ≤ 64, undecided; (10, 10)
     * is sideways; (5, 20) is a pull.
     */
    static boolean pinchOrSideways(int pointers, float dx, float dy, float slop) {
        if (pointers > 1) {
            return true;
        }
        if (dx * dx + dy * dy <= slop * slop) {
            return false;
        }
        return Math.abs(dx) >= Math.abs(dy);
    }

    /** Whether a pull to refresh must be refused, given the current state. */
    static boolean refusesPull(boolean childCanScrollUp, boolean pageSaysYes,
                               boolean notAPull, boolean atDown, boolean pulling) {
        // During the down event and an ongoing pull only the child's scroll
        // position counts; otherwise the page must have agreed as well.
        if (atDown || pulling) {
            // At the down event the page's answer has just been reset and cannot have arrived yet.
            // Counting it there would refuse every gesture at its start. During a pull, a late
            // refusal does not cut the pull off.
            return childCanScrollUp;
        }
        return childCanScrollUp || !pageSaysYes || notAPull;
    }

    public MigPullLayout(Context context) {
        this(context, null);
    }

    public MigPullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setColorSchemeColors(ContextCompat.getColor(context, R.color.mig_red));
    }

    /** Records the page's answer for the current touch. */
    void pageAnswer(boolean yes) {
        pageSaysYes = yes;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new touch: drop what the previous gesture left behind; the page
            // answers again for this one.
            pageSaysYes = false;
            notAPull = false;
            pulling = false;
            downX = ev.getX();
            downY = ev.getY();
            // Cleared in finally, so an exception from the parent cannot leave it stuck on.
            atDown = true;
            try {
                return super.onInterceptTouchEvent(ev);
            } finally {
                atDown = false;
            }
        }
        // Judged only until the gesture is decided: after a pull starts, or after a refusal, it is
        // not checked again.
        if (!pulling && !notAPull && pinchOrSideways(ev.getPointerCount(),
                ev.getX() - downX, ev.getY() - downY, slop)) {
            notAPull = true;
        }
        // The parent asks canChildScrollUp here, so a refusal just recorded takes effect on this
        // same event.
        boolean drag = super.onInterceptTouchEvent(ev);
        if (drag) {
            pulling = true;
        }
        return drag;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no WebView child the child scroll position counts as at the top.
        boolean child = false;
        if (getChildCount() > 0) {
            View target = findTarget();
            child = target != null && target.canScrollVertically(-1);
        }
        return refusesPull(child, pageSaysYes, notAPull, atDown, pulling);
    }

    /** The first WebView child, whose scroll position is checked. */
    private View findTarget() {
        // Only direct children are searched, and the first WebView wins.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WebView) {
                return child;
            }
        }
        return null;
    }
}

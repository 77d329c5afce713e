/*
 * Stand-in for support-v4's DrawerLayout, which came with release 13 (support-v4 r7, the only
 * support library served, lacks it). A FrameLayout whose first child is the content and whose
 * second child is the drawer, slid in over the content from the start edge. It has the members
 * that the community screens call: open, close, a listener of the slide, lock modes; a tap on the
 * content closes the open drawer.
 */
package android.support.v4.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        /**
         * This stub never calls onDrawerStateChanged, unlike support-v4, which reports idle,
         * dragging and settling.
         */
        void onDrawerStateChanged(int newState);
    }

    private DrawerListener listener;
    private int lockMode = LOCK_MODE_UNLOCKED;
    private float offset;
    private ValueAnimator slide;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getDrawer().setVisibility(INVISIBLE);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** LOCK_MODE_LOCKED_CLOSED closes the drawer and keeps it closed until unlocked. */
    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawers();
        }
    }

    /** The one drawer is at the start edge, whatever the gravity. */
    public void openDrawer(int gravity) {
        // Support-v4 still opens a locked drawer through openDrawer, but this stub ignores the
        // call while it is locked closed.
        if (lockMode != LOCK_MODE_LOCKED_CLOSED) {
            slideTo(1f);
        }
    }

    public void closeDrawers() {
        slideTo(0f);
    }

    public boolean isDrawerVisible(int gravity) {
        return offset > 0f;
    }

    private View getDrawer() {
        return getChildAt(1);
    }

    private void slideTo(float target) {
        if (slide != null) {
            slide.cancel();
        }
        if (offset == target) {
            return;
        }
        slide = ValueAnimator.ofFloat(offset, target);
        slide.setDuration(250);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null && offset == 1f) {
                    listener.onDrawerOpened(getDrawer());
                } else if (listener != null && offset == 0f) {
                    listener.onDrawerClosed(getDrawer());
                }
            }
        });
        slide.start();
    }

    private void setOffset(float offset) {
        this.offset = offset;
        View drawer = getDrawer();
        drawer.setVisibility(offset > 0f ? VISIBLE : INVISIBLE);
        drawer.setTranslationX(-drawer.getWidth() * (1f - offset));
        if (listener != null) {
            listener.onDrawerSlide(drawer, offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return offset > 0f && event.getX() > getDrawer().getRight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            closeDrawers();
        }
        return true;
    }
}

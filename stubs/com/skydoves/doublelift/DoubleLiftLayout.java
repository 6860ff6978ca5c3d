/*
 * Treats every child but the first as a foldable row. Expand slides each row in from the left and
 * then fades it in, while collapse cancels the row animations and hides the rows at once, with no
 * animation, unlike the library.
 */
package com.skydoves.doublelift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;

/**
 * Stand-in for the DoubleLift library (not served by a registry): a vertical panel that folds to
 * its first row and unfolds to all of them, the rows sliding in across and then down with the
 * chosen animation and durations.
 */
public class DoubleLiftLayout extends LinearLayout {

    private LiftAnimation liftAnimation = LiftAnimation.NORMAL;
    private long horizontalDuration = 300;
    private long verticalDuration = 300;
    private boolean expanded = true;

    public DoubleLiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLiftAnimation(LiftAnimation liftAnimation) {
        this.liftAnimation = liftAnimation;
    }

    public void setLiftHorizontalDuration(long duration) {
        horizontalDuration = duration;
    }

    public void setLiftVerticalDuration(long duration) {
        verticalDuration = duration;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        for (int i = 1; i < getChildCount(); i++) {
            final View row = getChildAt(i);
            row.setVisibility(VISIBLE);
            row.setTranslationX(-getWidth());
            row.setAlpha(0);
            row.animate().translationX(0).setDuration(horizontalDuration)
                    .setInterpolator(liftAnimation == LiftAnimation.BOUNCE
                            ? new BounceInterpolator() : new AccelerateDecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            row.animate().alpha(1).setDuration(verticalDuration);
                        }
                    });
        }
    }

    public void collapse() {
        expanded = false;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).animate().cancel();
            getChildAt(i).setVisibility(GONE);
        }
    }
}

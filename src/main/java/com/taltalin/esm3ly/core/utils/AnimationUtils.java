package com.taltalin.esm3ly.core.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class AnimationUtils
{
    /**
     * Gives a pressed view a short scale bounce. Only the scale properties change, so the layout
     * is not redone, and the view ends at its normal size.
     *
     * @param view
     * The view to bounce; null is ignored.
     */
    public static void bounceView(View view)
    {
        if (view == null)
            return;

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.8f, 1.1f, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.8f, 1.1f, 1f);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        animator.setDuration(300);
        animator.start();
    }
}

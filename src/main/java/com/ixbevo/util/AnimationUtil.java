package com.ixbevo.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationUtil {

    /**
     * One full turn about the view's centre every ms milliseconds, at a steady speed, repeated
     * until cancelled.
     */
    public static Animation rotateInfinitelyAnimation(int ms) {
        // The pivot is half the view's own width and height, so it is the centre. With ms = 1000
        // the view turns 360 degrees each second.
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(ms);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }
}

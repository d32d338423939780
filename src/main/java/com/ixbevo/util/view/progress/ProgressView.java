/*
 * Shows progress as a pie with a border ring, by stacking three children. At the bottom is a ring
 * that fades from transparent to the border colour and rotates while animating. Above it is a
 * solid ring in the background colour, hidden while animating. On top is the pie, filled with the
 * background colour except for a transparent border band and a transparent progress wedge.
 * Geometry and colours come from XML attributes or the defaults in setup. onLayout places both
 * rings on one square around the pie centre, and hands the pie the whole area plus the centre,
 * radius and border through layoutPie.
 */
package com.ixbevo.util.view.progress;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.ixbevo.ereader.R;
import com.ixbevo.util.AnimationUtil;

public class ProgressView extends ViewGroup {
    /**
     * When true, backRing rotates and topRing is hidden; resetAnimation reapplies this state each
     * time the view is attached.
     */
    private boolean animating;

    private Animation rotateAnimation;

    private ProgressPieView pie;
    private ProgressRingView topRing;
    private ProgressRingView backRing;

    private int pieCenterX;
    private int pieCenterY;
    private int pieRadius;
    private int pieBorder;
    private int pieBorderColor;
    private int pieBackgroundColor;

    public ProgressView(Context context) {
        super(context);
        setup(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resetAnimation();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        // A negative attribute means unset. A 200x100 group with no attributes gives centre
        // (100,50) and radius 30 (0.3 of 100), so with border 2 both rings get the 64x64 square
        // from (68,18) to (132,82).
        float cx = (pieCenterX < 0) ? w / 2 : pieCenterX;
        float cy = (pieCenterY < 0) ? h / 2 : pieCenterY;
        float radius = (pieRadius < 0) ? Math.min(w, h) * 0.3f : pieRadius;
        // The ring's outer radius is radius + pieBorder and its inner erased radius is radius, so
        // it matches exactly the transparent band the pie leaves open.
        backRing.layout((int) (cx - radius - pieBorder), (int) (cy - radius - pieBorder), (int) (cx + radius + pieBorder), (int) (cy + radius + pieBorder));
        topRing.layout((int) (cx - radius - pieBorder), (int) (cy - radius - pieBorder), (int) (cx + radius + pieBorder), (int) (cy + radius + pieBorder));
        pie.layoutPie(cx, cy, radius, pieBorder);
        // The pie covers the whole group because it paints the background colour everywhere
        // outside its holes.
        pie.layout(0, 0, w, h);
    }

    public void resetAnimation() {
        if (animating) {
            rotateAnimation.reset();
            backRing.startAnimation(rotateAnimation);
        } else {
            rotateAnimation.cancel();
        }
    }

    public void setAnimating(boolean animating) {
        // Repeated calls with the same state do not restart the animation.
        if (this.animating == animating) {
            return;
        }

        this.animating = animating;

        if (animating) {
            // Hiding the solid ring lets the rotating gradient show through the pie's border band;
            // stopping brings the solid ring back.
            topRing.setVisibility(INVISIBLE);
            rotateAnimation.reset();
            backRing.startAnimation(rotateAnimation);
        } else {
            topRing.setVisibility(VISIBLE);
            rotateAnimation.cancel();
        }
    }

    public void setProgress(float progress) {
        pie.setProgress(progress);
    }

    protected void setup(Context context, AttributeSet attrs) {
        // -1 marks centre and radius as unset, so onLayout derives them from its bounds. The
        // border default of 2 is in pixels, and the attributes are read as pixel offsets as well.
        pieCenterX = -1;
        pieCenterY = -1;
        pieRadius = -1;
        pieBorder = 2;
        pieBorderColor = 0xff1994fb;
        // Black with an alpha byte of 0xb3, so the pie backdrop is partly see-through.
        pieBackgroundColor = 0xb3000000;

        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.ProgressView, 0, 0);
            try {
                pieCenterX = a.getDimensionPixelOffset(R.styleable.ProgressView_pieCenterX, pieCenterX);
                pieCenterY = a.getDimensionPixelOffset(R.styleable.ProgressView_pieCenterY, pieCenterY);
                pieRadius = a.getDimensionPixelOffset(R.styleable.ProgressView_pieRadius, pieRadius);
                pieBorder = a.getDimensionPixelOffset(R.styleable.ProgressView_pieBorder, pieBorder);
                pieBorderColor = a.getColor(R.styleable.ProgressView_pieBorderColor, pieBorderColor);
                pieBackgroundColor = a.getColor(R.styleable.ProgressView_pieBackgroundColor, pieBackgroundColor);
            } finally {
                // Recycled in finally, so the TypedArray is released even if a read throws.
                a.recycle();
            }
        }

        rotateAnimation = AnimationUtil.rotateInfinitelyAnimation(1000);
        // The start colour is 0, which is fully transparent, so the sweep fades from transparent
        // into the border colour.
        backRing = new ProgressRingView(context, pieBorder, 0, pieBorderColor);
        // Equal start and end colours make this a solid ring in the background colour.
        topRing = new ProgressRingView(context, pieBorder, pieBackgroundColor, pieBackgroundColor);
        pie = new ProgressPieView(context, pieBackgroundColor);

        // The order children are added is their drawing order, so backRing is at the bottom and
        // the pie on top.
        addView(backRing);
        addView(topRing);
        addView(pie);
    }
}

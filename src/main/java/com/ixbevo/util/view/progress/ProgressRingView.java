/*
 * Draws a ring whose colour sweeps around the centre from startColor to endColor. It fills a
 * circle with a SweepGradient paint in an offscreen bitmap, then erases the middle with a
 * CLEAR-mode paint, leaving a band ringWidth wide at the edge. The gradient is built lazily and
 * cached with the size it was built for. onDraw draws nothing until onSizeChanged or a setter has
 * created the gradient, and the bitmap also comes from onSizeChanged. The setters drop the cached
 * gradient, rebuild it and redraw.
 */
package com.ixbevo.util.view.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SweepGradient;
import android.view.View;

/**
 * A colored ring.
 */
public class ProgressRingView extends View {
    /**
     * Set at the end of setup; updateGradient does nothing before then, because the paint it uses
     * does not exist yet.
     */
    private boolean setupFinish;

    private float ringWidth;

    private int startColor;
    private int endColor;

    private SweepGradient gradient;
    /**
     * Size the cached gradient was built for, so a resize can be detected.
     */
    private int boundsWidth;
    private int boundsHeight;

    private Paint paint;
    private Paint eraser;

    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Canvas bitmapCanvas;

    public ProgressRingView(Context context, float ringWidth, int startColor, int endColor) {
        super(context);
        setup(ringWidth, startColor, endColor);
    }

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }

    public float getRingWidth() {
        return ringWidth;
    }

    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;

        if (gradient != null) {
            // The radius is half the shorter side; a 64x64 view gives centre (32,32) and radius
            // 32, and with ringWidth 2 the erased disc has radius 30.
            float radius = Math.min(centerX, centerY);
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bitmapCanvas.drawCircle(centerX, centerY, radius, paint);
            // Math.max keeps the erase radius at zero or above when ringWidth exceeds the radius,
            // in which case the whole disc stays filled.
            bitmapCanvas.drawCircle(centerX, centerY, Math.max(0, radius - ringWidth), eraser);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds the gradient for the new centre before the bitmap is replaced.
        updateGradient(w, h);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
    }

    public void setStartColor(int color) {
        if (startColor != color) {
            startColor = color;
            // The gradient is dropped so it is rebuilt with the new colour even if the size is
            // unchanged. Before the first layout it is built for a 0x0 size, which onSizeChanged
            // later replaces because the bounds differ.
            gradient = null;
            updateGradient();
            invalidate();
        }
    }

    public void setEndColor(int color) {
        if (endColor != color) {
            endColor = color;
            gradient = null;
            updateGradient();
            invalidate();
        }
    }

    public void setRingWidth(float width) {
        if (ringWidth != width) {
            ringWidth = width;
            gradient = null;
            updateGradient();
            invalidate();
        }
    }

    protected void setup(float ringWidth, int startColor, int endColor) {
        this.ringWidth = ringWidth;
        this.startColor = startColor;
        this.endColor = endColor;

        setBackgroundColor(Color.TRANSPARENT);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraser.setStyle(Paint.Style.FILL);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        setupFinish = true;
    }

    private void updateGradient() {
        updateGradient(getWidth(), getHeight());
    }

    private void updateGradient(int w, int h) {
        if (setupFinish) {
            // Rebuilt only when it was dropped or the size has changed.
            if (gradient == null || boundsWidth != w || boundsHeight != h) {
                int cx = w / 2;
                int cy = h / 2;
                // A two-colour SweepGradient runs clockwise from startColor at the three o'clock
                // direction all the way round to endColor.
                gradient = new SweepGradient(cx, cy, startColor, endColor);
                boundsWidth = w;
                boundsHeight = h;
                paint.setShader(gradient);
            }
        }
    }
}

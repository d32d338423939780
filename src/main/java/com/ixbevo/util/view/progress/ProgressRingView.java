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
    private boolean setupFinish;

    private float ringWidth;

    private int color1;
    private int color2;

    private SweepGradient gradient;
    private int boundsWidth;
    private int boundsHeight;

    private Paint paint;
    private Paint eraser;

    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Canvas bitmapCanvas;

    public ProgressRingView(Context context, float ringWidth, int color1, int color2) {
        super(context);
        setup(ringWidth, color1, color2);
    }

    public int getColor1() {
        return color1;
    }

    public int getColor2() {
        return color2;
    }

    public float getRingWidth() {
        return ringWidth;
    }

    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;

        // Nothing is drawn until the first size change has built the gradient.
        if (gradient != null) {
            float radius = Math.min(centerX, centerY);
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bitmapCanvas.drawCircle(centerX, centerY, radius, paint);
            // Clearing the inner circle turns the filled disc into a ring. Math.max keeps the
            // radius from going below zero when ringWidth exceeds the radius.
            bitmapCanvas.drawCircle(centerX, centerY, Math.max(0, radius - ringWidth), eraser);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGradient(w, h);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
    }

    public void setColor1(int color) {
        if (color1 != color) {
            color1 = color;
            gradient = null;
            // The cached gradient is dropped so that updateGradient rebuilds it with the new value
            // at the current size.
            updateGradient();
            invalidate();
        }
    }

    public void setColor2(int color) {
        if (color2 != color) {
            color2 = color;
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

    protected void setup(float ringWidth, int color1, int color2) {
        this.ringWidth = ringWidth;
        this.color1 = color1;
        this.color2 = color2;

        setBackgroundColor(Color.TRANSPARENT);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraser.setStyle(Paint.Style.FILL);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // updateGradient does nothing before setup completes, because the paint does not exist
        // yet.
        setupFinish = true;
    }

    private void updateGradient() {
        updateGradient(getWidth(), getHeight());
    }

    private void updateGradient(int w, int h) {
        if (setupFinish) {
            // The gradient is rebuilt only when it was invalidated or the bounds changed, since
            // the shader is centred on the view's size.
            if (gradient == null || boundsWidth != w || boundsHeight != h) {
                int cx = w / 2;
                int cy = h / 2;
                gradient = new SweepGradient(cx, cy, color1, color2);
                boundsWidth = w;
                boundsHeight = h;
                paint.setShader(gradient);
            }
        }
    }
}

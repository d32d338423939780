/*
 * Builds an offscreen bitmap that is filled with one colour except for two transparent areas: a
 * ring of width ringWidth just outside the pie, and a wedge of the pie that starts at twelve
 * o'clock and sweeps clockwise in proportion to progress. The finished bitmap is copied onto the
 * view, so whatever lies beneath shows through those holes. ProgressView supplies the geometry
 * through layoutPie and the progress through setProgress. Clearing with the CLEAR-mode eraser only
 * changes the bitmap's own pixels, which is why the drawing goes through a bitmap.
 */
package com.ixbevo.util.view.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

/**
 * A colored pie chart.
 */
public class ProgressPieView extends View {
    /**
     * Fraction of the pie to erase; 0.25 clears a quarter and 1 clears all of it.
     */
    private float progress;

    private int color;

    private Paint bgPaint;
    private Paint eraser;

    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Canvas bitmapCanvas;

    private float centerX;
    private float centerY;
    private float radius;
    private float ringWidth;
    private RectF pieRect;

    public ProgressPieView(Context context, int color) {
        super(context);
        setup(color);
    }

    public int getColor() {
        return color;
    }

    public float getProgress() {
        return progress;
    }

    public void layoutPie(float centerX, float centerY, float radius, float ringWidth) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.ringWidth = ringWidth;

        // cache the pie bounds for onDraw()
        pieRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        if (pieRect != null) {
            // Order matters: fill everything, erase a disc of radius radius + ringWidth, then
            // refill a disc of radius radius. This leaves a transparent band; with radius 30 and
            // ringWidth 2, it lies between 30 and 32 from the centre.
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bitmapCanvas.drawPaint(bgPaint);
            bitmapCanvas.drawCircle(centerX, centerY, radius + ringWidth, eraser);
            bitmapCanvas.drawCircle(centerX, centerY, radius, bgPaint);

            // -90 puts the start at the top, and with useCenter true the erased shape is a wedge;
            // progress 0.25 gives a 90-degree sweep ending at three o'clock.
            bitmapCanvas.drawArc(pieRect, -90, 360 * progress, true, eraser);

            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
    }

    public void setColor(int color) {
        this.color = color;
        bgPaint.setColor(color);
        invalidate();
    }

    public void setProgress(float progress) {
        // An unchanged value skips the redraw.
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    protected void setup(int color) {
        this.color = color;

        // The view background is transparent, so the erased pixels show the parent rather than a
        // background fill.
        this.setBackgroundColor(Color.TRANSPARENT);
        pieRect = new RectF();

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraser.setStyle(Paint.Style.FILL);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(color);
    }
}

/*
 * Draws a filled, anti-aliased circle centred in the view, with a diameter equal to the shorter
 * side. The circle is drawn into an offscreen bitmap, which is then copied to the view's canvas.
 * onSizeChanged must run before onDraw, because that is where the bitmap and its canvas are
 * created. The colour comes from the colour constructor or from setColor.
 */
package com.ixbevo.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    private Paint bgPaint;

    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Canvas bitmapCanvas;

    public CircleView(Context context) {
        super(context);
        setup();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public CircleView(Context context, int color) {
        super(context);
        setup();
        setColor(color);
    }

    protected void onDraw(Canvas canvas) {
        // The same bitmap is reused on every draw, so the previous circle is cleared first.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // The width and height are halved for the centre and the radius. For example, 100x60
        // gives centre (50,30) and radius 30.
        float width = getWidth();
        float height = getHeight();
        float radius = Math.min(width, height) / 2;
        bitmapCanvas.drawCircle(width / 2, height / 2, radius, bgPaint);

        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new bitmap matching the new size replaces the old one, so it always covers the whole
        // view.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
    }

    public void setColor(int color) {
        bgPaint.setColor(color);
        // Changing the paint alone does not redraw; invalidate schedules onDraw.
        invalidate();
    }

    private void setup() {
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
    }
}

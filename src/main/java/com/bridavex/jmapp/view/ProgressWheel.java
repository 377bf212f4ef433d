/*
 * Draws a circular loading indicator. The constructor sets stroke and text sizes scaled by
 * density. setText, spin and stopSpinning change the state and invalidate, and onDraw paints the
 * rim, the arc while spinning, and the centred text. While spinning, each draw advances the arc by
 * 8 degrees and schedules the next frame, so the animation runs until stopSpinning.
 */
package com.bridavex.jmapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading wheel: a grey rim with a spinning arc and a text in the middle.
 */
public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private String text = "";
    private boolean spinning = false;
    private int angle = 0;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(3 * density);
        rimPaint.setColor(Color.LTGRAY);
        // barPaint copies the rim's stroke style and width, and then only its colour is changed.
        barPaint.set(rimPaint);
        barPaint.setColor(Color.rgb(0xff, 0x66, 0x00));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth();
        // A stroke is drawn centred on the oval, so insetting by the stroke width keeps it inside
        // the view: a 100px view with a 3px stroke gives a 94px circle.
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (spinning) {
            // 0 degrees points at 3 o'clock, so starting at angle - 90 puts the arc's start at 12
            // o'clock when angle is 0.
            canvas.drawArc(bounds, angle - 90, 90, false, barPaint);
            // At 8 degrees per frame, one full turn takes 45 frames.
            angle = (angle + 8) % 360;
            postInvalidateOnAnimation();
        }
        // Shifting by half of descent plus ascent centres the glyphs vertically on the view's
        // midline.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}

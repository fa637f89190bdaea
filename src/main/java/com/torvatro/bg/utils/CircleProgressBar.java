/*
 * Draws a ring sized from the view's width: a faint full circle as the track, then a white arc
 * from the top, running clockwise in proportion to progress. setProgress stores the value and asks
 * for a redraw.
 */
package com.torvatro.bg.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** The ring a cell shows while its video downloads: a full track and an arc of 0 to 100. */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is an eighth of the width, and the oval is inset by half a stroke so the
        // thick line stays inside the bounds. Example: width 80 gives stroke 10 and an oval from 5
        // to 75.
        float stroke = getWidth() / 8f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(0x66FFFFFF);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        // -90 degrees starts at the top, and 3.6 degrees per unit maps 100 to a full circle, so 25
        // draws 90 degrees. Values are not clamped.
        canvas.drawArc(oval, -90, progress * 3.6f, false, paint);
    }
}

/*
 * Draws a round progress ring: a faint full circle in firstColor as the track, then an arc
 * clockwise from the top whose sweep is nowValue percent of 360 degrees, with the value and a
 * percent sign centred inside. Each setter stores its value and calls invalidate, so the next
 * onDraw uses it. The stroke starts at 4 dp.
 */
package com.valnotix.hlk_sw16_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills from 0 to 100, with the value written in its middle.
 */
public class CircleProgressBar extends View {
    private int nowValue = 0;
    private int firstColor = Color.LTGRAY;
    private int[] colorArray;
    private float circleWidth;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCircleWidth(4);
    }

    public int getNowValue() {
        return nowValue;
    }

    /**
     * Values over 100 stay at 100.
     */
    public void setProgress(int value) {
        // Only the upper end is clamped; a value below zero is stored as it is.
        nowValue = Math.min(value, 100);
        invalidate();
    }

    /**
     * The ring's colour; the part not yet filled shows it faint.
     */
    public void setFirstColor(int color) {
        firstColor = color;
        invalidate();
    }

    /**
     * The colour resources the filled part runs through.
     */
    public void setColorArray(int[] colorIds) {
        colorArray = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) {
            colorArray[i] = getResources().getColor(colorIds[i]);
        }
        invalidate();
    }

    /**
     * Width of the ring in dp.
     */
    public void setCircleWidth(int width) {
        // Converts dp to pixels using the screen density; for example, 4 dp at density 2.0 becomes
        // 8 px.
        circleWidth = width * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = circleWidth / 2;
        // The stroke is centred on the path, so the oval is inset by half the stroke width;
        // without this, the ring's outer edge would be cut off at the view bounds.
        oval.set(half, half, getWidth() - half, getHeight() - half);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleWidth);
        paint.setShader(null);
        paint.setColor(firstColor);
        paint.setAlpha(60);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setAlpha(255);
        // A SweepGradient needs at least two colours; with fewer, the arc is drawn plain in
        // firstColor.
        if (colorArray != null && colorArray.length > 1) {
            paint.setShader(new SweepGradient(getWidth() / 2f, getHeight() / 2f, colorArray, null));
        }
        // The arc starts at -90 degrees, the top; for example, nowValue 25 sweeps 90 degrees to
        // the right-hand side.
        canvas.drawArc(oval, -90, 360f * nowValue / 100, false, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getHeight() / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // drawText places text by its baseline, so lowering the baseline by a third of the text
        // size roughly centres the digits vertically.
        canvas.drawText(nowValue + "%", getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3, paint);
    }
}

/*
 * Draws a circle in the view's area inside its padding, using colour and stroke settings whose
 * setters each call invalidate so the next draw uses them. onDraw works out the centre and radius
 * from the current size on every pass.
 */
package com.zalratia.teacher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with an optional stroke, centred in the view. A null stroke colour or a zero
 * stroke width draws no stroke.
 */
public class CircleView extends View {

    /**
     * Both paints are created once and reconfigured in every onDraw, so drawing allocates nothing.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int circleColor = Color.parseColor("#dddddd");
    /**
     * Boxed so that null can mean no stroke.
     */
    private Integer strokeColor = null;
    private float strokeWidth = 0f;

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidate();
    }

    public Integer getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        setStrokeWidth((float) strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 100x60 view with padding 10 on each side leaves 80x40, centred at (50, 30).
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // A negative width counts as no stroke, like zero.
        boolean stroked = strokeColor != null && strokeWidth > 0f;
        // The stroke is drawn centred on the outline, so the radius leaves half of it inside the view.
        float radius = Math.min(width, height) / 2f - (stroked ? strokeWidth / 2f : 0f);
        // For example, a 40-wide area with a 50-wide stroke gives 20 - 25 = -5, so nothing is
        // drawn.
        if (radius <= 0f) {
            return;
        }

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(circleColor);
        canvas.drawCircle(cx, cy, radius, fillPaint);

        // Drawn after the fill so the stroke covers the fill's edge.
        if (stroked) {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(strokeColor);
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }
}

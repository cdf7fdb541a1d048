// Stub: stands in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts), not served by Maven
// Central. A View that draws one PieData: a slice per entry, its sweep in proportion to the entry's value,
// in the data set's colours, starting at the top and going clockwise; optionally a hole with a translucent
// ring round it and a centre text (spans kept), values (raw or percent) and icons on the slices, the
// description and legend; highlighted slices move out; dragging turns the pie when rotation is enabled;
// animateXY sweeps the slices round (x) and grows the radius (y). Sizes given to it are in dp.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.Locale;

public class PieChart extends View {

    private PieData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();

    private boolean usePercentValues = false;
    private boolean drawHole = true;
    private boolean rotationEnabled = true;
    private int holeColor = Color.WHITE;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float holeRadiusPercent = 50f;
    private float transparentCircleRadiusPercent = 55f;
    private CharSequence centerText = "";
    private float centerTextOffsetX = 0f;
    private float centerTextOffsetY = 0f;
    private int[] highlighted;

    private float rotationAngle = 270f;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private float touchStartAngle;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint centerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path path = new Path();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        slicePaint.setStyle(Paint.Style.FILL);
        holePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(dp(13f));
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextSize(dp(12f));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Values written on the slices show each slice's share in percent instead of its raw value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextPaint.setTypeface(typeface);
    }

    public void setCenterTextSize(float sizeDp) {
        centerTextPaint.setTextSize(dp(sizeDp));
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextOffset(float xDp, float yDp) {
        centerTextOffsetX = dp(xDp);
        centerTextOffsetY = dp(yDp);
    }

    public boolean isDrawHoleEnabled() {
        return drawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadiusPercent = percent;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /** Moves the slices at these entry indices out by the data set's selection shift; null clears. */
    public void highlightValues(int[] sliceIndices) {
        // Takes entry indices, unlike MPAndroidChart, whose highlightValues takes Highlight
        // objects.
        highlighted = sliceIndices;
        invalidate();
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        phaseX = 0f;
        phaseY = 0f;
        ValueAnimator animatorX = ValueAnimator.ofFloat(0f, 1f);
        animatorX.setDuration(durationMillisX);
        animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        ValueAnimator animatorY = ValueAnimator.ofFloat(0f, 1f);
        animatorY.setDuration(durationMillisY);
        animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animatorX.start();
        animatorY.start();
    }

    private boolean isHighlighted(int index) {
        if (highlighted == null) return false;
        for (int i : highlighted) {
            if (i == index) return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        PieDataSet set = data.getDataSet();

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        float shift = dp(set.getSelectionShift());
        float radius = (Math.min(width, height) / 2f - shift) * phaseY;
        if (radius <= 0f) return;

        float total = data.getYValueSum();
        if (total > 0f) {
            float angle = rotationAngle;
            float sliceSpaceDegrees = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);
            for (int i = 0; i < data.getEntryCount(); i++) {
                float sweep = data.getValue(i) / total * 360f * phaseX;
                if (sweep > 0f) {
                    float middle = (float) Math.toRadians(angle + sweep / 2f);
                    float dx = isHighlighted(i) ? (float) Math.cos(middle) * shift : 0f;
                    float dy = isHighlighted(i) ? (float) Math.sin(middle) * shift : 0f;
                    oval.set(centerX - radius + dx, centerY - radius + dy, centerX + radius + dx, centerY + radius + dy);
                    float gap = data.getEntryCount() > 1 ? Math.min(sliceSpaceDegrees, sweep) : 0f;
                    slicePaint.setColor(set.getColor(i));
                    path.reset();
                    if (sweep - gap >= 360f) {
                        path.addOval(oval, Path.Direction.CW);
                    } else {
                        path.moveTo(centerX + dx, centerY + dy);
                        path.arcTo(oval, angle + gap / 2f, sweep - gap);
                        path.close();
                    }
                    canvas.drawPath(path, slicePaint);

                    // Values and icons sit halfway between the hole's edge and the rim.
                    float inner = drawHole ? radius * holeRadiusPercent / 100f : 0f;
                    float labelRadius = inner + (radius - inner) / 2f;
                    float labelX = centerX + dx + (float) Math.cos(middle) * labelRadius;
                    float labelY = centerY + dy + (float) Math.sin(middle) * labelRadius;
                    // Only the value is written on a slice; MPAndroidChart also draws each entry's
                    // label there by default, which this stub has no means to do.
                    if (set.isDrawValuesEnabled()) {
                        String text = usePercentValues
                                ? String.format(Locale.US, "%.1f %%", data.getValue(i) / total * 100f)
                                : String.format(Locale.US, "%.1f", data.getValue(i));
                        canvas.drawText(text, labelX, labelY - (valuePaint.ascent() + valuePaint.descent()) / 2f, valuePaint);
                    }
                    Drawable icon = set.getIcon(i);
                    if (set.isDrawIconsEnabled() && icon != null) {
                        int iconX = (int) (labelX + dp(set.getIconsOffset().x));
                        int iconY = (int) (labelY + dp(set.getIconsOffset().y));
                        int halfW = icon.getIntrinsicWidth() / 2;
                        int halfH = icon.getIntrinsicHeight() / 2;
                        icon.setBounds(iconX - halfW, iconY - halfH, iconX + halfW, iconY + halfH);
                        icon.draw(canvas);
                    }
                }
                angle += sweep;
            }
        }

        if (drawHole) {
            holePaint.setColor(transparentCircleColor);
            holePaint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(centerX, centerY, radius * transparentCircleRadiusPercent / 100f, holePaint);
            holePaint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, radius * holeRadiusPercent / 100f, holePaint);
        }

        if (centerText.length() > 0) {
            float textRadius = drawHole ? radius * holeRadiusPercent / 100f : radius;
            int textWidth = Math.max(1, (int) (textRadius * 2f * 0.9f));
            StaticLayout layout = new StaticLayout(centerText, centerTextPaint, textWidth,
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            canvas.save();
            canvas.translate(centerX - textWidth / 2f + centerTextOffsetX,
                    centerY - layout.getHeight() / 2f + centerTextOffsetY);
            layout.draw(canvas);
            canvas.restore();
        }

        // Writes the data set's label, unlike MPAndroidChart, where the description shows its own
        // text, set on the Description.
        if (description.isEnabled() && set.getLabel() != null) {
            valuePaint.setColor(Color.BLACK);
            valuePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(set.getLabel(), getWidth() - getPaddingRight() - dp(5f),
                    getHeight() - getPaddingBottom() - dp(5f), valuePaint);
        }
        // Draws each slice's percentage share beside its colour square, unlike MPAndroidChart's
        // legend, which shows the entries' labels.
        if (legend.isEnabled()) {
            valuePaint.setColor(Color.BLACK);
            valuePaint.setTextAlign(Paint.Align.LEFT);
            float x = getPaddingLeft() + dp(5f);
            float bottom = getHeight() - getPaddingBottom() - dp(5f);
            float square = dp(8f);
            for (int i = 0; i < data.getEntryCount(); i++) {
                slicePaint.setColor(set.getColor(i));
                canvas.drawRect(x, bottom - square, x + square, bottom, slicePaint);
                x += square + dp(3f);
                String share = total > 0f
                        ? String.format(Locale.US, "%.0f%%", data.getValue(i) / total * 100f) : "0%";
                canvas.drawText(share, x, bottom, valuePaint);
                x += valuePaint.measureText(share) + dp(8f);
            }
        }
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    private float angleOf(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!rotationEnabled || data == null) return super.onTouchEvent(event);
        // Handles dragging to rotate only; a tap does not highlight a slice and a fling does not
        // keep turning the pie, both of which MPAndroidChart does by default.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartAngle = angleOf(event.getX(), event.getY()) - rotationAngle;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                rotationAngle = (angleOf(event.getX(), event.getY()) - touchStartAngle + 360f) % 360f;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}

/*
 * A relative layout that sizes itself to the largest box of a set width-to-height ratio that fits
 * its measure specs; the ratio defaults to 4:3.
 */
package com.obdera.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class PreviewFrameLayout extends RelativeLayout {
    private double mAspectRatio = 1.3333333333333333d;

    public interface OnSizeChangedListener {
        void onSizeChanged();
    }

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rejects zero or negative ratios, and requests a new layout only when the ratio actually
     * changes.
     */
    public void setAspectRatio(double ratio) {
        if (ratio <= 0.0d) {
            throw new IllegalArgumentException();
        }
        if (this.mAspectRatio != ratio) {
            this.mAspectRatio = ratio;
            requestLayout();
        }
    }

    /**
     * Shows the border by toggling the view's activated state, which state-based drawables can
     * follow.
     */
    public void showBorder(boolean enable) {
        setActivated(enable);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthSpecSize = View.MeasureSpec.getSize(widthSpec);
        int heightSpecSize = View.MeasureSpec.getSize(heightSpec);
        int width = (widthSpecSize - getPaddingLeft()) - getPaddingRight();
        int height = (heightSpecSize - getPaddingTop()) - getPaddingBottom();
        // Padding is removed before fitting: at 4:3, a 1000x600 content area is too wide, so width
        // becomes 800, while a 600x1000 area keeps width 600 and height becomes 450.
        if (width > height * this.mAspectRatio) {
            width = (int) ((height * this.mAspectRatio) + 0.5d);
        } else {
            height = (int) ((width / this.mAspectRatio) + 0.5d);
        }
        // EXACTLY forces children to this padded size.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width + getPaddingLeft() + getPaddingRight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), View.MeasureSpec.EXACTLY));
    }
}

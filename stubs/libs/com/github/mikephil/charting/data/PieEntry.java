// Stub: stands in for MPAndroidChart's PieEntry (com.github.mikephil.charting.data), not served by Maven
// Central. One slice: its value and the icon drawn on it when the data set draws icons.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class PieEntry {

    private final float value;
    private final Drawable icon;

    public PieEntry(float value, Drawable icon) {
        this.value = value;
        this.icon = icon;
    }

    float getValue() {
        return value;
    }

    Drawable getIcon() {
        return icon;
    }
}

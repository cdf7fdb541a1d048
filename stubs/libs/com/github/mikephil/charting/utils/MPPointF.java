// Stub: stands in for MPAndroidChart's MPPointF (com.github.mikephil.charting.utils), not served by Maven
// Central. A plain x/y pair; PieDataSet uses it as the icon offset (in dp).
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

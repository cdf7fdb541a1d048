// Stub: stands in for MPAndroidChart's PieData (com.github.mikephil.charting.data), not served by Maven
// Central. Holds the one data set a PieChart draws and the sums the chart needs for the slice angles.
package com.github.mikephil.charting.data;

public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    /** Sum of all entry values: a slice's share of the circle is its value over this. */
    public float getYValueSum() {
        float sum = 0f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            sum += Math.abs(dataSet.getEntry(i).getValue());
        }
        return sum;
    }

    public int getEntryCount() {
        return dataSet.getEntryCount();
    }

    public float getValue(int index) {
        return Math.abs(dataSet.getEntry(index).getValue());
    }
}

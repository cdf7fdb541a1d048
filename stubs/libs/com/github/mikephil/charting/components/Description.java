// Stub: stands in for MPAndroidChart's Description (com.github.mikephil.charting.components), not served by
// Maven Central. When enabled, the chart writes its data set's label in its bottom-right corner.
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

// Stub: stands in for MPAndroidChart's Legend (com.github.mikephil.charting.components), not served by Maven
// Central. When enabled, the chart draws a colour square and the share of each slice along its bottom-left.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

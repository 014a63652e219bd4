/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
 * Written from the calls in JobSummaryFragment; only the members it uses are present.
 */
package com.github.mikephil.charting.components;

/**
 * Legend (colour and label of each slice) drawn under the pie while enabled.
 */
public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
 * Written from the calls in JobSummaryFragment; only the members it uses are present.
 */
package com.github.mikephil.charting.data;

/**
 * One value of a data set.
 */
public class Entry {

    private float y;

    public Entry(float y) {
        this.y = y;
    }

    /** The value of this entry. */
    public float getY() {
        return y;
    }
}

/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
 * Written from the calls in JobSummaryFragment; only the members it uses are present.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

/**
 * What PieChart reads from a pie data set.
 */
public interface IPieDataSet {

    String getLabel();

    int getEntryCount();

    PieEntry getEntryForIndex(int index);

    /** The colour of the slice at index; the colours repeat when there are more slices. */
    int getColor(int index);

    /** Gap between two slices, in dp. */
    float getSliceSpace();
}

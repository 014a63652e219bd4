/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
 * Written from the calls in JobSummaryFragment; only the members it uses are present.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

/**
 * The data of a pie chart: one data set.
 */
public class PieData extends ChartData<IPieDataSet> {

    public PieData(IPieDataSet dataSet) {
        dataSets.add(dataSet);
    }
}

/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
 * Written from the calls in JobSummaryFragment; only the members it uses are present.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.StackedValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of a chart and how their values are drawn.
 */
public abstract class ChartData<T> {

    protected final List<T> dataSets = new ArrayList<>();
    private float valueTextSize = 13f;
    private int valueTextColor = Color.BLACK;
    private Typeface valueTypeface;
    private StackedValueFormatter valueFormatter;

    public List<T> getDataSets() {
        return dataSets;
    }

    /** Text size of the drawn values, in sp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }

    public void setValueFormatter(StackedValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public StackedValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}

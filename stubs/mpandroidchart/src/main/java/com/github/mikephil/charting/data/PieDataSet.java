/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
 * Written from the calls in JobSummaryFragment; only the members it uses are present.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of one pie, with their colours.
 */
public class PieDataSet implements IPieDataSet {

    private final List<PieEntry> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private float sliceSpace = 0f;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<PieEntry>();
        this.label = label;
    }

    /** Gap between two slices, in dp. */
    public void setSliceSpace(float spaceDp) {
        sliceSpace = Math.max(0f, spaceDp);
    }

    /** Slice colours by position; they repeat from the first when there are more slices. */
    public void setColors(int... colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors.clone();
        }
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    @Override
    public float getSliceSpace() {
        return sliceSpace;
    }
}

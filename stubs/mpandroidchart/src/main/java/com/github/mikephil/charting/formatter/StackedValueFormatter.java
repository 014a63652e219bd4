/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
 * Written from the calls in JobSummaryFragment; only the members it uses are present.
 */
package com.github.mikephil.charting.formatter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Turns a slice value into its drawn text: the value with a fixed number of decimals, then the
 * suffix. drawWholeStack only matters for stacked entries, which a pie does not have.
 */
public class StackedValueFormatter {

    private final boolean drawWholeStack;
    private final String suffix;
    private final int decimals;

    public StackedValueFormatter(boolean drawWholeStack, String suffix, int decimals) {
        this.drawWholeStack = drawWholeStack;
        this.suffix = suffix != null ? suffix : "";
        this.decimals = Math.max(0, decimals);
    }

    public String getFormattedValue(float value) {
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).toPlainString() + suffix;
    }
}

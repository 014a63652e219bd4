/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
 * Written from the calls in JobSummaryFragment; only the members it uses are present.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.StackedValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * A pie (or ring) chart view. It draws one slice per entry of the first data set, clockwise from
 * the top, with the slice colours, the values, an optional hole with a text in its centre, and
 * reports taps on a slice (or beside the slices) to its listener. A tapped slice is drawn pushed
 * out; tapping it again, the hole or the space around the pie clears the selection.
 */
public class PieChart extends View {

    private static final float HOLE_RADIUS_PERCENT = 50f;
    private static final int TRANSPARENT_CIRCLE_ALPHA = 100;
    private static final float SELECTION_SHIFT_DP = 12f;

    private ChartData<IPieDataSet> data;
    private String noDataText = "No chart data";
    private boolean usePercentValues = false;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private boolean rotationEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float transparentCircleRadiusPercent = 55f;
    private CharSequence centerText = "";
    private Typeface centerTextTypeface;
    private float centerTextSizePx;
    private boolean drawEntryLabels = true;
    private OnChartValueSelectedListener selectedListener;

    private float phase = 1f;
    private int selectedIndex = -1;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pieRect = new RectF();
    private final RectF shiftedRect = new RectF();

    private float downX, downY;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        centerTextSizePx = sp(12f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /** Text drawn while there is no data; null draws nothing. */
    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** Draws each value as its percentage of the whole instead of the raw value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Extra space around the pie, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    /** This chart is never turned by dragging; the setting is kept for callers that read it. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    /**
     * The coefficient is only clamped and stored here, and nothing reads it for drawing or touch
     * handling. In MPAndroidChart it sets how fast a flung pie slows its spin.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = Math.max(0f, Math.min(coef, 0.999f));
    }

    public float getDragDecelerationFrictionCoef() {
        return dragDecelerationFrictionCoef;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    /** Radius of the half transparent ring around the hole, in percent of the pie radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadiusPercent = percent;
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        centerText = text != null ? text : "";
        invalidate();
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
        invalidate();
    }

    /** Size of the centre text, in sp. */
    public void setCenterTextSize(float size) {
        centerTextSizePx = sp(size);
        invalidate();
    }

    /** Draws the slices growing from nothing to their full sweep over the given milliseconds. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Same setting as setDrawEntryLabels. */
    public void setDrawSliceText(boolean enabled) {
        setDrawEntryLabels(enabled);
    }

    /** Draws each slice's label under its value. */
    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
        invalidate();
    }

    public void setData(ChartData<IPieDataSet> data) {
        this.data = data;
        selectedIndex = -1;
        invalidate();
    }

    public ChartData<IPieDataSet> getData() {
        return data;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectedListener = listener;
    }

    private IPieDataSet dataSet() {
        if (data == null || data.getDataSets().isEmpty()) {
            return null;
        }
        return data.getDataSets().get(0);
    }

    private float total(IPieDataSet set) {
        float sum = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            sum += Math.abs(set.getEntryForIndex(i).getY());
        }
        return sum;
    }

    private void computePieRect() {
        float left = getPaddingLeft() + dp(offsetLeft);
        float top = getPaddingTop() + dp(offsetTop);
        float right = getWidth() - getPaddingRight() - dp(offsetRight);
        float bottom = getHeight() - getPaddingBottom() - dp(offsetBottom);
        if (legend.isEnabled()) {
            bottom -= sp(12f) * 1.6f;
        }
        float shift = dp(SELECTION_SHIFT_DP);
        float size = Math.max(0f, Math.min(right - left, bottom - top) - 2 * shift);
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        pieRect.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        IPieDataSet set = dataSet();
        if (set == null || set.getEntryCount() == 0) {
            if (noDataText != null && noDataText.length() > 0) {
                textPaint.setColor(Color.rgb(247, 189, 51));
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setTextSize(sp(12f));
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        computePieRect();
        float radius = pieRect.width() / 2f;
        float cx = pieRect.centerX();
        float cy = pieRect.centerY();
        float sum = total(set);

        // Slices, clockwise from the top; the tapped one is pushed out along its middle.
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float value = Math.abs(set.getEntryForIndex(i).getY());
            float sweep = sum > 0f ? value / sum * 360f * phase : 0f;
            if (sweep > 0f) {
                slicePaint.setStyle(Paint.Style.FILL);
                slicePaint.setColor(set.getColor(i));
                RectF rect = pieRect;
                if (i == selectedIndex) {
                    double mid = Math.toRadians(angle + sweep / 2f);
                    float shift = dp(SELECTION_SHIFT_DP);
                    shiftedRect.set(pieRect);
                    shiftedRect.offset((float) (Math.cos(mid) * shift), (float) (Math.sin(mid) * shift));
                    rect = shiftedRect;
                }
                canvas.drawArc(rect, angle, sweep, true, slicePaint);
            }
            angle += sweep;
        }

        // Gaps between the slices, in the background colour of the hole.
        float space = dp(set.getSliceSpace());
        // Gaps here are lines drawn over the slices in the hole colour, so they show that colour
        // rather than what lies behind the chart; MPAndroidChart cuts the gaps out of the slice
        // shapes and leaves them empty.
        if (space > 0f && set.getEntryCount() > 1) {
            slicePaint.setStyle(Paint.Style.STROKE);
            slicePaint.setStrokeWidth(space);
            slicePaint.setColor(holeColor);
            angle = 270f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                double rad = Math.toRadians(angle);
                canvas.drawLine(cx, cy, cx + (float) Math.cos(rad) * (radius + dp(SELECTION_SHIFT_DP)),
                        cy + (float) Math.sin(rad) * (radius + dp(SELECTION_SHIFT_DP)), slicePaint);
                float value = Math.abs(set.getEntryForIndex(i).getY());
                angle += sum > 0f ? value / sum * 360f * phase : 0f;
            }
        }

        // Half transparent ring and hole.
        float holeRadius = drawHole ? radius * HOLE_RADIUS_PERCENT / 100f : 0f;
        if (drawHole) {
            holePaint.setStyle(Paint.Style.FILL);
            holePaint.setColor(holeColor);
            // The half-transparent ring is painted in the hole colour here. MPAndroidChart paints
            // it with its own transparent-circle colour, which is white unless it is set.
            holePaint.setAlpha(TRANSPARENT_CIRCLE_ALPHA);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadiusPercent / 100f, holePaint);
            holePaint.setAlpha(255);
            canvas.drawCircle(cx, cy, holeRadius, holePaint);

            if (centerText.length() > 0) {
                textPaint.setColor(Color.BLACK);
                textPaint.setTypeface(centerTextTypeface != null ? centerTextTypeface : Typeface.DEFAULT);
                textPaint.setTextSize(centerTextSizePx);
                // Lines break only at "\n" and are never wrapped to fit inside the hole.
                // MPAndroidChart lays the centre text out within the hole's width, so long lines
                // wrap there.
                String[] lines = centerText.toString().split("\n");
                float lineHeight = textPaint.getFontSpacing();
                float y = cy - lineHeight * (lines.length - 1) / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
                for (String line : lines) {
                    canvas.drawText(line, cx, y, textPaint);
                    y += lineHeight;
                }
            }
        }

        // Values (and labels) in the middle of each slice's ring.
        StackedValueFormatter formatter = data.getValueFormatter();
        textPaint.setColor(data.getValueTextColor());
        textPaint.setTypeface(data.getValueTypeface() != null ? data.getValueTypeface() : Typeface.DEFAULT);
        textPaint.setTextSize(sp(data.getValueTextSize()));
        float textRadius = (radius + holeRadius) / 2f;
        angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float value = Math.abs(entry.getY());
            float sweep = sum > 0f ? value / sum * 360f * phase : 0f;
            if (sweep > 0f) {
                double mid = Math.toRadians(angle + sweep / 2f);
                float x = cx + (float) Math.cos(mid) * textRadius;
                float y = cy + (float) Math.sin(mid) * textRadius;
                float shown = usePercentValues && sum > 0f ? value / sum * 100f : entry.getY();
                String text = formatter != null ? formatter.getFormattedValue(shown) : String.valueOf(shown);
                canvas.drawText(text, x, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
                // Labels use the value paint here, with the value text colour, typeface and size.
                // MPAndroidChart draws entry labels with a separate entry-label paint, which is
                // white by default.
                if (drawEntryLabels && entry.getLabel() != null) {
                    canvas.drawText(entry.getLabel(), x, y + textPaint.getFontSpacing(), textPaint);
                }
            }
            angle += sweep;
        }

        if (legend.isEnabled()) {
            drawLegend(canvas, set);
        }
        if (description.isEnabled() && description.getText().length() > 0) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(sp(8f));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - dp(5f),
                    getHeight() - getPaddingBottom() - dp(5f), textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    private void drawLegend(Canvas canvas, IPieDataSet set) {
        float textSize = sp(12f);
        float box = textSize * 0.8f;
        float x = getPaddingLeft() + dp(offsetLeft) + dp(5f);
        float y = getHeight() - getPaddingBottom() - dp(offsetBottom) - textSize * 0.3f;
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        slicePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = set.getEntryForIndex(i).getLabel();
            slicePaint.setColor(set.getColor(i));
            canvas.drawRect(x, y - box, x + box, y, slicePaint);
            x += box + dp(4f);
            if (label != null) {
                canvas.drawText(label, x, y, textPaint);
                x += textPaint.measureText(label);
            }
            x += dp(10f);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        IPieDataSet set = dataSet();
        if (set == null || set.getEntryCount() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    performClick();
                    tapAt(event.getX(), event.getY(), set);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void tapAt(float x, float y, IPieDataSet set) {
        computePieRect();
        float radius = pieRect.width() / 2f;
        float dx = x - pieRect.centerX();
        float dy = y - pieRect.centerY();
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float holeRadius = drawHole ? radius * HOLE_RADIUS_PERCENT / 100f : 0f;
        int index = -1;
        float sum = total(set);
        if (distance <= radius && distance >= holeRadius && sum > 0f) {
            // Angle from the top, clockwise, as the slices are drawn.
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            angle = ((angle - 270f) % 360f + 360f) % 360f;
            float start = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                float sweep = Math.abs(set.getEntryForIndex(i).getY()) / sum * 360f;
                if (angle >= start && angle < start + sweep) {
                    index = i;
                    break;
                }
                start += sweep;
            }
        }
        if (index < 0 || index == selectedIndex) {
            selectedIndex = -1;
            invalidate();
            if (selectedListener != null) {
                selectedListener.onNothingSelected();
            }
            return;
        }
        selectedIndex = index;
        invalidate();
        if (selectedListener != null) {
            PieEntry entry = set.getEntryForIndex(index);
            selectedListener.onValueSelected(entry, new Highlight(index, entry.getY(), 0));
        }
    }
}

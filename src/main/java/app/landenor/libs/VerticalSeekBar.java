/*
 * Shows a stock SeekBar turned a quarter turn so it runs bottom to top, by swapping width and
 * height for the parent and rotating the canvas. Touches are mapped from the y coordinate, and
 * start and stop tracking callbacks are issued here.
 */
package app.landenor.libs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

@SuppressLint("AppCompatCustomView")
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    protected final void onDraw(Canvas c) {
        // After the -90 degree turn the x axis points up; shifting by -height puts the track's
        // start at the bottom edge.
        c.rotate(-90.0f);
        c.translate(-getHeight(), 0.0f);
        super.onDraw(c);
    }

    @Override
    protected final synchronized void onMeasure(int w, int h) {
        // The parent measures with swapped specs as if horizontal, and the result is then swapped
        // back.
        super.onMeasure(h, w);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The top maps to max: with max 100 and height 400, y = 100 gives 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (listener != null) listener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_UP:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    @Override
    public final void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        // The parent still gets the listener for progress changes; the stored copy serves the
        // start and stop calls that onTouchEvent issues itself.
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    public final void setProgress(int progress) {
        super.setProgress(progress);
        // Re-running onSizeChanged with the current size makes the parent recompute its layout in
        // swapped dimensions after every change.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}

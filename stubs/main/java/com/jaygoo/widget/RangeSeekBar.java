// Stand-in for the jaygoo RangeSeekBar library (com.jaygoo.widget): a single-thumb seek bar with the members this app calls.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * One thumb on a track from MIN to MAX in whole steps (the signed EQ band range); a drag
 * reports through OnRangeChangedListener with isFromUser true.
 */
public class RangeSeekBar extends View {
    /**
     * The bounds are fixed at -8 to 8 here, whereas the library's bar takes its range from
     * setRange or its rsb_min and rsb_max attributes.
     */
    public static final float MIN = -8, MAX = 8;

    protected boolean vertical;
    private float value;
    private OnRangeChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View, and none of the library's rsb_ styling or mode attributes
     * are read, so this stub offers no custom colors or sizes and no two-thumb mode.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setValue(float value) {
        this.value = Math.max(MIN, Math.min(MAX, value));
        invalidate();
        if (listener != null) listener.onRangeChanged(this, this.value, this.value, false);
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int thick = (int) (24 * density), length = (int) (160 * density);
        setMeasuredDimension(resolveSize(vertical ? thick : length, widthSpec),
                resolveSize(vertical ? length : thick, heightSpec));
    }

    private float radius() {
        return Math.min(10 * density, (vertical ? getWidth() : getHeight()) / 2f);
    }

    // track ends along the axis: start is MIN (bottom or left)
    private float start() {
        return vertical ? getHeight() - getPaddingBottom() - radius() : getPaddingLeft() + radius();
    }

    private float end() {
        return vertical ? getPaddingTop() + radius() : getWidth() - getPaddingRight() - radius();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cross = (vertical ? getWidth() : getHeight()) / 2f;
        float pos = start() + (end() - start()) * (value - MIN) / (MAX - MIN);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xFFCCCCCC);
        if (vertical) canvas.drawLine(cross, start(), cross, end(), paint);
        else canvas.drawLine(start(), cross, end(), cross, paint);
        paint.setColor(0xFF3CB7EA);
        canvas.drawCircle(vertical ? cross : pos, vertical ? pos : cross, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, true);
                moveTo(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event);
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this, true);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(MotionEvent event) {
        float at = vertical ? event.getY() : event.getX();
        float fraction = (at - start()) / (end() - start());
        // Values are always whole steps in this stub, while the library's bar has a configurable
        // step count and precision.
        float v = Math.round(MIN + Math.max(0, Math.min(1, fraction)) * (MAX - MIN));
        if (v == value) return;
        value = v;
        invalidate();
        if (listener != null) listener.onRangeChanged(this, v, v, true);
    }
}

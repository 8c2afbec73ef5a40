/*
 * Ruler view that keeps every value as an integer in tenths of a MHz between min and MAX. onDraw
 * places ticks relative to the selected value, which stays at the centre. onTouchEvent turns
 * horizontal drag distance into whole steps of spacing pixels, clamps the result and reports each
 * change. On release it reports a fling speed and then the final value. The setters change the
 * range or value silently and only ask for a redraw.
 */
package renteto.jieli.com.jingbode.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Horizontal FM ruler in 0.1 MHz steps from the minimum (87.5 or 76.0) to 108.0; the selected
 * value sits under the centre marker and a drag moves the ruler under it.
 */
public class JL_ScrollRadioView extends View {
    private static final int MAX = 1080;
    // values in tenths of a MHz
    private int min = 875;
    private int selected = 875;
    private final float spacing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX;
    private VelocityTracker tracker;
    private OnValueChangeListener listener;

    public JL_ScrollRadioView(Context context) {
        this(context, null);
    }

    public JL_ScrollRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 8 dp between ticks, and each tick is one 0.1 MHz step.
        spacing = 8 * density;
        paint.setStrokeWidth(density);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public float getMinValue() {
        return min / 10f;
    }

    public void setMinValue(float minValue) {
        // Raising the minimum also pulls a lower selection up to it: with min 87.5 and selection
        // 80.0, the selection becomes 87.5.
        min = Math.round(minValue * 10);
        selected = clamp(selected);
        invalidate();
    }

    /** Moves the ruler without telling the listener. */
    public void setSelectedValue(float value) {
        selected = clamp(Math.round(value * 10));
        invalidate();
    }

    private int clamp(int v) {
        return Math.max(min, Math.min(MAX, v));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, h = getHeight();
        // Only ticks that fit are drawn. A 720 px view at density 2 has spacing 16, so half = 360
        // / 16 + 1 = 23 ticks on each side, cut to the range.
        int half = (int) (cx / spacing) + 1;
        paint.setColor(0xFF3B434E);
        for (int v = Math.max(min, selected - half); v <= Math.min(MAX, selected + half); v++) {
            float x = cx + (v - selected) * spacing;
            // whole MHz long and labelled, half MHz medium
            canvas.drawLine(x, 0, x, h * (v % 10 == 0 ? 0.5f : v % 5 == 0 ? 0.35f : 0.2f), paint);
            // Labels show whole MHz: v = 1000 prints 100.
            if (v % 10 == 0) canvas.drawText(String.valueOf(v / 10), x, h - paint.descent(), paint);
        }
        paint.setColor(0xFFE27A3F);
        // The centre marker is drawn last so it covers the tick beneath it.
        canvas.drawRect(cx - spacing / 4, 0, cx + spacing / 4, h * 0.6f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // keep the pager from taking the drag
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // dragging left raises the value
                int steps = (int) ((lastX - event.getX()) / spacing);
                if (steps != 0) {
                    lastX -= steps * spacing;
                    // At either end clamp returns the current value, so dragging past the range
                    // fires no change.
                    int v = clamp(selected + steps);
                    if (v != selected) {
                        selected = v;
                        invalidate();
                        // selectedIndex counts steps from the minimum: 101.5 with a minimum of
                        // 87.5 gives 140.
                        if (listener != null) listener.onChange(this, selected - min, selected / 10f);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second. The tracker is released here and obtained
                // again on the next event.
                tracker.computeCurrentVelocity(1000);
                float speed = tracker.getXVelocity();
                tracker.recycle();
                tracker = null;
                if (listener != null) {
                    // A fling is reported only above the platform's minimum fling velocity, and it
                    // always comes before onActionUp.
                    if (Math.abs(speed) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                        listener.onFling(speed);
                    }
                    listener.onActionUp(selected / 10f);
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public interface OnValueChangeListener {
        void onChange(JL_ScrollRadioView view, int selectedIndex, float selectedValue);

        void onFling(float speed);

        void onActionUp(float selectedValue);
    }
}

// Stand-in for the jaygoo RangeSeekBar library (com.jaygoo.widget): the vertical bar this app lays out.
package com.jaygoo.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Vertical single-thumb bar: the maximum is at the top. */
public class VerticalRangeSeekBar extends RangeSeekBar {
    public VerticalRangeSeekBar(Context context) {
        this(context, null);
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        vertical = true;
    }
}

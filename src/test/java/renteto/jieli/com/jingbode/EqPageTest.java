/*
 * Opens the EQ page using page, view, drag, idle, activity and speaker from SoundPages, then walks
 * one scenario. It checks the mode selected at connection, picks preset 1, drags the first slider
 * into custom mode 6, switches away and back to custom, and resets. After each action it idles 500
 * ms, then checks both the speaker's stored mode and bands and what the adapter and sliders show.
 */
package renteto.jieli.com.jingbode;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.jaygoo.widget.RangeSeekBar;
import com.jieli.ac692x_case.common.R;
import com.jieli.ac692x_case.common.fragment.eq.EqModeAdapter;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

// EQ page: presets, band sliders and reset against the speaker.
public class EqPageTest extends SoundPages {
    private static final byte[] ROCK = {4, 3, 1, 0, -1, -1, 0, 2, 3, 4}; // the speaker's preset 1

    @Test
    public void presetsSlidersAndResetSetTheSpeakerAndFollowItsReport() {
        page(4);
        RecyclerView modes = view(R.id.rc_eq);
        ViewGroup bands = view(R.id.ll_eq_freq);
        // read from the speaker at connection
        assertEquals(speaker.getEqMode(), ((EqModeAdapter) modes.getAdapter()).getSelectMode());
        modes.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(500);
        assertEquals(1, speaker.getEqMode());
        assertArrayEquals(ROCK, speaker.getEqValues());
        // the speaker's report selects the preset and moves the sliders
        assertEquals(1, ((EqModeAdapter) modes.getAdapter()).getSelectMode());
        assertArrayEquals(ROCK, values(bands));

        RangeSeekBar first = (RangeSeekBar) bands.getChildAt(0);
        // The drag runs from the slider's center straight up to the top edge, which takes band 0
        // from ROCK's 4 to 8 and puts the speaker into mode 6.
        drag(first, first.getWidth() / 2f, first.getHeight() / 2f, first.getWidth() / 2f, 0);
        idle(500);
        byte[] custom = ROCK.clone();
        custom[0] = 8;
        assertEquals(6, speaker.getEqMode());
        assertArrayEquals(custom, speaker.getEqValues());
        assertEquals(6, ((EqModeAdapter) modes.getAdapter()).getSelectMode());
        // another preset, then "自定义" again: the stored custom bands come back
        modes.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(500);
        // Position 6 is the custom entry; selecting it again restores the bands stored from the
        // drag, not ROCK.
        modes.findViewHolderForAdapterPosition(6).itemView.performClick();
        idle(500);
        assertEquals(6, speaker.getEqMode());
        assertArrayEquals(custom, speaker.getEqValues());
        assertArrayEquals(custom, values(bands));

        activity.findViewById(R.id.btn_eq_reset).performClick();
        idle(500);
        // Reset sets all ten bands to 0 on the speaker and on the sliders.
        assertArrayEquals(new byte[10], speaker.getEqValues());
        assertArrayEquals(new byte[10], values(bands));
    }

    /**
     * Reads the ten sliders in child order, casting each value to a byte so the result compares
     * directly with the speaker's arrays.
     */
    private static byte[] values(ViewGroup bands) {
        byte[] v = new byte[10];
        for (int i = 0; i < 10; i++) v[i] = (byte) ((RangeSeekBar) bands.getChildAt(i)).getValue();
        return v;
    }
}

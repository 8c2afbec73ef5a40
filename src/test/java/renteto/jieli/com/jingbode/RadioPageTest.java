/*
 * Exercises the FM page through SoundPages helpers against the speaker, checking both the
 * speaker's state and the page or bottom bar after each action. The first test tunes with the
 * buttons, the ruler and the knob. It then scans into a five-channel grid, cancels a forward scan,
 * picks a channel, toggles play, turns the volume knob and steps channels from the bottom bar. The
 * second test switches the speaker to FM, drops and restores the connection, and checks the bar
 * still shows FM.
 */
package renteto.jieli.com.jingbode;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jieli.host.SpeakerTests;
import com.jieli.jl_dialog.Jl_Dialog;

import org.junit.Test;

import renteto.jieli.com.jingbode.radio.JL_ScrollRadioView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Radio page and the bottom bar in FM, against the speaker.
public class RadioPageTest extends SoundPages {

    @Test
    public void tuneScanSelectPlayAndStepFromTheBottomBar() {
        page(0);
        click(R.id.ibtn_home_linein); // from line-in, whose bar hides the skip buttons
        page(3);
        click(R.id.ibtn_add_freq);
        assertArrayEquals(new byte[]{4}, speaker.lastCommand(0x06)); // switched to FM first
        // Frequencies are held in tenths of a MHz, so 1012 is shown as "101.2".
        assertEquals(1012, speaker.getFmFreq());
        assertEquals("101.2", freq());
        idle(500); // 1 s after the switch the bottom bar still shows FM, without the music rows
        assertEquals("Fm", ((TextView) view(R.id.tv_bottom_paly_title)).getText().toString());
        assertEquals(View.GONE, view(R.id.tv_bottom_paly_artist).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_bottom_play_time).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_bottom_paly_view_next).getVisibility());
        click(R.id.ibtn_down_freq);
        // One press of down lowers the frequency by one tenth: 1012 becomes 1011.
        assertEquals(1011, speaker.getFmFreq());

        JL_ScrollRadioView ruler = view(R.id.freq_view);
        // step is 8 dp in pixels, the ruler distance for 0.1 MHz; dragging 10 steps left moves
        // 1011 to 1021.
        float x = ruler.getWidth() / 2f, y = ruler.getHeight() / 2f, step = 8 * activity.getResources().getDisplayMetrics().density;
        drag(ruler, x, y, x - 10 * step, y); // dragging left raises it by 1.0 MHz
        idle(500);
        assertEquals(1021, speaker.getFmFreq());
        assertEquals("102.1", freq());

        turn(view(R.id.rotation_fm_freq), 100 * 270f / 205); // the knob starts at 87.5
        idle(500);
        // From 875 the knob turns by 100 of its 205 steps over 270 degrees: 875 + 100 = 975.
        assertEquals(975, speaker.getFmFreq());
        assertEquals("97.5", freq());

        click(R.id.ibtn_radio_scan);
        Jl_Dialog dialog = (Jl_Dialog) activity.getSupportFragmentManager().findFragmentByTag("scandialog");
        assertTrue(dialog.isShow());
        idle(3000);
        assertFalse(dialog.isShow());
        RecyclerView grid = view(R.id.rc_radio_channle);
        // The scan fills the grid with five channels, and position 2 holds 97.1.
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals("97.1", ((TextView) grid.findViewHolderForAdapterPosition(2).itemView).getText().toString());

        view(R.id.btn_radio_scan_forward).performClick();
        idle(100);
        assertTrue(dialog.isShow());
        // The dialog's only direct Button child cancels the forward scan; the speaker records
        // opcode 0x47 with payload 3, and the dialog closes.
        button((ViewGroup) dialog.getView()).performClick();
        idle(500);
        assertArrayEquals(new byte[]{3}, speaker.lastCommand(0x47));
        assertFalse(dialog.isShow());

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(500);
        assertEquals(971, speaker.getFmFreq());
        assertEquals("97.1", freq());

        click(R.id.ibtn_radio_play_or_pause);
        assertFalse(speaker.isFmPlaying());
        assertFalse(view(R.id.ibtn_radio_play_or_pause).isSelected());
        click(R.id.ibtn_radio_play_or_pause);
        assertTrue(speaker.isFmPlaying());
        assertTrue(view(R.id.ibtn_radio_play_or_pause).isSelected());

        int vol = knob(view(R.id.rotation_fm_vol)); // seeded only by a volume change, not at connection
        turn(view(R.id.rotation_fm_vol), 6 * 270f / 32);
        idle(500);
        // The page sends its knob value plus 6, so the speaker ends at vol + 6, starting from what
        // the knob showed.
        assertEquals(vol + 6, speaker.getVolume());

        click(R.id.iv_bottom_paly_view_next);
        assertEquals(1011, speaker.getFmFreq());
        click(R.id.iv_bottom_paly_view_last);
        assertEquals(971, speaker.getFmFreq());
        click(R.id.iv_bottom_paly_view_play_or_pause);
        assertFalse(speaker.isFmPlaying());
        assertFalse(view(R.id.iv_bottom_paly_view_play_or_pause).isSelected());
    }

    @Test
    public void reconnectingToASpeakerInFmKeepsTheFmBar() {
        page(3);
        click(R.id.ibtn_add_freq); // the speaker switches to FM
        // Powering off and idling 1000 s lets the disconnect be processed before the speaker comes
        // back and SpeakerTests reconnects.
        speaker.powerOff();
        idle(1000);
        speaker.powerOn();
        SpeakerTests.connectFirstFound();
        assertEquals("Fm", ((TextView) view(R.id.tv_bottom_paly_title)).getText().toString());
        assertEquals(View.GONE, view(R.id.tv_bottom_paly_artist).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_bottom_play_time).getVisibility());
    }

    private String freq() {
        return ((TextView) view(R.id.tv_cur_freq)).getText().toString();
    }

    /**
     * Returns the first direct child of the dialog's root that is a Button, and fails the test if
     * there is none.
     */
    private static View button(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof Button) return g.getChildAt(i);
        throw new AssertionError("no button");
    }
}

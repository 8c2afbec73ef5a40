package renteto.jieli.com.jingbode;

import org.junit.Test;

import renteto.jieli.com.jingbode.eq.VolFragment;
import renteto.jieli.com.jingbode.widget.RotatingView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Vol page: volume, bass and treble knobs against the speaker.
public class VolPageTest extends SoundPages {

    @Test
    public void knobsSetTheSpeakerAndFollowItsUpdates() {
        page(1);
        RotatingView vol = view(R.id.rotation_eq_volume), bass = view(R.id.rotation_eq_bass), treble = view(R.id.rotation_eq_treble);
        // the page's read is answered by an update that moves the knobs
        assertEquals(16, knob(bass));
        assertEquals(16, knob(treble));
        assertEquals(10, knob(vol));

        turn(vol, 10 * 270f / 32);
        idle(500);
        assertEquals(20, speaker.getVolume());

        turn(bass, 4 * 270f / 31);
        idle(500);
        assertArrayEquals(new byte[]{0x11, 0x02, 20, 16}, speaker.lastCommand(0xFF));
        assertEquals(20, speaker.getBass());
        assertEquals(16, speaker.getTreble());

        turn(treble, -6 * 270f / 31);
        idle(500);
        assertArrayEquals(new byte[]{0x11, 0x02, 20, 10}, speaker.lastCommand(0xFF));

        speaker.setVolume(5);
        idle(500);
        assertEquals(5, knob(vol));
    }

    @Test
    public void shownBeforeItsViewIsMadeInLineIn() {
        click(R.id.ibtn_home_linein);
        VolFragment fresh = VolFragment.newInstance();
        fresh.setUserVisibleHint(true); // as a pager tells its current page before the page's view exists
        activity.getSupportFragmentManager().beginTransaction().add(fresh, "fresh").commitNow();
        assertTrue(((RotatingView) fresh.getView().findViewById(R.id.rotation_eq_bass)).isBan());
    }
}

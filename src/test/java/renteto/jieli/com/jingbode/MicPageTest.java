/*
 * Opens page 2 and turns the mic volume knob by 8 steps of 270/32 degrees, taking it from 16 to
 * 24. The speaker then receives one command carrying all four mic values, with the other three
 * kept as reported: 8, 16, 16.
 */
package renteto.jieli.com.jingbode;

import org.junit.Test;

import renteto.jieli.com.jingbode.widget.RotatingView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Mic page: the mic volume knob writes all four values.
public class MicPageTest extends SoundPages {

    @Test
    public void micVolumeWritesFourValuesKeepingTheReportedThree() {
        page(2);
        RotatingView vol = view(R.id.rotation_eq_mic_vol);
        assertEquals(16, knob(vol));
        assertEquals(8, knob(view(R.id.rotation_eq_mic_echo)));
        assertTrue(((RotatingView) view(R.id.rotation_eq_mic_echo)).isBan());

        turn(vol, 8 * 270f / 32);
        idle(500);
        assertArrayEquals(new byte[]{0x12, 0x02, 24, 8, 16, 16}, speaker.lastCommand(0xFF));
        assertArrayEquals(new int[]{24, 8, 16, 16}, speaker.getMicValues());
    }
}

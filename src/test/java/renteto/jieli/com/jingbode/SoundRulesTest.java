package renteto.jieli.com.jingbode;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.ac692x_case.common.bluetooth.CallbackManager;
import com.jieli.ac692x_case.common.bluetooth.bean.Channel;
import com.jieli.ac692x_case.common.bluetooth.bean.FmStatusInfo;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.utils.CommandBuilder;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renteto.jieli.com.jingbode.radio.JL_ScrollRadioView;
import renteto.jieli.com.jingbode.widget.RotatingView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules the sound pages rest on: custom frames, FM units, function-4 attributes, the line-in ban.
public class SoundRulesTest extends SoundPages {

    @Test
    public void customFramesAsTheSpeakerReceivesThem() {
        page(1);
        // A turn of 270/31 degrees moves a bass or treble knob by one step. In VolPageTest, four
        // such steps move bass from 16 to 20.
        turn(view(R.id.rotation_eq_treble), 270f / 31);
        page(2);
        // A turn of 270/32 degrees is one step of the volume-style knobs, just as ten such steps
        // in VolPageTest move the volume from 10 to 20.
        turn(view(R.id.rotation_eq_mic_vol), 270f / 32);
        idle(500);
        List<String> custom = new ArrayList<>();
        // The test keeps only commands whose first byte is 0xFF. As a signed Java byte that prints
        // as -1, which is why every expected string starts with -1.
        for (byte[] c : speaker.getCommands()) if ((c[0] & 0xff) == 0xFF) custom.add(Arrays.toString(c));
        // [0xFF, CMD_VOL|CMD_MIC, CMD_READ|CMD_WRITE, values]: vol bass, treble; mic vol, echo, bass, treble
        assertTrue(custom.contains("[-1, 17, 1]"));
        assertTrue(custom.contains("[-1, 18, 1]"));
        // 17 is 0x11 and 2 is write, followed by bass 16 and treble 17. The single treble step has
        // moved treble up from its starting value of 16.
        assertTrue(custom.contains("[-1, 17, 2, 16, 17]"));
        assertTrue(custom.contains("[-1, 18, 2, 17, 8, 16, 16]"));
    }

    @Test
    public void fmFrequenciesAreInTenthsOfAMegahertz() {
        page(3);
        click(R.id.ibtn_radio_play_or_pause); // switches to FM
        // Sends the select-frequency command straight through the client, bypassing the ruler and
        // buttons.
        BluetoothClient.getInstance().sendCommandAsync(CommandBuilder.buildFmSelectFreqCmd(100.8f), null);
        idle(500);
        // 100.8 MHz goes out as 1008 tenths, high byte first: 1008 is 0x03F0, so the payload is 03
        // F0.
        assertArrayEquals(new byte[]{0x03, (byte) 0xF0}, speaker.lastCommand(0x46));
        assertEquals(1008, speaker.getFmFreq());
        assertEquals("100.8", text());

        push(4, 0, 1, 0, 0x02, (byte) 0xF8, 1); // 760 in the 76.0 band (mode 1)
        JL_ScrollRadioView ruler = view(R.id.freq_view);
        assertEquals(76.0f, ruler.getMinValue(), 0);
        assertEquals("76.0", text());
        // The same layout carries 0x03F0 = 1008 and mode 0, so the ruler returns to the 87.5 band
        // and shows 100.8.
        push(4, 0, 1, 0, 0x03, (byte) 0xF0, 0);
        assertEquals(87.5f, ruler.getMinValue(), 0);
        assertEquals("100.8", text());
    }

    @Test
    public void functionFourAttributesGiveStatusAndChannels() {
        final List<FmStatusInfo> status = new ArrayList<>();
        final List<List<Channel>> lists = new ArrayList<>();
        // The listener is registered before the pushes. Because push idles the looper after each
        // one, both lists are filled by the time the assertions run.
        BluetoothClient.getInstance().registerEventListener(new BluetoothEventCallbackImpl() {
            @Override
            public void onFmStatusChange(FmStatusInfo info) {
                status.add(info);
            }

            @Override
            public void onFmChannelsChange(List<Channel> channels) {
                lists.add(channels);
            }
        });
        // Type 0 data is the play flag, the channel, the frequency as a high and low byte in
        // tenths of a megahertz, and the band mode. Here that is play on, channel 2, 0x03F0 = 1008
        // (100.8) and mode 0.
        push(4, 0, 1, 2, 0x03, (byte) 0xF0, 0);
        // Type 1 data is a channel count, then an index byte and a two-byte frequency for each
        // channel: index 1 at 0x0371 = 881 (88.1), and index 2 at 0x03F0 = 1008 (100.8).
        push(4, 1, 2, 1, 0x03, 0x71, 2, 0x03, (byte) 0xF0);
        FmStatusInfo info = status.get(0);
        assertTrue(info.isPlay());
        assertEquals(2, info.getChannle());
        assertEquals(100.8f, info.getFreq(), 0.001);
        assertEquals(0, info.getMode());
        List<Channel> channels = lists.get(0);
        assertEquals(2, channels.size());
        assertEquals(1, channels.get(0).getIndex());
        assertEquals(88.1f, channels.get(0).getFreq(), 0.001);
        assertEquals(2, channels.get(1).getIndex());
        assertEquals(100.8f, channels.get(1).getFreq(), 0.001);
    }

    @Test
    public void lineInBansBassAndTreble() {
        page(1);
        RotatingView bass = view(R.id.rotation_eq_bass), treble = view(R.id.rotation_eq_treble);
        click(R.id.ibtn_home_linein);
        assertEquals(3, speaker.getFunction());
        assertTrue(bass.isBan());
        assertTrue(treble.isBan());
        // The count is taken before the turns. Banned knobs must send nothing, so the count stays
        // equal and bass stays at its starting 16.
        int sent = speaker.getCommands().size();
        turn(bass, 90);
        turn(treble, 90);
        idle(500);
        assertEquals(sent, speaker.getCommands().size());
        assertEquals(16, speaker.getBass());

        click(R.id.ibtn_add_freq); // FM lifts the ban
        assertFalse(bass.isBan());
        assertFalse(treble.isBan());
    }

    private String text() {
        return ((android.widget.TextView) view(R.id.tv_cur_freq)).getText().toString();
    }

    /** A function attribute as CallbackManager gets it from a device push. */
    private static void push(int function, int type, int... data) {
        AttrBean bean = new AttrBean();
        bean.setType((byte) type);
        byte[] d = new byte[data.length];
        // Each int is narrowed to a byte, so values above 127 become negative bytes with the same
        // bit pattern.
        for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
        bean.setAttrData(d);
        // Reaches the client's private CallbackManager by field name and feeds it as if the device
        // had pushed the attribute. Renaming that field breaks these tests.
        CallbackManager manager = ReflectionHelpers.getField(BluetoothClient.getInstance(), "callbackManager");
        manager.handlerAttrChange((byte) function, Arrays.asList(bean));
        // Gives the pushed update 200 ms of main-looper time to reach the listeners and views.
        idle(200);
    }
}

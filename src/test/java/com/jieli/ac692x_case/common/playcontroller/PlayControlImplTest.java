/*
 * Robolectric test of the PlayControlImpl singleton: a registered listener writes every callback
 * as a string into events, and the assertions check that log. It starts phone music through the
 * control in mode 0, switches to mode 3 twice, and checks that one mode change is reported and
 * that pausing the JL_MediaPlayer afterwards reports nothing. Playing the player directly then
 * brings the control back to mode 0 and reports the title again.
 */
package com.jieli.ac692x_case.common.playcontroller;

import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.host.HostMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// PlayControlImpl switches between phone music (0) and line-in (3), releasing the old PlayControl.
@RunWith(RobolectricTestRunner.class)
public class PlayControlImplTest {
    /**
     * Callback log with entries such as "mode 3", "play true", "title Alpha" and "time"; cleared
     * before the mode switch, so later indices count from there.
     */
    private final List<String> events = new ArrayList<>();

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void switchesModesReleasingTheOldControlAndGoesBackToPhoneMusicWhenItPlays() throws Exception {
        HostMediaStore.install();
        HostMediaStore.addSong(RuntimeEnvironment.getApplication(), "Alpha", "Ann", 60000);
        // Runs the app's start-up work so the service manager has a player to return.
        idle(0);
        JL_MediaPlayer player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        PlayControlImpl control = PlayControlImpl.getInstance();
        control.registerPlayControlListener(new PlayControlCallback() {
            @Override
            public void onModeChange(int mode) {
                events.add("mode " + mode);
            }

            @Override
            public void onPlayStateChange(boolean isPlay) {
                events.add("play " + isPlay);
            }

            @Override
            public void onTitleChange(String title) {
                events.add("title " + title);
            }

            @Override
            public void onTimeChange(int current, int total) {
                events.add("time");
            }
        });
        assertEquals(0, control.getMode());
        // The player needs its phone-music list before playOrPause in mode 0 has anything to play.
        player.setData(player.getPhoneMusicList());
        control.playOrPause();
        // 1.5 s lets playback start and report its title and at least one time tick.
        idle(1500);
        assertTrue(control.isPlay());
        assertTrue(events.contains("title Alpha"));
        assertTrue(events.contains("time"));

        events.clear();
        control.updateMode((byte) 3);
        // A repeated switch to the same mode adds no event, so the log holds a single "mode 3".
        control.updateMode((byte) 3);
        assertEquals("[mode 3]", events.toString());
        player.pause();
        idle(3000);
        assertEquals("[mode 3]", events.toString()); // the phone control was released: no ticks, no state

        // Playing the phone player while in mode 3 makes the control switch back; events.get(1) is
        // checked because index 0 is the earlier "mode 3".
        player.play();
        idle(100);
        assertEquals(0, control.getMode());
        assertEquals("mode 0", events.get(1));
        assertTrue(events.contains("title Alpha"));
        assertTrue(control.isPlay());
    }
}

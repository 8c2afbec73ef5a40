/*
 * Robolectric tests of JL_MediaPlayer's ordering rules, with three 10-second songs seeded in
 * HostMediaStore and set as the player's data before each test. They cover the cycle
 * setNextPlayMode walks, which song follows a completed one in each JL_PlayMode,
 * JL_LocalMusicLoader's cached list and its change notification, and skipping a song whose file
 * cannot be opened. A song completes only when the main looper is idled past its 10000 ms.
 */
package com.jieli.audio.media_player;

import android.content.Context;

import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.host.HostMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The player's rules: play-mode order, what a finished song leads to, the loader's change notification.
@RunWith(RobolectricTestRunner.class)
public class PlayOrderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private JL_MediaPlayer player;

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws Exception {
        HostMediaStore.install();
        // Added in order, so indices 0, 1 and 2 are Alpha, Beta and Gamma.
        for (String title : new String[]{"Alpha", "Beta", "Gamma"}) HostMediaStore.addSong(app, title, "Ann", 10000);
        idle(0);
        player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        player.setData(player.getPhoneMusicList());
    }

    @Test
    public void nextPlayModeCyclesAndTellsCallbacks() {
        final List<JL_PlayMode> told = new ArrayList<>();
        player.registerMusicPlayerCallback(new JL_MediaPlayerCallback() {
            @Override
            public void onMusicPlayMode(JL_PlayMode mode) {
                told.add(mode);
            }
        });
        idle(0);
        // Discards whatever the callback received before the mode changes start, so told counts
        // only the changes below.
        told.clear();
        // Four steps bring the mode back to where it started.
        JL_PlayMode[] order = {JL_PlayMode.ALL_RANDOM, JL_PlayMode.ONE_LOOP, JL_PlayMode.SEQUENCE, JL_PlayMode.ALL_LOOP};
        for (JL_PlayMode mode : order) {
            player.setNextPlayMode();
            assertEquals(mode, player.getCurrentPlayMode());
        }
        // NONE is outside the cycle, and the next mode after it is ALL_LOOP.
        player.setPlayMode(JL_PlayMode.NONE);
        player.setNextPlayMode();
        assertEquals(JL_PlayMode.ALL_LOOP, player.getCurrentPlayMode());
        idle(0);
        // Six reports: four cycle steps, the setPlayMode(NONE) call and the step out of NONE.
        assertEquals(6, told.size());
        assertEquals(order[0], told.get(0));
    }

    // title playing after song index ended in mode, or null when the player stopped
    private String afterCompletion(int index, JL_PlayMode mode) {
        // 100 ms to start plus 10000 ms passes the 10000 ms length, so the song completes and
        // whatever follows it started only about 100 ms earlier.
        player.setPlayMode(mode);
        player.play(index);
        idle(100);
        assertTrue(player.isPlaying());
        idle(10000);
        return player.isPlaying() ? player.getCurrentMusicName() : null;
    }

    @Test
    public void completionFollowsThePlayMode() {
        assertEquals("Beta", afterCompletion(0, JL_PlayMode.SEQUENCE));
        // Gamma is last, so SEQUENCE stops after it, while ALL_LOOP below wraps round to Alpha.
        assertNull(afterCompletion(2, JL_PlayMode.SEQUENCE));
        assertEquals("Alpha", afterCompletion(2, JL_PlayMode.ALL_LOOP));
        assertEquals("Beta", afterCompletion(1, JL_PlayMode.ONE_LOOP));
        // A position under one second shows ONE_LOOP restarted Beta rather than leaving it at its
        // end.
        assertTrue(player.getCurrentPosition() < 1000);
        assertNotEquals("Beta", afterCompletion(1, JL_PlayMode.ALL_RANDOM));
        assertNull(afterCompletion(1, JL_PlayMode.NONE));
    }

    @Test
    public void loaderKeepsOneListAndTellsObserversOfChanges() throws Exception {
        // Built directly on the app's resolver, separate from the player's own loader.
        JL_LocalMusicLoader loader = new JL_LocalMusicLoader(app.getContentResolver());
        List<Music> first = loader.loadAll();
        // A second loadAll returns the same list instance instead of querying again.
        assertSame(first, loader.loadAll());
        assertEquals(3, first.size());
        assertEquals(0, first.get(0).getLocal());
        assertTrue(first.get(0).getUrl().endsWith("/Alpha.wav"));
        final List<List<Music>> told = new ArrayList<>();
        loader.registerMusicObserver(told::add);
        HostMediaStore.addSong(app, "Omega", "Oli", 10000);
        assertTrue(told.isEmpty()); // told on the main thread, after the change
        idle(0);
        assertEquals(1, told.size());
        // Index 3 holds Omega, appended after the three seeded songs in the reloaded list.
        assertEquals("Omega", told.get(0).get(3).getTitle());
        assertSame(told.get(0), loader.loadAll());
        // clean drops the cached list, so the next loadAll builds a new instance.
        loader.clean();
        assertNotEquals(System.identityHashCode(told.get(0)), System.identityHashCode(loader.loadAll()));
        loader.release();
    }

    @Test
    public void aSongWhoseFileIsGoneIsSkipped() {
        // Beta's file path, taken from the player's data.
        String beta = player.getData().get(1).getUrl();
        assertTrue(new File(beta).delete());
        ShadowMediaPlayer.addException(DataSource.toDataSource(beta), new FileNotFoundException(beta)); // as a phone's player
        player.play(0);
        idle(100);
        // playNext first selects Beta; once its failed open is handled on the looper, the player
        // moves on to Gamma.
        player.playNext();
        assertEquals("Beta", player.getCurrentMusicName());
        idle(100);
        assertEquals("Gamma", player.getCurrentMusicName());
        assertTrue(player.isPlaying());
    }
}

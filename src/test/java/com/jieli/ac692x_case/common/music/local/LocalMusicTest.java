/*
 * Robolectric tests that drive the phone-music screen reached from the main activity's Bluetooth
 * button, with three songs seeded into HostMediaStore before any activity starts. The @Before
 * method builds MainActivity, clicks the button, and launches ContainerActivity from the Intent
 * that click recorded, keeping the controller so a test can later tear the screen down. Each test
 * then works on the RecyclerView rows, the bottom bar's views and the shared JL_MediaPlayer from
 * JL_MediaPlayerServiceManager. Simulated time moves only when idle is called, so every assertion
 * on playback position depends on exactly how many milliseconds were idled before it.
 */
package com.jieli.ac692x_case.common.music.local;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.host.HostMediaStore;
import com.jieli.host.SpeakerTests;
import com.jieli.host.StandInSpeaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import renteto.jieli.com.jingbode.ContainerActivity;
import renteto.jieli.com.jingbode.MainActivity;
import renteto.jieli.com.jingbode.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The phone's music from Home -> BT, with three songs in the host's media store.
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
    /**
     * Kept past setup so a test can pause, stop and destroy the activity and then check what the
     * destroyed screen still does.
     */
    private ActivityController<ContainerActivity> controller;
    private ContainerActivity screen;
    private RecyclerView list;

    /**
     * Runs main-looper work that falls due within ms of simulated time, so progress ticks and
     * posted UI updates happen at fixed points; idle(0) runs only what is due now.
     */
    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void openBtScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Installed and filled before either activity is built, so the screen's first load sees
        // all three songs; durations are in ms, so Beta's 150000 is the 02:30 the bottom bar later
        // shows.
        HostMediaStore.install();
        HostMediaStore.addSong(app, "Alpha", "Ann", 200000);
        HostMediaStore.addSong(app, "Beta", "Bob", 150000);
        HostMediaStore.addSong(app, "Gamma", "Gil", 100000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        main.findViewById(R.id.ibtn_home_bt).performClick();
        // The click only records the Intent, so ContainerActivity is built from it by hand to
        // receive the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        screen = controller.get();
        idle(500);
        // Rows are read with getChildAt, so a child index equals the song's position only while
        // all three rows are laid out, which listShowsTitlesArtistsAndNumbers checks.
        list = screen.findViewById(R.id.local_music_rc);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the decor view, so bottom-bar ids are found wherever they sit in the window.
     */
    private String bar(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Fixed positions for "mm:ss": "02:29" gives 2 * 60 + 29 = 149; minutes must be two digits.
     */
    private static int seconds(String mmss) {
        return Integer.parseInt(mmss.substring(0, 2)) * 60 + Integer.parseInt(mmss.substring(3));
    }

    private JL_MediaPlayer player() {
        return JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
    }

    /**
     * The one second idled after the click is why a freshly tapped song already shows one second
     * played.
     */
    private void tapRow(int i) {
        list.getChildAt(i).performClick();
        idle(1000);
    }

    @Test
    public void listShowsTitlesArtistsAndNumbers() {
        // One row per seeded song, numbered from 1 in the order the songs were added.
        assertEquals(3, list.getChildCount());
        String[][] rows = {{"1", "Alpha", "Ann"}, {"2", "Beta", "Bob"}, {"3", "Gamma", "Gil"}};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.tv_music_num));
            assertEquals(rows[i][1], text(row, R.id.tv_music_name));
            assertEquals(rows[i][2], text(row, R.id.tv_music_artist));
        }
    }

    @Test
    public void tappedSongPlaysAndTheBottomBarDrivesIt() {
        tapRow(1);
        View row = list.getChildAt(1);
        ImageView playing = row.findViewById(R.id.iv_play_status);
        assertEquals(View.VISIBLE, playing.getVisibility());
        assertTrue(((AnimationDrawable) playing.getDrawable()).isRunning());
        assertEquals("02:29", text(row, R.id.tv_music_time)); // 150 s less the second played
        assertEquals("Beta", bar(R.id.tv_bottom_paly_title));
        assertEquals("Bob", bar(R.id.tv_bottom_paly_artist));
        assertEquals("02:30", bar(R.id.tv_bottom_total_time));
        // Read after tapRow's second; two more idled seconds must move the shown time by exactly
        // 2.
        int start = seconds(bar(R.id.tv_bottom_start_time));
        idle(2000);
        assertEquals(start + 2, seconds(bar(R.id.tv_bottom_start_time)));
        // The play/pause view's selected state follows playback: selected while playing.
        View playPause = screen.findViewById(R.id.iv_bottom_paly_view_play_or_pause);
        assertTrue(playPause.isSelected());
        playPause.performClick();
        idle(1000);
        assertFalse(player().isPlaying());
        assertFalse(playPause.isSelected());
        // With the player paused, the start time must stay frozen through two idled seconds.
        String stopped = bar(R.id.tv_bottom_start_time);
        idle(2000);
        assertEquals(stopped, bar(R.id.tv_bottom_start_time));
        playPause.performClick();
        idle(1000);
        assertTrue(playPause.isSelected());

        // Next moves from Beta at index 1 to Gamma at index 2, and the animated status icon must
        // move rows with it.
        screen.findViewById(R.id.iv_bottom_paly_view_next).performClick();
        idle(1000);
        assertEquals("Gamma", bar(R.id.tv_bottom_paly_title));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.iv_play_status).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.iv_play_status).getVisibility());
        // Two "last" clicks go Gamma to Beta to Alpha, with time run between them.
        screen.findViewById(R.id.iv_bottom_paly_view_last).performClick();
        idle(500);
        screen.findViewById(R.id.iv_bottom_paly_view_last).performClick();
        idle(1000);
        assertEquals("Alpha", bar(R.id.tv_bottom_paly_title));

        // drag the thumb from the start to the middle of the bar
        SeekBar seek = screen.findViewById(R.id.seekbar_bottom_play_time);
        // A touch at the left padding is progress 0, and the middle of the width is about half of
        // Alpha's 200000 ms, so 80000 to 120000 allows for the padding.
        float y = seek.getHeight() / 2f, mid = seek.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getPaddingLeft(), y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, mid, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, mid, y, 0));
        int target = seek.getProgress();
        assertTrue(target > 80000 && target < 120000);
        idle(1000);
        // After one idled second the player should be at target plus 1000 ms within 100 ms: target
        // 100000 expects about 101000.
        assertTrue(Math.abs(player().getCurrentPosition() - target - 1000) < 100);
        // The bar is compared in whole seconds with a slack of 1: target 100000 accepts 99 to 101.
        assertTrue(Math.abs(seconds(bar(R.id.tv_bottom_start_time)) - target / 1000) <= 1);
    }

    @Test
    public void favouriteIconTogglesAndIsKept() {
        // Row 0 is Alpha, the first seeded song.
        View love = list.getChildAt(0).findViewById(R.id.music_state_iv);
        love.performClick();
        idle(100);
        assertTrue(list.getChildAt(0).findViewById(R.id.music_state_iv).isSelected());
        tapRow(2); // reloads the list's favourites from the database
        assertTrue(list.getChildAt(0).findViewById(R.id.music_state_iv).isSelected());
        // The favourite is stored in the player's database, not only in the row's view state.
        assertEquals("Alpha", player().findCollectedMusic(10).get(0).getTitle());
        // A second click on the same icon clears the favourite, emptying the collected count.
        list.getChildAt(0).findViewById(R.id.music_state_iv).performClick();
        idle(100);
        assertFalse(list.getChildAt(0).findViewById(R.id.music_state_iv).isSelected());
        assertEquals(0, player().getCollectCount());
    }

    @Test
    public void speakerDisconnectPausesThePhonesPlayer() {
        // powerOn returns the speaker so the test can power it off later.
        StandInSpeaker speaker = new StandInSpeaker().powerOn();
        BluetoothClient client = BluetoothClient.getInstance();
        // The speaker is connected before playback starts, so the disconnect happens while the
        // phone's player is running.
        SpeakerTests.connectFirstFound();
        assertTrue(client.isConnected());
        tapRow(0);
        assertTrue(player().isPlaying());
        speaker.powerOff();
        // One second lets the disconnect reach the client, the player and the bottom bar.
        idle(1000);
        assertFalse(client.isConnected());
        assertFalse(player().isPlaying());
        assertFalse(screen.findViewById(R.id.iv_bottom_paly_view_play_or_pause).isSelected());
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheMediaStore() throws Exception {
        // The adapter is taken before destroy so its item count can be checked after the screen is
        // gone.
        RecyclerView.Adapter<?> old = list.getAdapter();
        controller.pause().stop().destroy();
        HostMediaStore.addSong(RuntimeEnvironment.getApplication(), "Delta", "Dan", 90000);
        idle(500);
        // Still three after Delta was added and the looper ran, so a destroyed screen stops
        // reloading from the media store.
        assertEquals(3, old.getItemCount());
    }
}

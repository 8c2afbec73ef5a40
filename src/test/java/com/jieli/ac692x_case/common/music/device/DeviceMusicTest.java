/*
 * Robolectric tests that drive the app from MainActivity against a StandInSpeaker, powered on
 * before each test and off after it. They cover the USB and SD storage browsers, playback control,
 * line-in switching, FileBrowseManager load states, and leaving a screen mid-load. A screen is
 * opened by clicking a Home button and building a ContainerActivity from the intent that click
 * started. Lists are measured and laid out by hand so their view holders exist. Time moves only
 * through the main looper via idle. The assertions compare the UI with what the speaker records:
 * path requests, current track, position and function.
 */
package com.jieli.ac692x_case.common.music.device;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.playcontroller.PlayControlCallback;
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.SDCardBean;
import com.jieli.filebrowse.interfaces.FileObserver;
import com.jieli.host.SpeakerStorage;
import com.jieli.host.SpeakerTests;
import com.jieli.host.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renteto.jieli.com.jingbode.ContainerActivity;
import renteto.jieli.com.jingbode.MainActivity;
import renteto.jieli.com.jingbode.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The speaker's storage and line-in screens from the app's start, against the stand-in speaker's USB disk and SD card.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceMusicTest {
    private final StandInSpeaker speaker = new StandInSpeaker();
    /**
     * The storage's path-request counter is what proves a listing came from the cache.
     */
    private final SpeakerStorage storage = speaker.getStorage();
    private MainActivity home;
    private ContainerActivity screen;
    private ActivityController<ContainerActivity> screenController;

    @Before
    public void setUp() {
        speaker.powerOn();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen exists before connecting, and the assert requires the helper to leave
        // the client connected.
        SpeakerTests.connectFirstFound();
        assertTrue(BluetoothClient.getInstance().isConnected());
    }

    @After
    public void tearDown() {
        speaker.powerOff();
        // Runs the main-looper work queued by the power-off before the test ends.
        idle(500);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running every task due within ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a Home button and builds the screen it starts, if any. */
    private ContainerActivity openFromHome(int id) {
        home.findViewById(id).performClick();
        idle(500);
        // Null when the click started no activity; the SD and line-in tests rely on this.
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (intent == null) return null;
        // setup() creates, starts and resumes the screen. The controller is kept so a test can
        // destroy the screen while it is loading.
        screenController = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        screen = screenController.get();
        idle(1000);
        return screen;
    }

    private RecyclerView list(int id) {
        RecyclerView rv = screen.findViewById(id);
        // RecyclerView creates holders only after measure and layout; 720 px is the full 360dp
        // width at xhdpi.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1000);
        return rv;
    }

    private List<String> names(int id) {
        List<String> names = new ArrayList<>();
        for (Object o : ((BaseQuickAdapter<?, ?>) list(id).getAdapter()).getData()) {
            // Device rows hold SDCardBean and file rows hold FileStruct; any other item type fails
            // the cast.
            names.add(o instanceof FileStruct ? ((FileStruct) o).getName() : ((SDCardBean) o).getName());
        }
        return names;
    }

    private void tap(int id, String name) {
        int pos = names(id).indexOf(name);
        // A missing name fails with that name as the message.
        assertTrue(name, pos >= 0);
        RecyclerView rv = list(id);
        rv.scrollToPosition(pos);
        // Laying out again after the scroll binds the holder at pos before it is clicked.
        rv.layout(0, 0, 720, 1000);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle(1000);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean highlighted(String name) {
        int pos = names(R.id.rc_file_list).indexOf(name);
        RecyclerView rv = list(R.id.rc_file_list);
        rv.scrollToPosition(pos);
        rv.layout(0, 0, 720, 1000);
        // The file list marks the playing file through the selected state of its name view.
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.tv_file_name).isSelected();
    }

    private void openUsbRoot() {
        openFromHome(R.id.ibtn_home_usb);
        tap(R.id.rc_device_list, "USB");
    }

    @Test
    public void usbStorageListRootFolderNextPageAndUp() {
        openFromHome(R.id.ibtn_home_usb);
        assertEquals("USB", text(R.id.tv_container_title));
        // The device list places Line In and the cache-clearing row after the two storage entries.
        assertEquals(Arrays.asList("USB", "SD Card", "Line In", " 清理缓存"), names(R.id.rc_device_list));
        assertTrue(text(R.id.tv_support_format), text(R.id.tv_support_format).contains("mp3,wma,wav,flac,ape"));

        tap(R.id.rc_device_list, "USB");
        assertEquals("USB", text(R.id.tv_device_current));
        assertEquals(Arrays.asList("Music", "Podcasts", "Intro.mp3", "Song.wav"), names(R.id.rc_file_list));

        tap(R.id.rc_file_list, "Music");
        assertEquals("/Music", text(R.id.tv_device_current));
        // The first page holds 10 entries. Reaching the load-more row at index 10 and idling
        // brings in the remaining 2.
        assertEquals(10, names(R.id.rc_file_list).size());
        list(R.id.rc_file_list).scrollToPosition(10); // the load-more row
        list(R.id.rc_file_list);
        idle(1000);
        List<String> music = names(R.id.rc_file_list);
        assertEquals(12, music.size());
        assertEquals("Track 12.mp3", music.get(11));
        // Path requests counted before going up a level.
        int reads = storage.getPathRequests();

        screen.findViewById(R.id.iv_device_current).performClick();
        idle(500);
        assertEquals("USB", text(R.id.tv_device_current));
        assertEquals(Arrays.asList("Music", "Podcasts", "Intro.mp3", "Song.wav"), names(R.id.rc_file_list));
        assertEquals(reads, storage.getPathRequests()); // the parent comes from the cache
    }

    @Test
    public void tapAFileThePlayerFollowsTheSpeaker() {
        openUsbRoot();
        tap(R.id.rc_file_list, "Music");
        tap(R.id.rc_file_list, "Track 02.mp3");
        assertTrue(storage.isPlaying());
        assertEquals("Track 02.mp3", storage.getTrackName());
        // Mode 1 is also the value the line-in test sees when music resumes.
        assertEquals(1, PlayControlImpl.getInstance().getMode());
        // Three seconds of looper time let status updates arrive, so the highlight is set and the
        // position reaches at least 3.
        idle(3000);
        assertTrue(highlighted("Track 02.mp3")); // the speaker's status carries dev index 0
        assertEquals(0, BluetoothClient.getInstance().getDeviceInfo().getCurrentDevIndex());
        assertEquals("Track 02.mp3", text(R.id.tv_bottom_paly_title));
        // The "00:0" prefix matches only while the position is under 10 seconds.
        assertEquals("00:0" + storage.getPosition(), text(R.id.tv_bottom_start_time));
        assertTrue(storage.getPosition() >= 3);
        // A selected play/pause icon means the speaker is playing.
        assertTrue(screen.findViewById(R.id.iv_bottom_paly_view_play_or_pause).isSelected());

        screen.findViewById(R.id.iv_bottom_paly_view_play_or_pause).performClick();
        idle(500);
        assertFalse(storage.isPlaying());
        assertFalse(screen.findViewById(R.id.iv_bottom_paly_view_play_or_pause).isSelected());

        screen.findViewById(R.id.iv_bottom_paly_view_next).performClick();
        idle(500);
        assertEquals("Track 03.mp3", storage.getTrackName());
        assertEquals("Track 03.mp3", text(R.id.tv_bottom_paly_title));
        assertTrue(highlighted("Track 03.mp3")); // the highlight follows the cluster
        assertFalse(highlighted("Track 02.mp3"));

        screen.findViewById(R.id.iv_bottom_paly_view_last).performClick();
        idle(500);
        assertEquals("Track 02.mp3", storage.getTrackName());
        assertTrue(highlighted("Track 02.mp3"));
    }

    @Test
    public void sdCardNoMediumAndClearCache() {
        assertEquals("SD Card", openFromHome(R.id.ibtn_home_sd).getIntent().getStringExtra("KEY_COMMON_ACTIVITY_TITLE"));
        tap(R.id.rc_device_list, "SD Card");
        assertEquals(Arrays.asList("Albums", "Ringtone.wma"), names(R.id.rc_file_list));

        // Device 1 is the SD card, matching its place in the device list.
        storage.setOnline(1, false); // the card is pulled: its screen closes
        idle(500);
        assertTrue(screen.isFinishing());
        ShadowToast.reset();
        // With no card, the Home button starts no screen and only shows a toast.
        assertNull(openFromHome(R.id.ibtn_home_sd));
        assertEquals("请插入设备", ShadowToast.getTextOfLatestToast());

        storage.setOnline(1, true);
        idle(500);
        openFromHome(R.id.ibtn_home_sd);
        tap(R.id.rc_device_list, "SD Card");
        // Reads after the first listing; reopening the card must not add one.
        int reads = storage.getPathRequests();
        screen.finish();
        openFromHome(R.id.ibtn_home_sd);
        tap(R.id.rc_device_list, "SD Card");
        assertEquals(reads, storage.getPathRequests()); // read before: from the cache
        screen.onBackPressed();
        idle(500);
        // Clearing the cache forces exactly one new read of the card's root.
        tap(R.id.rc_device_list, " 清理缓存");
        tap(R.id.rc_device_list, "SD Card");
        assertEquals(reads + 1, storage.getPathRequests());
        assertEquals(Arrays.asList("Albums", "Ringtone.wma"), names(R.id.rc_file_list));
    }

    @Test
    public void lineInFromHomeAndFromTheStorageList() {
        // Line in opens no screen; it switches the speaker to function 3 and the play control to
        // mode 3.
        assertNull(openFromHome(R.id.ibtn_home_linein));
        assertEquals(3, speaker.getFunction());
        assertEquals(3, PlayControlImpl.getInstance().getMode());
        openUsbRoot(); // the bottom bar of this screen shows the line-in layout
        assertEquals(home.getString(R.string.btmate_bar_linein), text(R.id.tv_bottom_paly_title));
        // The line-in bar hides the next button.
        assertEquals(View.GONE, screen.findViewById(R.id.iv_bottom_paly_view_next).getVisibility());
        assertTrue(speaker.isAuxPlaying());
        screen.findViewById(R.id.iv_bottom_paly_view_play_or_pause).performClick();
        idle(500);
        assertFalse(speaker.isAuxPlaying());

        tap(R.id.rc_file_list, "Intro.mp3"); // back to music
        assertEquals(1, speaker.getFunction());
        assertEquals(1, PlayControlImpl.getInstance().getMode());
        screen.onBackPressed();
        idle(500);
        // The Line In row switches back to line in from music.
        tap(R.id.rc_device_list, "Line In");
        assertEquals(3, speaker.getFunction());
        assertEquals(3, PlayControlImpl.getInstance().getMode());
        assertTrue(speaker.isAuxPlaying());
    }

    @Test
    public void loadMoreStates() {
        FileBrowseManager fb = FileBrowseManager.getInstance();
        SDCardBean usb = fb.getOnlineDev().get(0), sd = fb.getOnlineDev().get(1);
        // Return codes: 0 starts a read and 1 means this device's page is already pending.
        // LOAD_BUSY means another device's request waits its turn. 3 means there is nothing more,
        // since the root's 4 entries fit in one page.
        assertEquals(0, fb.loadMore(usb));
        assertEquals(1, fb.loadMore(usb)); // this page is on its way
        assertEquals(FileBrowseManager.LOAD_BUSY, fb.loadMore(sd));
        idle(1000);
        assertEquals(3, fb.loadMore(usb)); // the root holds 4 entries: read
        assertEquals(2, fb.getCurrentReadFile(sd).getChildCount()); // the waiting read ran after
        speaker.powerOff();
        idle(1000);
        // Powering off empties the online list, after which loadMore reports not connected.
        assertTrue(fb.getOnlineDev().isEmpty());
        assertEquals(FileBrowseManager.LOAD_NOT_CONNECTED, fb.loadMore(usb));
    }

    @Test
    public void modeSwitchReleasesTheOldPlayControl() {
        // An array, so the anonymous listener can count into it.
        final int[] times = new int[1];
        PlayControlImpl.getInstance().registerPlayControlListener(new PlayControlCallback() {
            @Override
            public void onTimeChange(int current, int total) {
                times[0]++;
            }
        });
        FileBrowseManager fb = FileBrowseManager.getInstance();
        // Asking for an entry the speaker does not know must leave it silent.
        fb.playFile(new FileStruct(true, "Song.wav", (byte) 0, 0), fb.getOnlineDev().get(0)); // unknown cluster
        idle(500);
        assertFalse(storage.isPlaying());
        openUsbRoot();
        tap(R.id.rc_file_list, "Song.wav");
        idle(2000);
        // Time callbacks arrive while in music mode.
        assertTrue(times[0] >= 2);
        PlayControlImpl.getInstance().updateMode((byte) 3);
        int before = times[0];
        idle(3000); // the speaker still ticks its music
        assertTrue(storage.getPosition() >= 5);
        // An unchanged count shows that after the switch to mode 3 the listener gets no more time
        // updates, although the speaker keeps playing.
        assertEquals(before, times[0]);
    }

    @Test
    public void leavingWhileAFolderArrives() {
        openUsbRoot();
        final boolean[] arrived = new boolean[1];
        FileBrowseManager.getInstance().addFileObserver(new FileObserver() {
            public void onFileReceiver(List<FileStruct> items) { arrived[0] = true; }
            public void onFileReadStop(boolean isEnd) { }
            public void onFileReadStart() { }
            public void onFileReadFailed(int status) { }
            public void onSdCardStatusChange(List<SDCardBean> list) { }
            public void OnFlayCallback(boolean busy) { }
        });
        list(R.id.rc_file_list).findViewHolderForAdapterPosition(0).itemView.performClick(); // "Music"
        // Runs looper tasks one at a time, at most 500, and stops as soon as the entries reach
        // observers, so the screen is destroyed right after delivery.
        for (int i = 0; i < 500 && !arrived[0]; i++) shadowOf(getMainLooper()).runOneTask();
        screenController.pause().stop().destroy(); // the user leaves as the entries are delivered
        idle(1000);
    }

    /**
     * Like the test above, passes when destroying the screen before the format answer arrives
     * throws nothing.
     */
    @Test
    public void leavingBeforeTheFormatsArrive() {
        BluetoothClient.getInstance().getDeviceInfo().setFormat(""); // the speaker gave none at connection
        home.findViewById(R.id.ibtn_home_usb).performClick();
        idle(500);
        // The lifecycle runs straight to destroy with no idling, so the format query is still
        // unanswered.
        Robolectric.buildActivity(ContainerActivity.class, shadowOf(home).getNextStartedActivity()).create().start().resume()
                .pause().stop().destroy(); // left before the speaker answers the format query
        idle(1000);
    }
}

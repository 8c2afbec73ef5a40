/*
 * Keeps the one active PlayControl for the current mode and gives it a single dispatcher callback
 * that passes every event on to the registered listeners. Mode changes come from the speaker's
 * function events and from the phone player's play events, and both paths end in updateMode().
 * updateMode() releases the old control before building the new one. The public transport methods
 * forward to the active control and do nothing while there is none: in FM, in a mode without a
 * control, or in mode 0 before the player is bound.
 */
package com.jieli.ac692x_case.common.playcontroller;

import android.os.Handler;
import android.os.Looper;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Play control of the current mode (= the speaker's function code): 0 phone music, 1 the speaker's
 * USB/SD music, 3 line-in, 4 FM (no PlayControl of its own). Follows the speaker's function changes and goes to
 * mode 0 when the phone's player starts. Events of the current PlayControl go to every listener.
 */
public class PlayControlImpl {
    private static volatile PlayControlImpl sInstance;
    /**
     * Copy-on-write, so listeners may register or unregister while an event is being dispatched.
     */
    private final List<PlayControlCallback> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 0, so the phone-music control is built as soon as the player is available.
     */
    private byte mMode;
    /**
     * Null when the current mode has no control, or in mode 0 before a player exists.
     */
    private PlayControl mPlayControl;

    /**
     * The only callback given to the controls, so listeners keep working across mode switches
     * without registering again.
     */
    private final PlayControlCallback mDispatcher = new PlayControlCallback() {
        @Override
        public void onPlayStateChange(boolean isPlay) {
            for (PlayControlCallback l : mListeners) l.onPlayStateChange(isPlay);
        }

        @Override
        public void onModeChange(int mode) {
            for (PlayControlCallback l : mListeners) l.onModeChange(mode);
        }

        @Override
        public void onTimeChange(int current, int total) {
            for (PlayControlCallback l : mListeners) l.onTimeChange(current, total);
        }

        @Override
        public void onTitleChange(String title) {
            for (PlayControlCallback l : mListeners) l.onTitleChange(title);
        }

        @Override
        public void onArtistChange(String name) {
            for (PlayControlCallback l : mListeners) l.onArtistChange(name);
        }

        @Override
        public void onVolumeChange(int volume, int max) {
            for (PlayControlCallback l : mListeners) l.onVolumeChange(volume, max);
        }

        @Override
        public void onDownloadStateChange(boolean isDownload) {
            for (PlayControlCallback l : mListeners) l.onDownloadStateChange(isDownload);
        }

        @Override
        public void onCoverChange(String coverUrl) {
            for (PlayControlCallback l : mListeners) l.onCoverChange(coverUrl);
        }
    };

    private final BluetoothEventCallbackImpl mEventCallback = new BluetoothEventCallbackImpl() {
        @Override
        public void onDeviceFunChange(byte fun) {
            // FM reports no mode change (the bar lays itself out for FM); the last PlayControl stays until the next mode
            if (fun == 4) mMode = fun;
            else updateMode(fun);
        }
    };

    private final JL_MediaPlayerCallback mPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            // posted: the new LocalPlayControlImpl registers with the player, whose callback list is being walked
            mHandler.post(() -> updateMode((byte) 0));
        }
    };

    /**
     * Double-checked locking on a volatile field builds the singleton once.
     */
    public static PlayControlImpl getInstance() {
        if (sInstance == null) {
            synchronized (PlayControlImpl.class) {
                if (sInstance == null) sInstance = new PlayControlImpl();
            }
        }
        return sInstance;
    }

    private PlayControlImpl() {
        BluetoothClient.getInstance().registerEventListener(mEventCallback);
        // The player may not exist yet; JL_MediaPlayerServiceManager calls attachPlayer() once it
        // does.
        JL_MediaPlayer player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        if (player != null) attachPlayer(player);
    }

    /** Called once the phone's player is bound: follow its starts and drive it in mode 0. */
    public void attachPlayer(JL_MediaPlayer player) {
        player.registerMusicPlayerCallback(mPlayerCallback);
        // Builds the local control only in mode 0 and only when there is no control yet; in any
        // other mode it just starts following the player's play events.
        if (mMode == 0 && mPlayControl == null) setPlayControl(new LocalPlayControlImpl(player));
    }

    public byte getMode() {
        return mMode;
    }

    /** Switches to the PlayControl of mode and releases the old one; nothing when mode is unchanged. */
    public void updateMode(byte mode) {
        // A repeat of the same mode is skipped only when a control exists, so mode 0 without a
        // control tries again to build one.
        if (mode == mMode && mPlayControl != null) return;
        // Releasing first unregisters the old control's listeners, so it cannot send events after
        // the switch.
        if (mPlayControl != null) mPlayControl.release();
        mPlayControl = null;
        mMode = mode;
        PlayControl control = null;
        if (mode == 0) {
            JL_MediaPlayer player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
            if (player != null) control = new LocalPlayControlImpl(player);
        } else if (mode == 1) {
            control = new DevicePlayControlImpl();
        } else if (mode == 3) {
            control = new AuxPlayControlImpl();
        }
        // Listeners hear the new mode before the new control's refresh pushes its state; for a
        // mode such as 2, with no control, they get only the mode change.
        mDispatcher.onModeChange(mode);
        if (control != null) setPlayControl(control);
    }

    private void setPlayControl(PlayControl control) {
        mPlayControl = control;
        // The dispatcher is set before refresh(), so the refreshed state reaches the listeners.
        control.setPlayControlCallback(mDispatcher);
        control.refresh();
    }

    public void registerPlayControlListener(PlayControlCallback callback) {
        // Null and duplicate listeners are ignored, so each listener gets each event once.
        if (callback != null && !mListeners.contains(callback)) mListeners.add(callback);
    }

    public void unregisterPlayControlListener(PlayControlCallback callback) {
        mListeners.remove(callback);
    }

    public void refresh() {
        if (mPlayControl != null) mPlayControl.refresh();
    }

    public boolean isPlay() {
        // False while there is no control.
        return mPlayControl != null && mPlayControl.isPlay();
    }

    public void playNext() {
        if (mPlayControl != null) mPlayControl.playNext();
    }

    public void playPre() {
        if (mPlayControl != null) mPlayControl.playPre();
    }

    public void playOrPause() {
        if (mPlayControl != null) mPlayControl.playOrPause();
    }

    public void seekTo(int position) {
        if (mPlayControl != null) mPlayControl.seekTo(position);
    }

    public void onStart() {
        if (mPlayControl != null) mPlayControl.onStart();
    }

    public void onPause() {
        if (mPlayControl != null) mPlayControl.onPause();
    }
}

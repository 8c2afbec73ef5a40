/*
 * Mirrors the speaker's own music player. Each command is forwarded to the BluetoothClient
 * singleton, and results come back as speaker events that the inner listener turns into
 * PlayControlCallback calls. The listener is registered in the constructor and removed in
 * release(), so an instance receives events from its creation until release. The play state is the
 * only state kept here; it follows every status event and starts out false.
 */
package com.jieli.ac692x_case.common.playcontroller;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.ac692x_case.common.bluetooth.DeviceInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicNameInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicStatusInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.VolumeInfo;
import com.jieli.audio.media_player.JL_PlayMode;

/**
 * Play control of the speaker's USB/SD music (mode 1): commands go to the speaker, state, time and
 * title come back from its music updates.
 */
class DevicePlayControlImpl implements PlayControl {
    /**
     * Last play state the speaker reported, and play() and pause() decide from it; before the
     * first status event, play() sends its command and pause() does not.
     */
    private boolean isPlay;
    private PlayControlCallback mPlayControlCallback;

    private final BluetoothEventCallbackImpl callback = new BluetoothEventCallbackImpl() {
        @Override
        public void onMusicStatusChange(MusicStatusInfo info) {
            // Updated before the null check, so the state stays current even while no callback is
            // set.
            isPlay = info.isPlay();
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onPlayStateChange(isPlay);
            mPlayControlCallback.onTimeChange(info.getCurrentTime(), info.getTotalTime());
        }

        @Override
        public void onMusicNameChange(MusicNameInfo info) {
            if (mPlayControlCallback != null) mPlayControlCallback.onTitleChange(info.getName());
        }

        @Override
        public void onVolumeChange(VolumeInfo info) {
            // The speaker's maximum comes with each volume event, so the callback gets both values
            // from the same event.
            if (mPlayControlCallback != null) mPlayControlCallback.onVolumeChange(info.getVolume(), info.getMax());
        }
    };

    DevicePlayControlImpl() {
        BluetoothClient.getInstance().registerEventListener(callback);
    }

    @Override
    public void playOrPause() {
        // Sends the toggle without consulting isPlay.
        BluetoothClient.getInstance().deviceMusicPlay(null);
    }

    // play and pause share the speaker's toggle, so each sends it only from the other state
    @Override
    public void play() {
        if (!isPlay) BluetoothClient.getInstance().deviceMusicPlay(null);
    }

    @Override
    public void pause() {
        if (isPlay) BluetoothClient.getInstance().deviceMusicPause(null);
    }

    @Override
    public void playNext() {
        BluetoothClient.getInstance().deviceMusicPlayNext(null);
    }

    @Override
    public void playPre() {
        BluetoothClient.getInstance().deviceMusicPlayPrev(null);
    }

    /** The speaker has no seek command. */
    @Override
    public void seekTo(int position) {
    }

    @Override
    public void setVolume(int value) {
        BluetoothClient.getInstance().adjustVolume(value);
    }

    @Override
    public void setPlaymode(JL_PlayMode mode) {
        BluetoothClient.getInstance().deviceMusicSetPlaymode(mode, null);
    }

    @Override
    public void setNextPlaymode() {
        BluetoothClient.getInstance().deviceMusicNextPlaymode(null);
    }

    @Override
    public void volumeUp() {
        BluetoothClient.getInstance().adjustVolumeUp();
    }

    @Override
    public void volumeDown() {
        BluetoothClient.getInstance().adjustVolumeDown();
    }

    @Override
    public void volumeDownByHand() {
        DeviceInfo info = BluetoothClient.getInstance().getDeviceInfo();
        // Steps from the cached device info and clamps at zero: volume 5 sends 4, and volume 0
        // sends 0 again. Nothing is sent when there is no device info.
        if (info != null) setVolume(Math.max(0, info.getVolume() - 1));
    }

    @Override
    public void volumeUpByHand() {
        DeviceInfo info = BluetoothClient.getInstance().getDeviceInfo();
        // Clamps at the speaker's maximum: with max 15, volume 7 sends 8 and volume 15 sends 15
        // again.
        if (info != null) setVolume(Math.min(info.getMaxVolume(), info.getVolume() + 1));
    }

    @Override
    public void setPlayControlCallback(PlayControlCallback callback) {
        mPlayControlCallback = callback;
    }

    /** Reports what is known and asks the speaker for its status, title and play mode. */
    @Override
    public void refresh() {
        // Does nothing while disconnected or before a callback is set.
        if (!BluetoothClient.getInstance().isConnected() || mPlayControlCallback == null) return;
        DeviceInfo info = BluetoothClient.getInstance().getDeviceInfo();
        // Download state is reported as false and the cover as null; volume comes from the cached
        // device info and the play state from the last status event.
        mPlayControlCallback.onDownloadStateChange(false);
        mPlayControlCallback.onVolumeChange(info.getVolume(), info.getMaxVolume());
        mPlayControlCallback.onCoverChange(null);
        mPlayControlCallback.onPlayStateChange(isPlay);
        // A null command callback is passed, so no result is handled here.
        BluetoothClient.getInstance().getDeviceMusicInfo(null);
    }

    @Override
    public void release() {
        // Unregisters before dropping the callback, so no speaker event reaches a half-released
        // object.
        BluetoothClient.getInstance().unregisterEventListener(callback);
        mPlayControlCallback = null;
    }

    @Override
    public boolean isPlay() {
        // Returns the cached state, not a fresh query to the speaker.
        return isPlay;
    }

    // the speaker pushes its time itself
    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }
}

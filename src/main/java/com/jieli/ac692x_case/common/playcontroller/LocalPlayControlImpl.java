/*
 * Drives the phone's own player and relays its events: JL_MediaPlayerCallback events become
 * PlayControlCallback calls, and a main-thread tick reports position and duration. A play event
 * starts the tick and a pause or completion stops it, so time updates run only while the player
 * plays unless onStart() is called from outside. Volume commands go to BluetoothClient, never to
 * the player.
 */
package com.jieli.ac692x_case.common.playcontroller;

import android.os.Handler;
import android.os.Looper;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.audio.media_player.Music;

/**
 * Mode 0: the phone's music through JL_MediaPlayer. While it plays (or between onStart and
 * onPause) the time is sent every second.
 */
class LocalPlayControlImpl implements PlayControl {
    private final JL_MediaPlayer mPlayer;
    /**
     * The main looper runs every tick and the callbacks it triggers on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlayControlCallback mCallback;

    /**
     * Reposts itself every 1000 ms until onPause() or release() removes it.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            sendTime();
            mHandler.postDelayed(this, 1000);
        }
    };

    private final JL_MediaPlayerCallback mPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicChanged(Music music) {
            sendMusic(music);
        }

        @Override
        public void onMusicPlay() {
            // Reports playing before starting the tick, so the first time update follows the state
            // change.
            if (mCallback != null) mCallback.onPlayStateChange(true);
            onStart();
        }

        @Override
        public void onMusicPause() {
            // Stops the tick before reporting paused, so no time update arrives after the pause.
            onPause();
            if (mCallback != null) mCallback.onPlayStateChange(false);
        }

        @Override
        public void onMusicCompletion(Music music) {
            // A finished song is handled like a pause: the tick stops and the state goes false.
            onMusicPause();
        }
    };

    LocalPlayControlImpl(JL_MediaPlayer player) {
        mPlayer = player;
        // tells the current song, mode and state at once
        mPlayer.registerMusicPlayerCallback(mPlayerCallback);
    }

    private void sendMusic(Music music) {
        // Skips when no callback is set or there is no current song; refresh() can pass null.
        if (mCallback == null || music == null) return;
        mCallback.onTitleChange(music.getTitle());
        mCallback.onArtistChange(music.getArtist());
        mCallback.onCoverChange(music.getCoverUrl());
    }

    private void sendTime() {
        // Position and duration are read from the player at each call.
        if (mCallback != null) mCallback.onTimeChange(mPlayer.getCurrentPosition(), mPlayer.getDuration());
    }

    @Override
    public void playOrPause() {
        mPlayer.playOrPause();
    }

    @Override
    public void play() {
        mPlayer.play();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void playNext() {
        mPlayer.playNext();
    }

    @Override
    public void playPre() {
        mPlayer.playPrev();
    }

    @Override
    public void seekTo(int position) {
        mPlayer.setCurrentPosition(position);
    }

    @Override
    public void setVolume(int value) {
        // This is the speaker's level, set through BluetoothClient even in phone mode.
        BluetoothClient.getInstance().adjustVolume(value);
    }

    @Override
    public void setPlaymode(JL_PlayMode mode) {
        mPlayer.setPlayMode(mode);
    }

    @Override
    public void setNextPlaymode() {
        mPlayer.setNextPlayMode();
    }

    @Override
    public void volumeUp() {
        BluetoothClient.getInstance().adjustVolumeUp();
    }

    @Override
    public void volumeDown() {
        BluetoothClient.getInstance().adjustVolumeDown();
    }

    // one step: the speaker's level when connected, else the phone's stream
    private void volumeStep(int step) {
        BluetoothClient client = BluetoothClient.getInstance();
        if (!client.isConnected()) {
            if (step > 0) client.adjustVolumeUp();
            else client.adjustVolumeDown();
            return;
        }
        // When connected, adds step to the speaker's cached volume and clamps to 0..max: volume 0
        // with step -1 sends 0, and volume 14 with max 15 and step +1 sends 15.
        int value = client.getDeviceInfo().getVolume() + step;
        client.adjustVolume(Math.max(0, Math.min(value, client.getDeviceInfo().getMaxVolume())));
    }

    @Override
    public void volumeDownByHand() {
        volumeStep(-1);
    }

    @Override
    public void volumeUpByHand() {
        volumeStep(1);
    }

    @Override
    public void setPlayControlCallback(PlayControlCallback callback) {
        mCallback = callback;
    }

    @Override
    public void refresh() {
        if (mCallback == null) return;
        sendMusic(mPlayer.getCurrentPlayMusic());
        // Reads the state from the player itself, then sends one time update, so a paused song
        // still shows its position.
        mCallback.onPlayStateChange(mPlayer.isPlaying());
        sendTime();
    }

    @Override
    public void release() {
        // Unregisters first, then stops the tick, so neither player events nor ticks reach the
        // dropped callback.
        mPlayer.unregisterMusicPlayerCallback(mPlayerCallback);
        onPause();
        mCallback = null;
    }

    @Override
    public boolean isPlay() {
        return mPlayer.isPlaying();
    }

    @Override
    public void onStart() {
        // Removing first keeps at most one pending tick, so calling onStart() twice, or after a
        // play event, does not double the rate.
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(mTick);
    }
}

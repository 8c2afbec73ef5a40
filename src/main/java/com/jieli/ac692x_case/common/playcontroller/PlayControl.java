package com.jieli.ac692x_case.common.playcontroller;

import com.jieli.audio.media_player.JL_PlayMode;

/**
 * Transport of one play mode; PlayControlImpl holds the one of the current mode.
 */
interface PlayControl {
    void playOrPause();

    void play();

    void pause();

    void playNext();

    void playPre();

    /** position in ms */
    void seekTo(int position);

    /**
     * Both implementations send this level to the speaker through adjustVolume.
     */
    void setVolume(int value);

    void setPlaymode(JL_PlayMode mode);

    void setNextPlaymode();

    void volumeUp();

    void volumeDown();

    /**
     * One step from the speaker's last known level, clamped to 0..max.
     */
    void volumeDownByHand();

    void volumeUpByHand();

    void setPlayControlCallback(PlayControlCallback callback);

    /** Pushes the whole state to the callback. */
    void refresh();

    /** Drops every listener; the object is not used again. */
    void release();

    boolean isPlay();

    /** Starts the time updates. */
    void onStart();

    /** Stops the time updates. */
    void onPause();
}

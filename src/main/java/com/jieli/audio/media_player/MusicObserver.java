package com.jieli.audio.media_player;

import java.util.List;

/**
 * Told on the main thread when the phone's music list changes.
 */
public interface MusicObserver {
    /**
     * Runs on the main thread, so keep the work here short.
     */
    void onChange(List<Music> dataList);
}

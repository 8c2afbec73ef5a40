package com.jieli.ac692x_case.common.playcontroller;

/**
 * Play events, on the main thread; override what you need. Times are in ms.
 */
public class PlayControlCallback {
    public void onPlayStateChange(boolean isPlay) {
    }

    /** mode: PlayControlImpl.getMode() */
    public void onModeChange(int mode) {
    }

    public void onTimeChange(int current, int total) {
    }

    public void onTitleChange(String title) {
    }

    public void onArtistChange(String name) {
    }

    /**
     * volume runs from 0 to max, the speaker's maximum.
     */
    public void onVolumeChange(int volume, int max) {
    }

    public void onDownloadStateChange(boolean isDownload) {
    }

    /**
     * Null when there is no cover; DevicePlayControlImpl always sends null.
     */
    public void onCoverChange(String coverUrl) {
    }
}

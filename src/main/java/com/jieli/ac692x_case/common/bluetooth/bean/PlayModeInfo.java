/*
 * Wraps a single play-mode byte, set at construction and changeable through setPlayMode.
 */
package com.jieli.ac692x_case.common.bluetooth.bean;

public class PlayModeInfo {
    private byte playMode;

    public PlayModeInfo(byte mode) {
        this.playMode = mode;
    }

    public byte getPlayMode() {
        return playMode;
    }

    public void setPlayMode(byte playMode) {
        this.playMode = playMode;
    }
}

/*
 * Plain holder for FM state: a play flag, a channel byte, a float frequency and a mode byte. Its
 * accessors store and return values unchanged, and toString prints them for logging.
 */
package com.jieli.ac692x_case.common.bluetooth.bean;

public class FmStatusInfo {
    private boolean isPlay;
    /**
     * Signed byte, so channel numbers above 127 read back negative unless masked with 0xFF.
     */
    private byte channle;
    private float freq;
    private byte mode;

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public byte getChannle() {
        return channle;
    }

    public void setChannle(byte channle) {
        this.channle = channle;
    }

    public float getFreq() {
        return freq;
    }

    public void setFreq(float freq) {
        this.freq = freq;
    }

    @Override
    public String toString() {
        return "FmStatusInfo{" +
                "isPlay=" + isPlay +
                ", channle=" + channle +
                ", freq=" + freq +
                ", mode=" + mode +
                '}';
    }
}

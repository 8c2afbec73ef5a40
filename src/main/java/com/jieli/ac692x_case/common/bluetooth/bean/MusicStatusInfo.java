/*
 * Plain holder for music playback state: whether it is playing, the current position, the total
 * length and the current device index. It is filled either all at once through the four-argument
 * constructor or field by field through the setters.
 */
package com.jieli.ac692x_case.common.bluetooth.bean;

public class MusicStatusInfo {
    private boolean isPlay;
    private int currentTime;
    private int totalTime;
    /**
     * Signed byte; values above 127 read back negative.
     */
    private byte currentDev;

    /**
     * initialize MusicStatusInfo
     *
     * @param isPlay      is playing
     * @param currentTime current position
     * @param totalTime   total time
     * @param currentDev  current DEV IDX
     */
    public MusicStatusInfo(boolean isPlay, int currentTime, int totalTime, byte currentDev) {
        this.isPlay = isPlay;
        this.currentTime = currentTime;
        this.totalTime = totalTime;
        this.currentDev = currentDev;
    }

    /**
     * Leaves every field at its Java default (not playing, both times 0, device index 0) until the
     * setters are called.
     */
    public MusicStatusInfo() {

    }

    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public byte getCurrentDev() {
        return currentDev;
    }

    public void setCurrentDev(byte currentDev) {
        this.currentDev = currentDev;
    }

    @Override
    public String toString() {
        return "MusicStatusInfo{" +
                "isPlay=" + isPlay +
                ", currentTime=" + currentTime +
                ", totalTime=" + totalTime +
                ", currentDev=" + currentDev +
                '}';
    }
}

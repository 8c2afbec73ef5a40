/*
 * Holds a volume and its maximum.
 */
package com.jieli.ac692x_case.common.bluetooth.bean;

public class VolumeInfo {
    private int volume;
    private int max;
    public VolumeInfo(){

    }
    /**
     * Leaves max at 0.
     */
    public VolumeInfo(int volume){
        this.volume=volume;
    }

    /**
     * Takes max first and volume second, the reverse of the field order above.
     */
    public VolumeInfo(int max,int volume){
        this.max=max;
        this.volume=volume;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}

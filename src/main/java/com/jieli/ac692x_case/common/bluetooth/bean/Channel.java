package com.jieli.ac692x_case.common.bluetooth.bean;

/**
 * One saved FM channel: its index on the speaker and its frequency in MHz.
 */
public class Channel {
    /**
     * A signed Java byte, so a speaker index above 127 reads back negative here.
     */
    private byte index;
    private float freq;

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public float getFreq() {
        return freq;
    }

    public void setFreq(float freq) {
        this.freq = freq;
    }

    @Override
    public String toString() {
        return "Channel{index=" + index + ", freq=" + freq + '}';
    }
}

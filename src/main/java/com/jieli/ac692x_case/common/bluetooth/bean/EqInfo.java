package com.jieli.ac692x_case.common.bluetooth.bean;

/**
 * EQ preset mode and the gain of each band.
 */
public class EqInfo {
    private byte mode;
    /**
     * One gain per band; the array is kept as given, not copied.
     */
    private byte[] value;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}

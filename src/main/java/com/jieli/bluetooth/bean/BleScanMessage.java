package com.jieli.bluetooth.bean;

/**
 * BLE扫描信息: the raw advertising record and the signal strength of a scan hit.
 */
public class BleScanMessage {
    private final byte[] rawData;
    private final int rssi;

    public BleScanMessage(byte[] rawData, int rssi) {
        // The array is kept as given; later changes by the caller show through getRawData.
        this.rawData = rawData;
        this.rssi = rssi;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public int getRssi() {
        return rssi;
    }
}

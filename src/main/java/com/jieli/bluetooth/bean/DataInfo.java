package com.jieli.bluetooth.bean;

/**
 * 接收数据: type 1 = bytes received from the device (one notification or SPP read).
 */
public class DataInfo {
    /**
     * Starts at 0 until setType is called; only 1 is given a meaning here.
     */
    private int type;
    private byte[] recvData;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getRecvData() {
        return recvData;
    }

    public void setRecvData(byte[] recvData) {
        this.recvData = recvData;
    }
}

/*
 * Keeps the raw bytes of a command reply. The setter stores the array reference as given, with no
 * copy and no parsing.
 */
package com.jieli.bluetooth.bean.base;

import java.util.Arrays;

/**
 * 基本命令响应
 */
public class BaseResponse {
    /**
     * 原始数据
     */
    private byte[] rawData;

    public void setRawData(byte[] data) {
        this.rawData = data;
    }

    public byte[] getRawData() {
        return rawData;
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "rawData=" + Arrays.toString(rawData) +
                '}';
    }
}

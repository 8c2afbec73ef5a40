package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * 自定义命令参数: raw bytes, sent as the param data.
 */
public class CustomParam extends BaseParameter {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        // Keeps getData and the param bytes sent pointing at the same array.
        setParamData(data);
    }
}

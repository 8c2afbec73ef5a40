/*
 * Encodes the transport choice as a single byte; the int is cast, so only its low 8 bits are sent.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * 通讯方式参数: way 0 = BLE, 1 = SPP (BluetoothOption.PREFER_*).
 */
public class NotifyCommunicationWayParam extends BaseParameter {

    public NotifyCommunicationWayParam(int way) {
        setParamData(new byte[]{(byte) way});
    }
}

/*
 * Command 0x03 with no parameter; its reply is a plain CommonResponse.
 */
package com.jieli.bluetooth.bean.command;

/**
 * 请求设备断开经典蓝牙 (opcode 0x03).
 */
public class DisconnectClassicBluetoothCmd extends CommonCmd {

    public DisconnectClassicBluetoothCmd() {
        super(0x03, "DisconnectClassicBluetoothCmd", null);
    }
}

/*
 * Command 0x04 with no parameter, sent as a CommonCmd with a plain reply.
 */
package com.jieli.bluetooth.bean.command;

/**
 * 唤醒设备经典蓝牙 (opcode 0x04).
 */
public class NotifyClassicBluetoothWakeUpCmd extends CommonCmd {

    public NotifyClassicBluetoothWakeUpCmd() {
        super(0x04, "NotifyClassicBluetoothWakeUpCmd", null);
    }
}

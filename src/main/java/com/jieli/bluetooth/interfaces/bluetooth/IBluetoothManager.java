package com.jieli.bluetooth.interfaces.bluetooth;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.CommandBase;

/**
 * 蓝牙管理接口: what BluetoothOperationImpl and DataHandler use of the manager.
 */
public interface IBluetoothManager {
    /**
     * The callback fires once, on the main thread, with either the reply or an error (timeout,
     * send failure, bad reply or release).
     */
    void sendCommandAsync(CommandBase cmd, int timeoutMs, CommandCallback callback);

    /**
     * Encodes cmd as a response frame with its own sn and status. No callback.
     */
    void sendCommandResponse(CommandBase cmd);

    /** One encoded frame to the connected device (GATT or SPP); false if no link or the write failed. */
    boolean writeDataToDevice(byte[] data);

    /** A device-originated command, for every listener's onDeviceCommand. */
    void onDeviceCommand(CommandBase cmd);

    BluetoothOption getBluetoothOption();
}

/*
 * Receives Bluetooth events: adapter and discovery state, found devices, bond and connection
 * state, A2DP, HFP and SPP profile states, and the commands, data and voice data that arrive from
 * a device, plus errors. Of the status codes, only those of onConnection are documented here.
 */
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;

/**
 * 蓝牙事件监听
 */
public interface IBluetoothEventListener {
    void onAdapterStatus(boolean bEnabled, boolean bHasBle);

    void onDiscoveryStatus(boolean bBle, boolean bStart);

    void onDiscovery(BluetoothDevice device);

    /**
     * Overload of onDiscovery that also carries the scan message parsed for the device.
     */
    void onDiscovery(BluetoothDevice device, BleScanMessage msg);

    void onShowDialog(BluetoothDevice device, BleScanMessage msg);

    void onBondStatus(BluetoothDevice device, int status);

    /** 0 disconnected, 1 connected, 2 failed, 3 connecting, 4 already connected */
    void onConnection(BluetoothDevice device, int status);

    void onA2dpStatus(BluetoothDevice device, int status);

    void onHfpStatus(BluetoothDevice device, int status);

    void onSppStatus(BluetoothDevice device, int status);

    void onDeviceCommand(BluetoothDevice device, CommandBase cmd);

    void onDeviceData(BluetoothDevice device, byte[] data);

    void onDeviceVoiceData(BluetoothDevice device, byte[] data);

    void onDeviceVadEnd(BluetoothDevice device);

    void onError(BaseError error);
}

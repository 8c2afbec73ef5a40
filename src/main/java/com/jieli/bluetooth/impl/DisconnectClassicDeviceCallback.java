/*
 * Handles the reply to the classic-disconnect command: a zero status waits one second on the main
 * handler, then either starts a BR/EDR profile connection to the cached EDR device when BLE is in
 * use or sends the communication way for the device; a non-zero status or a send error ends in a
 * connection-failure callback.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;

/**
 * 关闭经典蓝牙连接回调
 */
class DisconnectClassicDeviceCallback implements CommandCallback {
    final BluetoothOperationImpl impl;
    final BluetoothDevice device;

    DisconnectClassicDeviceCallback(BluetoothOperationImpl impl, BluetoothDevice device) {
        this.impl = impl;
        this.device = device;
    }
    @Override
    public void onCommandResponse(CommandBase cmd) {
        JL_Log.i(impl.TAG, "-disconnectClassicBluetoothDeviceAndReconnect- status : " + cmd.getStatus());
        if (cmd.getStatus() == 0) {
            // The one-second delay runs the follow-up on the main thread.
            CommonUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The cached EDR device may be null: the BLE branch passes it on as is, while
                    // the other branch turns null into an empty address.
                    BluetoothDevice edrDevice = impl.getCacheEdrDevice(device);
                    if (impl.isUseBle()) {
                        JL_Log.i(impl.TAG, "-disconnectClassicBluetoothDeviceAndReconnect- startConnectByBreProfiles");
                        impl.startConnectByBreProfiles(edrDevice);
                        return;
                    }
                    JL_Log.w(impl.TAG, "-disconnectClassicBluetoothDeviceAndReconnect- notifyDeviceCommunicationWay...");
                    // The original device stays the target; only the address comes from the EDR
                    // device.
                    impl.sendCommunicationWay(device, null == edrDevice ? "" : edrDevice.getAddress(), false);
                }
            }, 1000);
        } else {
            JL_Log.i(impl.TAG, "-disconnectClassicBluetoothDeviceAndReconnect- response failed. status : " + cmd.getStatus());
            impl.callbackConnectFailedAndReason(device, new BaseError(2, 8197, "classic bluetooth is connected."));
        }
    }

    @Override
    public void onErrCode(BaseError error) {
        JL_Log.w(impl.TAG, "-disconnectClassicBluetoothDeviceAndReconnect- error : " + error);
        // A command that could not be sent gets a different error than a non-zero status.
        impl.callbackConnectFailedAndReason(device, new BaseError(3, 12290, "send cmd failed."));
    }
}

/*
 * Reacts to the reply to the communication-way notice. A zero status does nothing more while BLE
 * is in use; otherwise the path depends on the mandatory-update flag and on whether the device
 * counts as BLE under the current option. A BLE device is cleared as the connected device and,
 * after 500 ms on the main handler, either handed to the reconnect manager for a fast OTA connect
 * or reconnected over SPP at the given address; a non-BLE device is reported at once. A non-zero
 * status or a send error reports a connection failure.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;

/**
 * 通知设备当前通讯方式回调
 */
class NotifyDeviceCommunicationWayCallback implements CommandCallback {
    final BluetoothOperationImpl impl;
    /**
     * Chooses between the upgrade reconnect path and the ordinary SPP path.
     */
    final boolean isMandatoryUpdate;
    final BluetoothDevice device;
    /**
     * Target address for the reconnect after a BLE device is dropped; the non-BLE branches do not
     * read it.
     */
    final String address;

    NotifyDeviceCommunicationWayCallback(BluetoothOperationImpl impl, boolean isMandatoryUpdate, BluetoothDevice device, String address) {
        this.impl = impl;
        this.isMandatoryUpdate = isMandatoryUpdate;
        this.device = device;
        this.address = address;
    }

    @Override
    public void onCommandResponse(CommandBase cmd) {
        if (cmd.getStatus() == 0) {
            JL_Log.i(impl.TAG, "-notifyDeviceCommunicationWay- isUseBle : " + impl.isUseBle() + " :>:>:> isMandatoryUpdate : " + isMandatoryUpdate);
            // While BLE is the transport, neither branch below runs.
            if (impl.isUseBle()) return;
            if (isMandatoryUpdate) {
                if (BluetoothUtil.isBleDevice(device, impl.mBluetoothOption)) {
                    CommonUtil.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JL_Log.w(impl.TAG, "-notifyDeviceCommunicationWay- re-connect spp to upgrade.");
                            // Order matters here: the connected device is cleared, the reconnect
                            // manager gets its address and waiting-for-update flag, and only then
                            // is the fast connect task started.
                            impl.setConnectedDevice(null);
                            impl.mReConnectManager.setReconnectAddress(address);
                            impl.mReConnectManager.setWaitingForUpdate(true);
                            impl.mReConnectManager.otaFastConnectTask();
                        }
                    }, 500);
                } else {
                    // A non-BLE device skips the reconnect: it becomes the connected device and
                    // status 1 is reported immediately.
                    impl.setConnectedDevice(device);
                    impl.notifyConnectionStatus(device, 1);
                }

            } else {
                if (BluetoothUtil.isBleDevice(device, impl.mBluetoothOption)) {
                    CommonUtil.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JL_Log.w(impl.TAG, "-notifyDeviceCommunicationWay- connect spp, reset mConnectedDevice.");
                            impl.setConnectedDevice(null);
                            // mConnectingDevice is replaced by the remote device for address
                            // before connectSPPDevice reads it.
                            impl.updateConnectingDevice(impl.getRemoteDevice(address));
                            impl.connectSPPDevice(impl.mConnectingDevice);
                        }
                    }, 500);
                } else {
                    // For non-BLE devices without a mandatory update, status 1 goes through
                    // onSppStatus rather than notifyConnectionStatus.
                    impl.onSppStatus(device, 1);
                }
            }
        } else {
            JL_Log.i(impl.TAG, "-notifyDeviceCommunicationWay- status : " + cmd.getStatus());
            impl.callbackConnectFailedAndReason(device, new BaseError(3, 12292, "response is error."));
        }
    }

    @Override
    public void onErrCode(BaseError error) {
        JL_Log.w(impl.TAG, "-notifyDeviceCommunicationWay- onErrCode >>>>> " + error);
        impl.callbackConnectFailedAndReason(device, new BaseError(3, 12290, "send cmd failed."));
    }
}

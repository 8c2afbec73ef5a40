/*
 * Puts one BluetoothOperationImpl behind the IBluetoothManager interface, so app code can toggle
 * the adapter, scan, connect, disconnect and exchange commands without touching that object
 * directly. Most methods forward straight to it, and it also holds the adapter and the current
 * BluetoothOption. Commands and responses leave through the DataHandler bound to this manager. Raw
 * bytes leave through writeDataToDevice, which chooses SPP or GATT. Incoming device commands go
 * back to the operation object together with the currently connected device.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.constant.BluetoothConstant;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothManager;
import com.jieli.bluetooth.tool.DataHandler;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.utils.BluetoothUtil;

/**
 * 蓝牙管理: the app's entry to the SDK; owns the BluetoothOperationImpl.
 */
public class JL_BluetoothManager implements IBluetoothManager {
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully built instance,
     * which double-checked locking needs.
     */
    private static volatile JL_BluetoothManager sInstance;
    private final BluetoothOperationImpl mOperation;

    private JL_BluetoothManager(Context context) {
        mOperation = new BluetoothOperationImpl(context, this);
    }

    public static JL_BluetoothManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (JL_BluetoothManager.class) {
                // Only the context from the first call is used; contexts passed on later calls are
                // ignored.
                if (sInstance == null) sInstance = new JL_BluetoothManager(context);
            }
        }
        return sInstance;
    }

    public BluetoothBleConnect getBluetoothOperation() {
        return mOperation;
    }

    public void configure(BluetoothOption option) {
        // A null option leaves the current one in place.
        if (option != null) mOperation.mBluetoothOption = option;
    }

    @Override
    public BluetoothOption getBluetoothOption() {
        return mOperation.mBluetoothOption;
    }

    /** Switches the adapter; the system reports the new state through ACTION_STATE_CHANGED. */
    public boolean openOrCloseBluetooth(boolean enable) {
        BluetoothAdapter adapter = mOperation.mBluetoothAdapter;
        if (adapter == null) return false;
        // Already in the requested state counts as success, without calling enable or disable
        // again.
        if (adapter.isEnabled() == enable) return true;
        return enable ? adapter.enable() : adapter.disable();
    }

    public boolean isBluetoothEnabled() {
        return mOperation.isBluetoothEnabled();
    }

    public void scan(int timeoutMs) {
        mOperation.startBLEScan(timeoutMs);
    }

    public void stopScan() {
        mOperation.stopBLEScan();
        // Both the BLE scan and the device scan are stopped, whichever of them is running.
        mOperation.stopDeviceScan();
    }

    public void connect(BluetoothDevice device) {
        mOperation.connectBtDevice(device);
    }

    public void disconnect() {
        mOperation.disconnectBtDevice(getConnectedDevice());
    }

    public boolean fastConnect() {
        return mOperation.fastConnect();
    }

    public void clearHistoryDeviceRecord() {
        DeviceAddrManager.getInstance().clearHistoryDeviceList();
    }

    public BluetoothDevice getConnectedDevice() {
        return mOperation.getConnectedDevice();
    }

    public void addEventListener(IBluetoothEventListener listener) {
        mOperation.registerEventListener(listener);
    }

    public void removeEventListener(IBluetoothEventListener listener) {
        mOperation.unregisterEventListener(listener);
    }

    @Override
    public void sendCommandAsync(CommandBase cmd, int timeoutMs, CommandCallback callback) {
        DataHandler.getInstance(this).sendCommand(cmd, timeoutMs, callback);
    }

    @Override
    public void sendCommandResponse(CommandBase cmd) {
        DataHandler.getInstance(this).sendResponse(cmd);
    }

    /** Over SPP when that is the connected link, else to UUID_WRITE over GATT. */
    @Override
    public boolean writeDataToDevice(byte[] data) {
        BluetoothDevice device = getConnectedDevice();
        // With nothing connected, no write is tried and false is returned.
        if (device == null) return false;
        // If the connected device equals the SPP-connected one, SPP is the active link, so the
        // bytes go there.
        if (BluetoothUtil.deviceEquals(mOperation.getConnectedSPPDevice(), device)) {
            return mOperation.writeDataToSppDevice(device, data);
        }
        // The BLE write returns a status code, and only 0 is reported as success.
        return mOperation.writeDataToBLEDevice(device, BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_WRITE, data) == 0;
    }

    @Override
    public void onDeviceCommand(CommandBase cmd) {
        // Null commands are dropped rather than forwarded.
        if (cmd != null) mOperation.onDeviceCommand(getConnectedDevice(), cmd);
    }
}

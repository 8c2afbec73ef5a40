package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.impl.BluetoothBleConnect;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 回连管理: a queue of bonded devices tried one at a time, the last-device fast connect and the
 * OTA reconnect by address.
 */
public class DeviceReConnectManager {
    private static volatile DeviceReConnectManager sInstance;
    private final BluetoothBleConnect mOperation;
    private final List<BluetoothDevice> mTasks = new ArrayList<>();
    private BluetoothDevice mTaskDevice;
    private String mReconnectAddress;
    private boolean isWaitingForUpdate;
    private boolean isEnterUpdateMode;

    private DeviceReConnectManager(BluetoothBleConnect operation) {
        mOperation = operation;
    }

    /**
     * The operation from the first call is kept and later ones are ignored.
     */
    public static DeviceReConnectManager getInstance(BluetoothBleConnect operation) {
        if (sInstance == null) {
            synchronized (DeviceReConnectManager.class) {
                if (sInstance == null) sInstance = new DeviceReConnectManager(operation);
            }
        }
        return sInstance;
    }

    public synchronized boolean isNeedReconnect() {
        return mTaskDevice != null || !mTasks.isEmpty();
    }

    public synchronized void stopReconnectTask() {
        mTasks.clear();
        mTaskDevice = null;
    }

    public synchronized void addBoundDeviceTask(BluetoothDevice device) {
        // A device already queued (by BluetoothUtil.deviceEquals) is not added again, and null is
        // ignored.
        for (BluetoothDevice task : mTasks) {
            if (BluetoothUtil.deviceEquals(task, device)) return;
        }
        if (device != null) mTasks.add(device);
    }

    /**
     * Ends the current task (it connected, failed, or restart asks for it) and, once the caller's
     * event is handled, connects the next queued device while nothing is connected or connecting.
     */
    public synchronized void tryToStartBleBondDeviceRecConnect(boolean restart) {
        // Clears the current task at once, so checkIsTaskDevice is false before the next one
        // starts.
        mTaskDevice = null;
        // Posted so the caller's connection event finishes first. The checks below run at post
        // time.
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                BluetoothDevice next;
                synchronized (DeviceReConnectManager.this) {
                    // Does nothing while a task runs, the adapter is off, or a device is connected
                    // or connecting. The queue stays for a later call.
                    if (mTasks.isEmpty() || mTaskDevice != null || !mOperation.isBluetoothEnabled()
                            || mOperation.getConnectedDevice() != null || mOperation.isConnecting()) return;
                    // Tasks run in FIFO order. A device that fails is not requeued here.
                    next = mTaskDevice = mTasks.remove(0);
                }
                mOperation.connectBtDevice(next);
            }
        });
    }

    public synchronized boolean checkIsTaskDevice(BluetoothDevice device) {
        return BluetoothUtil.deviceEquals(mTaskDevice, device);
    }

    /** Connects the cached (last connected) device. */
    public void fastConnectTask() {
        // Nothing is connected when no device is returned for the cached address.
        BluetoothDevice device = mOperation.getRemoteDevice(DeviceAddrManager.getInstance().getCacheBleDeviceAddr());
        if (device != null) mOperation.connectBtDevice(device);
    }

    /** Connects the device at the reconnect address (classic, so over SPP) for the upgrade. */
    public void otaFastConnectTask() {
        BluetoothDevice device = mOperation.getRemoteDevice(mReconnectAddress);
        if (device != null) mOperation.connectBtDevice(device);
    }

    public void setReconnectAddress(String address) {
        mReconnectAddress = address;
    }

    /** The device is at the reconnect address, or mapped to it. */
    public boolean checkIsReconnectDevice(BluetoothDevice device) {
        if (device == null || mReconnectAddress == null) return false;
        // Matches the reconnect address directly or through the BLE/EDR mapping in
        // DeviceAddrManager.
        return mReconnectAddress.equals(device.getAddress())
                || mReconnectAddress.equals(DeviceAddrManager.getInstance().getDeviceAddr(device.getAddress()));
    }

    public boolean isWaitingForUpdate() {
        return isWaitingForUpdate;
    }

    public void setWaitingForUpdate(boolean waitingForUpdate) {
        isWaitingForUpdate = waitingForUpdate;
    }

    public boolean isEnterUpdateMode() {
        return isEnterUpdateMode;
    }

    public void setEnterUpdateMode(boolean enterUpdateMode) {
        isEnterUpdateMode = enterUpdateMode;
    }
}

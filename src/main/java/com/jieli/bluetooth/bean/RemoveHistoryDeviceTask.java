/*
 * Bundles one history-removal request into a fixed record: the history entry, its Bluetooth
 * device, the device it maps to, and the callback that gets the result. All fields are final and
 * set once by the constructor, so a queued task reads the same later. None of the arguments is
 * checked for null.
 */
package com.jieli.bluetooth.bean;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.IActionCallback;

/**
 * 删除历史设备任务: the record, its device, the mapped device and the caller's callback.
 */
public class RemoveHistoryDeviceTask {
    private final HistoryBluetoothDevice historyBluetoothDevice;
    private final BluetoothDevice historyDevice;
    private final BluetoothDevice mappedDevice;
    /**
     * The result goes here, typed with the history entry.
     */
    private final IActionCallback<HistoryBluetoothDevice> callback;

    public RemoveHistoryDeviceTask(HistoryBluetoothDevice history, BluetoothDevice historyDevice,
                                   BluetoothDevice mappedDevice, IActionCallback<HistoryBluetoothDevice> callback) {
        this.historyBluetoothDevice = history;
        this.historyDevice = historyDevice;
        this.mappedDevice = mappedDevice;
        this.callback = callback;
    }

    public HistoryBluetoothDevice getHistoryBluetoothDevice() {
        return historyBluetoothDevice;
    }

    public BluetoothDevice getHistoryDevice() {
        return historyDevice;
    }

    public BluetoothDevice getMappedDevice() {
        return mappedDevice;
    }

    public IActionCallback<HistoryBluetoothDevice> getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        // The callback is left out of the string, so logging a task does not print the caller's
        // object.
        return "RemoveHistoryDeviceTask{history=" + historyBluetoothDevice + ", historyDevice=" + historyDevice
                + ", mappedDevice=" + mappedDevice + '}';
    }
}

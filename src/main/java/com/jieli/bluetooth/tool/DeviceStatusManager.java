/*
 * Holds one DeviceStatus per device address in a concurrent map: target info, low-power, auth and
 * auth-progress flags. Readers return null or false for a device never updated and create nothing,
 * while each update creates the entry on first use. removeDeviceStatus forgets all of a device's
 * state at once.
 */
package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.DeviceStatus;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备状态管理: one DeviceStatus per device address.
 */
public class DeviceStatusManager {
    private static volatile DeviceStatusManager sInstance;
    /**
     * Keyed by address string, so different BluetoothDevice objects with one address share a
     * status.
     */
    private final Map<String, DeviceStatus> mStatus = new ConcurrentHashMap<>();

    public static DeviceStatusManager getInstance() {
        if (sInstance == null) {
            synchronized (DeviceStatusManager.class) {
                if (sInstance == null) sInstance = new DeviceStatusManager();
            }
        }
        return sInstance;
    }

    public DeviceStatus getDeviceStatus(BluetoothDevice device) {
        // A null device yields null.
        return device == null ? null : mStatus.get(device.getAddress());
    }

    /**
     * Looks the entry up and inserts a new one if absent; callers pass a non-null device.
     */
    private DeviceStatus obtain(BluetoothDevice device) {
        DeviceStatus status = mStatus.get(device.getAddress());
        if (status == null) {
            status = new DeviceStatus();
            mStatus.put(device.getAddress(), status);
        }
        return status;
    }

    public TargetInfoResponse getDeviceInfo(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        return status == null ? null : status.getTargetInfo();
    }

    public void updateDeviceTargetInfo(BluetoothDevice device, TargetInfoResponse info) {
        if (device != null) obtain(device).setTargetInfo(info);
    }

    public boolean isMandatoryUpgrade(BluetoothDevice device) {
        TargetInfoResponse info = getDeviceInfo(device);
        // Only a flag value of 1 counts as mandatory; missing info gives false.
        return info != null && info.getMandatoryUpgradeFlag() == 1;
    }

    public boolean isEnterLowPowerMode(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        return status != null && status.isEnterLowPowerMode();
    }

    public void updateDeviceIsEnterLowPowerMode(BluetoothDevice device, boolean enter) {
        if (device != null) obtain(device).setEnterLowPowerMode(enter);
    }

    public boolean isAuthBtDevice(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        return status != null && status.isAuth();
    }

    public void updateDeviceIsAuth(BluetoothDevice device, boolean isAuth) {
        if (device != null) obtain(device).setAuth(isAuth);
    }

    public boolean isAuthProgressResult(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        return status != null && status.isAuthProgressResult();
    }

    public void updateAuthProgressResult(BluetoothDevice device, boolean result) {
        if (device != null) obtain(device).setAuthProgressResult(result);
    }

    public void removeDeviceStatus(BluetoothDevice device) {
        // Drops every stored flag and the target info, so later reads give null or false.
        if (device != null) mStatus.remove(device.getAddress());
    }
}

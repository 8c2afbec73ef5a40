/*
 * Static helpers over Android's Bluetooth API. They format a device for logs, treat LE and
 * dual-mode devices as BLE, and match a device with its partner through DeviceAddrManager's
 * address map. They also look a device up in the cached history list and gather the devices the
 * system reports as connected. Matching and the history lookup both use the same mapping, so a
 * device counts when either its own address or its mapped address fits.
 */
package com.jieli.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.tool.DeviceAddrManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙工具
 */
public class BluetoothUtil {

    public static String printBtDeviceInfo(BluetoothDevice device) {
        // A null device gives the text "null", so log lines never throw.
        if (device == null) return "null";
        return "[" + device.getName() + ", " + device.getAddress() + ", type " + device.getType()
                + ", bond " + device.getBondState() + "]";
    }

    /** LE or dual-mode, as the connect routing does; the option does not change it. */
    public static boolean isBleDevice(BluetoothDevice device, BluetoothOption option) {
        if (device == null) return false;
        int type = device.getType();
        // Only classic-only and unknown types return false.
        return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL;
    }

    public static boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        // Compares MAC addresses rather than object identity.
        return a != null && b != null && a.getAddress().equals(b.getAddress());
    }

    /** Same device, or b is a's mapped BLE<->EDR partner. */
    public static boolean isMatchDevice(BluetoothDevice a, BluetoothDevice b) {
        if (a == null || b == null) return false;
        // The mapping is looked up only from a's address, so b matches when it is a's registered
        // partner, not the other way round.
        return deviceEquals(a, b) || b.getAddress().equals(DeviceAddrManager.getInstance().getDeviceAddr(a.getAddress()));
    }

    /** The history entry for the device's address or its mapped address, as a device. */
    public static BluetoothDevice findDeviceFromHistoryList(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (device == null || adapter == null) return null;
        DeviceAddrManager manager = DeviceAddrManager.getInstance();
        // If the mapping yields null, addr.equals(null) is false, and only the device's own
        // address can match.
        String mapped = manager.getDeviceAddr(device.getAddress());
        for (HistoryBluetoothDevice history : manager.getCacheBleDeviceList()) {
            String addr = history.getAddress();
            if (addr != null && (addr.equals(device.getAddress()) || addr.equals(mapped))
                    && BluetoothAdapter.checkBluetoothAddress(addr)) {
                return adapter.getRemoteDevice(addr);
            }
        }
        return null;
    }

    /** GATT-connected devices plus bonded devices with a live ACL link; null without an adapter. */
    public static List<BluetoothDevice> getSystemConnectedBtDeviceList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Context context = CommonUtil.getMainContext();
        // Returns null, not an empty list, when there is no adapter, no context has been set yet,
        // or Bluetooth is off.
        if (adapter == null || context == null || !adapter.isEnabled()) return null;
        List<BluetoothDevice> list = new ArrayList<>();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) list.addAll(manager.getConnectedDevices(BluetoothProfile.GATT));
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Skips devices already listed as GATT-connected, so a device appears once;
            // BluetoothDevice.equals compares addresses.
            if (!list.contains(device) && isAclConnected(device)) list.add(device);
        }
        return list;
    }

    // BluetoothDevice.isConnected() is hidden
    private static boolean isAclConnected(BluetoothDevice device) {
        try {
            // Any reflection failure reads as not connected.
            return (Boolean) BluetoothDevice.class.getMethod("isConnected").invoke(device);
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Keeps device addresses in SharedPreferences: a map from BLE address to classic (EDR) address, a
 * history list of devices, the last BLE address and a saved priority. The map and history are read
 * once as Gson JSON in the constructor, and each change writes the whole structure back with
 * apply. Map and history access is synchronized on the instance, while the cached address and
 * priority go straight to preferences without a lock.
 */
package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备地址管理: history list, BLE->EDR address map, cached (last) device and cached priority,
 * kept in SharedPreferences.
 */
public class DeviceAddrManager {
    private static final String PREFS = "jl_device_addr";
    private static final String KEY_MAP = "addr_map";
    private static final String KEY_HISTORY = "history";
    private static final String KEY_CACHE_ADDR = "cache_ble_addr";
    private static final String KEY_PRIORITY = "cache_priority";
    /**
     * Created lazily with double-checked locking; volatile makes the built instance visible to
     * other threads.
     */
    private static volatile DeviceAddrManager sInstance;
    private final Gson mGson = new Gson();
    private final SharedPreferences mPrefs;
    /**
     * The key is the BLE address and the value the EDR address; putDeviceAddr keeps each EDR
     * address under only one key.
     */
    private final Map<String, String> mAddrMap;
    private final List<HistoryBluetoothDevice> mHistory;

    /** result 1 = saved; 2 = the EDR address was mapped to another BLE address (getReplaceBleAddr); 0 = invalid */
    public static class SaveAddrResult {
        private final int result;
        private final String replaceBleAddr;

        SaveAddrResult(int result, String replaceBleAddr) {
            this.result = result;
            this.replaceBleAddr = replaceBleAddr;
        }

        public int getResult() {
            return result;
        }

        public String getReplaceBleAddr() {
            return replaceBleAddr;
        }
    }

    private DeviceAddrManager() {
        mPrefs = CommonUtil.getMainContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With no stored value Gson yields null, which the empty defaults below handle.
        Map<String, String> map = mGson.fromJson(mPrefs.getString(KEY_MAP, null), new TypeToken<HashMap<String, String>>() {
        }.getType());
        List<HistoryBluetoothDevice> list = mGson.fromJson(mPrefs.getString(KEY_HISTORY, null), new TypeToken<ArrayList<HistoryBluetoothDevice>>() {
        }.getType());
        mAddrMap = map == null ? new HashMap<String, String>() : map;
        mHistory = list == null ? new ArrayList<HistoryBluetoothDevice>() : list;
    }

    public static DeviceAddrManager getInstance() {
        if (sInstance == null) {
            synchronized (DeviceAddrManager.class) {
                if (sInstance == null) sInstance = new DeviceAddrManager();
            }
        }
        return sInstance;
    }

    /** The mapped address in either direction (BLE -> EDR, EDR -> BLE), or null. */
    public synchronized String getDeviceAddr(String addr) {
        if (TextUtils.isEmpty(addr)) return null;
        // First treats addr as a BLE key, then scans the values for it as an EDR address. For
        // example, {A: E} gives E for A and A for E.
        String edr = mAddrMap.get(addr);
        if (edr != null) return edr;
        for (Map.Entry<String, String> entry : mAddrMap.entrySet()) {
            if (addr.equals(entry.getValue())) return entry.getKey();
        }
        return null;
    }

    public synchronized SaveAddrResult putDeviceAddr(String bleAddr, String edrAddr) {
        if (TextUtils.isEmpty(bleAddr) || TextUtils.isEmpty(edrAddr)) return new SaveAddrResult(0, null);
        String oldBle = null;
        // Iterates a copy because entries are removed during the loop. For example, with {A: E},
        // put(B, E) removes A, stores {B: E} and returns result 2 with A, while put(A, E) on {A:
        // E} returns 1.
        for (Map.Entry<String, String> entry : new ArrayList<>(mAddrMap.entrySet())) {
            if (edrAddr.equals(entry.getValue()) && !bleAddr.equals(entry.getKey())) {
                oldBle = entry.getKey();
                mAddrMap.remove(oldBle);
            }
        }
        // Overwrites any earlier EDR address stored for the same BLE address.
        mAddrMap.put(bleAddr, edrAddr);
        saveMap();
        return new SaveAddrResult(oldBle == null ? 1 : 2, oldBle);
    }

    /** Removes the mapping that holds this address on either side. */
    public synchronized void removeDeviceAddr(String addr) {
        if (addr == null) return;
        mAddrMap.remove(addr);
        // values().remove drops the first entry whose value is addr.
        mAddrMap.values().remove(addr);
        saveMap();
    }

    public String getCacheBleDeviceAddr() {
        return mPrefs.getString(KEY_CACHE_ADDR, null);
    }

    public void saveCacheBleDeviceAddr(BluetoothDevice device) {
        // A null device leaves the cached address unchanged.
        if (device != null) saveBleAddress(device.getAddress());
    }

    public void saveBleAddress(String addr) {
        // A null addr clears the key, because SharedPreferences treats putString with null as a
        // remove.
        mPrefs.edit().putString(KEY_CACHE_ADDR, addr).apply();
    }

    public void removeCacheBluetoothDeviceAddr() {
        mPrefs.edit().remove(KEY_CACHE_ADDR).apply();
    }

    /** Adds the device to the history list, or refreshes its record. */
    public synchronized void saveBluetoothDeviceAddr(BluetoothDevice device) {
        if (device == null) return;
        // A fresh record replaces the old one whole, so only name, type and address are set on it.
        HistoryBluetoothDevice history = new HistoryBluetoothDevice();
        history.setName(device.getName());
        history.setType(device.getType());
        history.setAddress(device.getAddress());
        int index = isContains(mHistory, device.getAddress());
        if (index >= 0) {
            mHistory.set(index, history);
        } else {
            mHistory.add(history);
        }
        saveHistory();
    }

    /** A copy of the history list. */
    public synchronized List<HistoryBluetoothDevice> getCacheBleDeviceList() {
        // Callers can change the returned list without touching mHistory, but the records
        // themselves are shared.
        return new ArrayList<>(mHistory);
    }

    /**
     * Returns the index of the first record with this address, skipping null records, or -1 if
     * there is none or an argument is null. It works on any list and takes no lock.
     */
    public int isContains(List<HistoryBluetoothDevice> list, String address) {
        if (list == null || address == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && address.equals(list.get(i).getAddress())) return i;
        }
        return -1;
    }

    public synchronized void syncHistoryBluetoothDeviceRecord(List<HistoryBluetoothDevice> list) {
        // Replaces the whole history; a null list leaves it empty.
        mHistory.clear();
        if (list != null) mHistory.addAll(list);
        saveHistory();
    }

    public synchronized void clearHistoryDeviceList() {
        mHistory.clear();
        saveHistory();
    }

    /** -1 = none saved */
    public int getCacheBluetoothPriority() {
        // -1 is also the marker that isChangeBleForUpgrade checks for.
        return mPrefs.getInt(KEY_PRIORITY, -1);
    }

    public void setCacheBluetoothPriority(int priority) {
        mPrefs.edit().putInt(KEY_PRIORITY, priority).apply();
    }

    /** A priority is already saved for the upgrade cycle. */
    public boolean isChangeBleForUpgrade() {
        return getCacheBluetoothPriority() != -1;
    }

    private void saveMap() {
        // apply writes asynchronously; the in-memory map is already current when it returns.
        mPrefs.edit().putString(KEY_MAP, mGson.toJson(mAddrMap)).apply();
    }

    private void saveHistory() {
        mPrefs.edit().putString(KEY_HISTORY, mGson.toJson(mHistory)).apply();
    }
}

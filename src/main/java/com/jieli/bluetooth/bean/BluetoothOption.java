/*
 * Holds the connection settings for the Bluetooth layer: preferred channel, reconnect flag, BLE
 * scan interval, scan timeout, scan filter string, MTU and a low-power flag. The scan-related
 * setters return this so calls can be chained, while setMtu and setEnterLowPowerMode return
 * nothing and need separate statements. Unset fields keep Java defaults: priority starts at
 * PREFER_BLE, the flags at false, the numbers at zero and the filter at null. The two callback
 * getters read no field; each returns the FileBrowseManager singleton.
 */
package com.jieli.bluetooth.bean;

import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.interfaces.OnFileBrowseCallback;
import com.jieli.filebrowse.interfaces.lrc.OnLrcCallback;

/**
 * 配置项
 */
public class BluetoothOption {
    /**
     * PREFER_BLE and PREFER_SPP are the values setPriority expects, but nothing here rejects any
     * other int.
     */
    public static final int PREFER_BLE = 0;
    public static final int PREFER_SPP = 1;
    /**
     * 优先通道
     */
    private int priority = PREFER_BLE;
    /**
     * 是否需要重连功能
     */
    private boolean reconnect;
    /**
     * ble扫描间隔，单位为ms
     */
    private int bleIntervalMs;
    /**
     * 扫描超时时间，单位为ms
     */
    private int timeoutMs;

    /**
     * 扫描参数，用于对扫描到的数据进行过滤
     */
    private String scanFilterData;
    private int mtu;

    private boolean enterLowPowerMode = false;

    /**
     * Returning this lets options be set in one expression, e.g. new
     * BluetoothOption().setReconnect(true).setTimeoutMs(5000).
     */
    public BluetoothOption setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
        return this;
    }

    public BluetoothOption setBleIntervalMs(int bleIntervalMs) {
        this.bleIntervalMs = bleIntervalMs;
        return this;
    }

    public BluetoothOption setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public BluetoothOption setScanFilterData(String scanFilterData) {
        this.scanFilterData = scanFilterData;
        return this;
    }

    public BluetoothOption setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public int getBleIntervalMs() {
        return bleIntervalMs;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }


    public boolean isEnterLowPowerMode() {
        return enterLowPowerMode;
    }

    public void setEnterLowPowerMode(boolean enterLowPowerMode) {
        this.enterLowPowerMode = enterLowPowerMode;
    }

    public String getScanFilterData() {
        return scanFilterData;
    }

    /**
     * Both getters return the same FileBrowseManager instance, typed here as the lyric callback
     * and below as the file-browse callback, so that manager must implement both interfaces.
     */
    public OnLrcCallback getOnLrcCallback() {
        return FileBrowseManager.getInstance();
    }

    public OnFileBrowseCallback getFileBrowse() {
        return FileBrowseManager.getInstance();
    }

    @Override
    public String toString() {
        // Only the seven fields are listed; the callback getters are not part of the output.
        return "BluetoothOption{" +
                "priority=" + priority +
                ", reconnect=" + reconnect +
                ", bleIntervalMs=" + bleIntervalMs +
                ", timeoutMs=" + timeoutMs +
                ", scanFilterData='" + scanFilterData + '\'' +
                ", mtu=" + mtu +
                ", enterLowPowerMode=" + enterLowPowerMode +
                '}';
    }
}

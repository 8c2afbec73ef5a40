/*
 * Holds the last known state of a connected device: the volume and its maximum, battery, version
 * strings, license, cluster, device index and function byte, a function mask, a format string and
 * the alarm list. Each accessor stores or returns its field with no checks or conversion, so any
 * range rules belong to the code that fills it, and toString prints every field for logging.
 */
package com.jieli.ac692x_case.common.bluetooth;

import com.jieli.ac692x_case.common.bluetooth.bean.AlarmListInfo;

public class DeviceInfo {

    private int maxVolume;
    private int volume;
    private int battery;
    private String version;
    /**
     * Starts at -1 instead of the int default of 0, so getType returns -1 until setType is called.
     */
    private int type = -1;
    private String license;
    private int cluster;
    /**
     * Held as a signed byte, so an index above 127 reads back negative unless the caller masks it
     * with 0xFF.
     */
    private byte currentDevIndex;
    private String protocolVersion;
    private byte deviceFun;
    /**
     * Defaults to true, unlike the other fields, so isStSdk reports true until setStSdk(false) is
     * called.
     */
    private boolean stSdk = true;
    private int functionMask;
    private String format;
    /**
     * Stored by reference: getAlarmListInfo returns the same object that was passed in, so edits
     * to that object show up in this holder.
     */
    private AlarmListInfo alarmListInfo;

    public void setAlarmListInfo(AlarmListInfo alarmListInfo) {
        this.alarmListInfo = alarmListInfo;
    }

    public AlarmListInfo getAlarmListInfo() {
        return alarmListInfo;
    }

    public void setFunctionMask(int functionMask) {
        this.functionMask = functionMask;
    }

    public int getFunctionMask() {
        return functionMask;
    }

    public void setCluster(int cluster) {
        this.cluster = cluster;
    }

    public int getCluster() {
        return cluster;
    }

    public void setCurrentDevIndex(byte currentDevIndex) {
        this.currentDevIndex = currentDevIndex;
    }

    public byte getCurrentDevIndex() {
        return currentDevIndex;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public int getType() {
        return type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBattery() {
        return battery;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setDeviceFun(byte deviceFun) {
        this.deviceFun = deviceFun;
    }
    public byte getDeviceFun() {
        return deviceFun;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setStSdk(boolean stSdk) {
        this.stSdk = stSdk;
    }
    public boolean isStSdk() {
        return stSdk;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String toString() {
        // alarmListInfo is appended through its own toString, or as null when unset; String fields
        // are quoted, and numeric and byte fields are not.
        return "DeviceInfo{" +
                "maxVolume=" + maxVolume +
                ", volume=" + volume +
                ", battery=" + battery +
                ", version='" + version + '\'' +
                ", type=" + type +
                ", license='" + license + '\'' +
                ", cluster=" + cluster +
                ", currentDevIndex=" + currentDevIndex +
                ", protocolVersion='" + protocolVersion + '\'' +
                ", deviceFun=" + deviceFun +
                ", stSdk=" + stSdk +
                ", functionMask=" + functionMask +
                ", alarmListInfo=" + alarmListInfo +
                ", format='" + format + '\'' +
                '}';
    }
}

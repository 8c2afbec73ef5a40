/*
 * Gives empty default bodies for the Bluetooth event listener callbacks it overrides, so a
 * subclass overrides only the events it cares about and every other event does nothing. The class
 * is abstract, so it can only be used through such a subclass. It also declares further no-op
 * hooks, without @Override, for device state changes such as volume, EQ, playback, battery,
 * alarms, aux input and FM radio.
 */
package com.jieli.ac692x_case.common.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.ac692x_case.common.bluetooth.bean.AlarmListInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.BatteryInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.Channel;
import com.jieli.ac692x_case.common.bluetooth.bean.DevInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.EqInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.FileFormatInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.FmStatusInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicNameInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicStatusInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.PlayModeInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.VolumeInfo;
import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;

import java.util.List;

/**
 * 蓝牙事件回调
 */
public abstract class BluetoothEventCallbackImpl implements IBluetoothEventListener {
    //强制升级
    public void onMandatoryUpgrade() {

    }

    //scan回调
    @Override
    public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {

    }

    //连接回调
    @Override
    public void onConnection(BluetoothDevice device, int status) {

    }

    /**
     * An SPP status change is ignored unless a subclass overrides this method, and the status code
     * is not read here.
     */
    @Override
    public void onSppStatus(BluetoothDevice device, int status) {

    }

    //数据回调
    @Override
    public void onDeviceData(BluetoothDevice device, byte[] datas) {

    }

    /**
     * Parsed commands from the device are dropped by default, unlike the raw bytes that
     * onDeviceData receives.
     */
    @Override
    public void onDeviceCommand(BluetoothDevice device, CommandBase command) {

    }

    /**
     * With no override, errors are swallowed silently, so a subclass that needs failure handling
     * must implement this.
     */
    @Override
    public void onError(BaseError baseError) {

    }

    //弹框
    @Override
    public void onShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage) {

    }

    /**
     * Like the HFP and A2DP hooks below, it receives the device and an int status that this class
     * never interprets.
     */
    @Override
    public void onBondStatus(BluetoothDevice device, int status) {

    }

    @Override
    public void onHfpStatus(BluetoothDevice device, int status) {

    }

    @Override
    public void onA2dpStatus(BluetoothDevice device, int status) {

    }

    /**
     * Reports whether the adapter is enabled and whether BLE is available, and does nothing by
     * default.
     */
    @Override
    public void onAdapterStatus(boolean enable, boolean hasBle) {

    }

    /**
     * The two flags tell apart BLE and classic scans and the start and stop of a scan.
     */
    @Override
    public void onDiscoveryStatus(boolean isBle, boolean isStart) {

    }

    /**
     * This overload of onDiscovery has no scan message, unlike the earlier one.
     */
    @Override
    public void onDiscovery(BluetoothDevice device) {

    }

    /**
     * Voice data is handled apart from onDeviceData, and onDeviceVadEnd below marks the end of a
     * voice segment.
     */
    @Override
    public void onDeviceVoiceData(BluetoothDevice device, byte[] datas) {

    }

    @Override
    public void onDeviceVadEnd(BluetoothDevice device) {

    }

    //设备信息改变
    public void onDevInfoChange(DevInfo info) {

    }

    //设备vol改变
    public void onVolumeChange(VolumeInfo info) {

    }

    //设备eq改变
    public void onEqChange(EqInfo info) {

    }

    //设备播放状态改变
    public void onMusicStatusChange(MusicStatusInfo info) {

    }

    /**
     * The track-name hook, with no default behaviour.
     */
    public void onMusicNameChange(MusicNameInfo musicNameInfo) {

    }

    //设备播放模式改变
    public void onPlayModeChange(PlayModeInfo info) {

    }

    //设备存储卡文件格式改变
    public void onFileFormatChange(FileFormatInfo info) {

    }

    //设备电量信息改变
    public void onBatteryChange(BatteryInfo info) {

    }

    //设备功能状态改变
    public void onDeviceFunChange(byte deviceFun) {


    }

    //闹钟提醒
    public void onAlarmNotify(AlarmListInfo info) {

    }

    //闹钟列表改变
    public void onAlarmListChange(AlarmListInfo info) {

    }

    //停止闹钟
    public void onAlarmStop() {


    }

    //设备辅助端口状态改变
    public void onAuxStatusChange(boolean isConnect) {

    }

    //设备收音机状态改变
    public void onFmStatusChange(FmStatusInfo info) {

    }

    //设备收音机频点列表改变
    public void onFmChannelsChange(List<Channel> list) {

    }
}

/*
 * Wraps JL_BluetoothManager in a lazily created singleton that configures BLE-first options,
 * switches the adapter on and asks for a fast reconnect as soon as it is built. Device commands go
 * through sendCommandAsync, which keeps resending while the device answers busy and otherwise
 * hands the result to the caller. Query commands are also wrapped in GetSysCommandCallback so that
 * successful attribute lists reach CallbackManager. The cached DeviceInfo is shared state:
 * setDeviceInfo fills it from the target info response, and the internal event listener keeps it
 * current. isConnected needs both a connected device and this cache, and the volume and
 * feature-flag methods read it, falling back to the phone's music stream when no device is
 * connected.
 */
package com.jieli.ac692x_case.common.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.jieli.ac692x_case.common.R;
import com.jieli.ac692x_case.common.bluetooth.bean.BatteryInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.FileFormatInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicNameInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicStatusInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.VolumeInfo;
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.CustomCmd;
import com.jieli.bluetooth.bean.command.GetSysInfoCmd;
import com.jieli.bluetooth.bean.response.SysInfoResponse;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.impl.BluetoothOperationImpl;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.component.Logcat;
import com.jieli.component.utils.HandlerManager;
import com.jieli.component.utils.ToastUtil;
import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.bean.PathData;

import java.util.List;

public class BluetoothClient {
    /**
     * The event listener below declares its own tag and shadows this one; outside it, only
     * syncTime's error log uses this field.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Declared volatile so that the double-checked lock in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile BluetoothClient mInstance;
    private JL_BluetoothManager mJLBtManager;
    private BluetoothOperationImpl mBtOperation;
    private Context mContext;
    /**
     * Scan duration passed to the manager by startScan.
     */
    private static final int SCAN_TIME = 20000;
    /**
     * Created first in the constructor because registerEventListener and the volume and attribute
     * callbacks below all use it.
     */
    private CallbackManager callbackManager;
    /**
     * Stays null until setDeviceInfo runs. While it is null, isConnected reports false even with a
     * live link, so every guarded query is skipped and every feature check returns false.
     */
    private DeviceInfo deviceInfo;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Replaces the cached DeviceInfo with a fresh object, so fields that event handlers set
     * earlier (cluster, format, current device index) are dropped until they are reported again.
     * The current function may also switch the local play controller's mode, unless the device
     * sets the mandatory-upgrade flag to 1.
     */
    public void setDeviceInfo(TargetInfoResponse targetInfoResponse) {
        Logcat.e("sen", "---------------setTargetInfoResponse" + targetInfoResponse.toString());
        deviceInfo = new DeviceInfo();
        deviceInfo.setVolume(targetInfoResponse.getVolume());
        deviceInfo.setMaxVolume(targetInfoResponse.getMaxVol());
        deviceInfo.setBattery(targetInfoResponse.getQuantity());
        deviceInfo.setVersion(targetInfoResponse.getVersionName());
        deviceInfo.setProtocolVersion(targetInfoResponse.getProtocolVersion());
        deviceInfo.setType(targetInfoResponse.getPlatform());
        deviceInfo.setLicense(targetInfoResponse.getLicense());
        deviceInfo.setFunctionMask(targetInfoResponse.getFunctionMask());
        // A SDK type of 0 stores true for stSdk; any other value stores false.
        deviceInfo.setStSdk(targetInfoResponse.getSdkType() == 0);
        getDeviceInfo().setDeviceFun(targetInfoResponse.getCurFunction());
        // 设备需要强制升级时不切换播放模式
        if (targetInfoResponse.getMandatoryUpgradeFlag() != 1) {
            // Only function values 1 and 3 change the play mode, and the same value is passed on
            // as the mode. Any other value keeps the current mode but still reaches the refresh
            // below.
            if (targetInfoResponse.getCurFunction() == 1) {
                PlayControlImpl.getInstance().updateMode((byte) 1);
            } else if (targetInfoResponse.getCurFunction() == 3) {
                PlayControlImpl.getInstance().updateMode((byte) 3);
            }
            Logcat.e("sen", "current--->" + PlayControlImpl.getInstance().getMode());
            PlayControlImpl.getInstance().refresh();
        }


    }

    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each building one. The first call
     * also runs the constructor's side effects: adapter enable and fast reconnect.
     */
    public static BluetoothClient getInstance() {
        if (mInstance == null) {
            synchronized (BluetoothClient.class) {
                if (mInstance == null) {
                    mInstance = new BluetoothClient();
                }
            }
        }
        return mInstance;
    }

    public JL_BluetoothManager getJLBtManager() {
        // Created on first use with the main context. The constructor reaches this through
        // configureBluetoothManager, so the manager already exists before any public call.
        if (mJLBtManager == null) mJLBtManager = JL_BluetoothManager.getInstance(CommonUtil.getMainContext());
        return mJLBtManager;
    }

    public BluetoothOperationImpl getBtOperation() {
        // The cast assumes the manager's operation object is a BluetoothOperationImpl; any other
        // implementation throws ClassCastException here.
        if (mBtOperation == null) mBtOperation = (BluetoothOperationImpl) getJLBtManager().getBluetoothOperation();
        return mBtOperation;
    }

    public BluetoothDevice getConnectedDevice() {
        return getJLBtManager().getConnectedDevice();
    }


    /**
     * callbackManager is built first because registerEventListener needs it. The internal listener
     * is registered last, after configuration has switched the adapter on and requested a fast
     * reconnect.
     */
    private BluetoothClient() {
        callbackManager = new CallbackManager();
        mContext = CommonUtil.getMainContext().getApplicationContext();
        configureBluetoothManager();
        registerEventListener(mBluetoothEventCallback);
    }


    /**
     * 配置蓝牙操作类
     */
    private void configureBluetoothManager() {
        // Options are collected here and applied by configure before the adapter is switched on
        // and the reconnect is requested: BLE preferred, automatic reconnect, interval 500,
        // timeout 3000, MTU 512.
        BluetoothOption option = new BluetoothOption();
        option.setPriority(BluetoothOption.PREFER_BLE);
        option.setReconnect(true);
        option.setBleIntervalMs(500);
        option.setTimeoutMs(3000);
        option.setMtu(512);
        //扫描过滤
        byte[] scanFilter = "JLAISDK".getBytes();
        Logcat.e("sen", CHexConver.byte2HexStr(scanFilter, scanFilter.length));
        JL_Log.setLog(true);
        option.setScanFilterData(new String(scanFilter));
        getJLBtManager().configure(option);
        // The adapter is switched on before fastConnect is asked to reconnect; the boolean result
        // is ignored.
        getJLBtManager().openOrCloseBluetooth(true);
        fastConnect();
    }


    /**
     * 清除历史连接记录
     */
    public void clearHistoryDeviceRecord() {
        // Clears both the manager's history and the address cached in DeviceAddrManager; clearing
        // only one leaves the other record in place.
        getJLBtManager().clearHistoryDeviceRecord();
        DeviceAddrManager.getInstance().removeCacheBluetoothDeviceAddr();
    }

    /**
     * 快速回连设备
     */
    public void fastConnect() {
        JL_BluetoothManager manager = getJLBtManager();
        manager.fastConnect();
    }

    /**
     * 开始搜索设备
     */
    public void startScan() {
        // The scan runs for SCAN_TIME unless stopScan ends it sooner.
        getJLBtManager().scan(SCAN_TIME);
    }

    /**
     * 判断蓝牙是否可用
     *
     * @return True 可用, False 不可用
     */
    public boolean isBluetoothEnabled() {
        return getJLBtManager().isBluetoothEnabled();
    }

    /**
     * 打开或者关闭蓝牙
     *
     * @param enable True 打开 , False 关闭
     * @return 状态
     */
    public boolean openOrCloseBluetooth(boolean enable) {
        return getJLBtManager().openOrCloseBluetooth(enable);
    }

    /**
     * 停止搜索设备
     */
    public void stopScan() {
        getJLBtManager().stopScan();
    }

    /**
     * 连接设备
     *
     * @param device 设备类
     */
    public void connectToDevice(BluetoothDevice device) {
        getJLBtManager().connect(device);
    }

    /**
     * 断开设备
     */
    public void disconnectDevice() {
        // Does nothing unless isConnected is true, so a link without cached target info is not
        // dropped by this call. After disconnecting, the history list and the cached address are
        // cleared as well.
        if (isConnected()) {
            getJLBtManager().disconnect();
            DeviceAddrManager.getInstance().clearHistoryDeviceList();
            DeviceAddrManager.getInstance().removeCacheBluetoothDeviceAddr();
        }
    }

    /**
     * 注册事件回调
     *
     * @param eventCallback 注册事件回调
     */
    public void registerEventListener(BluetoothEventCallbackImpl eventCallback) {
        callbackManager.registerEventListener(eventCallback);
    }

    /**
     * 取消事件回调
     *
     * @param eventCallback 取消事件回调
     */
    public void unregisterEventListener(BluetoothEventCallbackImpl eventCallback) {
        callbackManager.unregisterEventListener(eventCallback);
    }

    public void tryToResponse(CommandBase cmd) {
        // Checks only for a connected device, not for cached target info, so replies can go out
        // before setDeviceInfo has run.
        if (getConnectedDevice() != null)
            getJLBtManager().sendCommandResponse(cmd);
    }


    /**
     * Each reply with status 3 resends the same command, timeout and callback 500 later on the
     * main handler, for as long as the device keeps answering 3. The caller never sees these busy
     * replies, only the first other reply or an error. Example: replies 3, 3, 0 mean the command
     * is sent three times and one response is delivered.
     */
    public void sendCommandAsync(CommandBase commandBase, int timeout, CommandCallback commandCallback) {
        getJLBtManager().sendCommandAsync(commandBase, timeout, new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {
                // 设备仍在处理中，延时后重发
                if (command.getStatus() == 3) {
                    HandlerManager.getInstance().getMainHandler().postDelayed(() -> {
                        sendCommandAsync(commandBase, timeout, commandCallback);
                    }, 500L);

                } else {
                    // A null callback is allowed; the final reply is then dropped.
                    if (commandCallback != null) {
                        commandCallback.onCommandResponse(command);
                    }
                }

            }

            @Override
            public void onErrCode(BaseError error) {
                // Errors are forwarded once, with no resend.
                if (commandCallback != null) {
                    commandCallback.onErrCode(error);
                }

            }
        });
    }

    public void sendCommandAsync(CommandBase commandBase, CommandCallback commandCallback) {
        // Default timeout of 2000, the same value syncTime passes explicitly.
        sendCommandAsync(commandBase, 2000, commandCallback);
    }

    /**
     * 读取闹钟命令
     *
     * @param callback callback
     */
    public void readAlarmList(CommandCallback callback) {
        // Wrapped in GetSysCommandCallback so a successful alarm reply is also pushed to
        // callbackManager as attributes. The delete, set and stop methods below pass the caller's
        // callback straight through and push nothing.
        sendCommandAsync(CommandBuilder.buildGetAlarmCmd(), new GetSysCommandCallback(callback));
    }

    /**
     * 删除闹钟命令
     *
     * @param alarmBean alarmBean
     * @param callback  callback
     */
    public void delAlarm(AttrBean alarmBean, CommandCallback callback) {
        sendCommandAsync(CommandBuilder.buildDelAlarmCmd(alarmBean), callback);
    }

    /**
     * 添加设置都是同一个函数
     *
     * @param alarmBean alarmBean
     * @param callback  callback
     */
    public void addAndChangeAlarm(AttrBean alarmBean, CommandCallback callback) {
        sendCommandAsync(CommandBuilder.buildSetAlarmCmd(alarmBean), callback);
    }

    /**
     * 停止闹钟命令
     *
     * @param callback callback
     */
    public void stopAlarm(CommandCallback callback) {
        sendCommandAsync(CommandBuilder.buildStopAlarmCmd(), callback);
    }

    /**
     * Maps a 0–100 percentage onto an absolute volume, truncating fractions. With no device, it
     * sets the phone's music stream against that stream's maximum; for example, 50 of a maximum of
     * 15 gives 7. With a device, it scales the device maximum and goes through adjustVolume.
     * Values outside 0–100 are not clamped.
     */
    public void adjustVolumeByPer(int value) {

        if (!isConnected()) {
            // A null AudioManager ends the call silently. FLAG_SHOW_UI shows the system volume
            // panel.
            AudioManager systemService = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (systemService == null) {
                return;
            }
            int streamMaxVolume = systemService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            systemService.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (streamMaxVolume * (value / (100f))), AudioManager.FLAG_SHOW_UI);

        } else {
            // deviceInfo is non-null here because isConnected requires it. Example: a maximum of
            // 30 and a value of 50 give 30 × 0.5 = 15.
            adjustVolume((int) (deviceInfo.getMaxVolume() * (value / (100f))));

        }
    }

    /**
     * Sets an absolute volume, on the phone's music stream when not connected and by a set-volume
     * command otherwise. Only a reply with status 0 reports the new level to callbackManager;
     * other statuses and errors are ignored. The cached volume is updated in the listener's
     * onVolumeChange, not here.
     */
    public void adjustVolume(int value) {

        if (!isConnected()) {
            AudioManager systemService = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (systemService == null) {
                return;
            }
            systemService.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
        } else {
            sendCommandAsync(CommandBuilder.buildSetVolumeCmd(value), new CommandCallback() {
                @Override
                public void onCommandResponse(CommandBase command) {
                    if (command.getStatus() == 0) {
                        // The maximum is read from deviceInfo when the reply arrives, not when the
                        // command was sent.
                        callbackManager.handelVolumeChange(new VolumeInfo(getDeviceInfo().getMaxVolume(), value));

                    }
                }

                @Override
                public void onErrCode(BaseError error) {

                }
            });
        }

    }


    public void getFmInfo(CommandCallback commandCallback) {
        // Unlike the queries below, this one is not guarded by isConnected; its reply still goes
        // through GetSysCommandCallback.
        sendCommandAsync(CommandBuilder.buildGetFmSysInfoCmd((byte) 3), new GetSysCommandCallback(commandCallback));
    }


    /**
     * When connected, it adds 6 to the cached volume and caps the result at the device maximum: 27
     * + 6 = 33 becomes 30 when the maximum is 30. The base is the cached value, which changes only
     * when a volume change is reported back. When not connected, it moves the music stream up one
     * system step.
     */
    public void adjustVolumeUp() {
        if (isConnected()) {
            int curVol = deviceInfo.getVolume();
            int maxVol = deviceInfo.getMaxVolume();
            int value = curVol + 6;
            if (value > maxVol) {
                value = maxVol;
            }
            adjustVolume(value);
        }else {
            AudioManager systemService = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (systemService == null) {
                return;
            }
            systemService.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }


    }


    /**
     * Mirrors adjustVolumeUp with a floor of 0: a cached volume of 4 gives 4 − 6 = −2, which is
     * sent as 0.
     */
    public void adjustVolumeDown() {
        if (isConnected()) {
            int curVol = deviceInfo.getVolume();
            int value = curVol - 6;
            if (value < 0) {
                value = 0;
            }
            adjustVolume(value);
        }else {
            AudioManager systemService = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (systemService == null) {
                return;
            }
            systemService.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Forwards every reply to the wrapped callback, which may be null. Then, for status 0 only, it
     * passes the response's function and attribute list to callbackManager. The cast requires
     * every command sent with this wrapper to be a GetSysInfoCmd.
     */
    private class GetSysCommandCallback implements CommandCallback {
        private CommandCallback commandCallback;

        public GetSysCommandCallback(CommandCallback commandCallback) {
            this.commandCallback = commandCallback;
        }

        @Override
        public void onCommandResponse(CommandBase command) {
            // The caller's callback runs before the attributes reach callbackManager.
            if (commandCallback != null) commandCallback.onCommandResponse(command);
            // Failed statuses still reach the caller but are not turned into attribute changes.
            if (command.getStatus() != 0) return;
            GetSysInfoCmd getSysInfoCmd = (GetSysInfoCmd) command;
            if (getSysInfoCmd.getStatus() == 0) {
                SysInfoResponse resp = getSysInfoCmd.getResponse();
                List<AttrBean> attrs = resp.getAttrs();
                callbackManager.handlerAttrChange(resp.getFunction(), attrs);
            } else {
                Logcat.e("sen", command.toString());
            }
        }

        @Override
        public void onErrCode(BaseError error) {
            if (commandCallback != null) commandCallback.onErrCode(error);

        }
    }

    /**
     * The listener calls this right after a successful connection. The null inner callback means
     * only callbackManager receives the result, and nothing is sent while isConnected is false.
     */
    public void getSysInfoCmd() {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetPublicSysInfoCmd(), new GetSysCommandCallback(null));
        }
    }

    public void getFileFormat(CommandCallback commandCallback) {
        // Like the other guarded queries here, nothing is sent when not connected, and the
        // callback is then never called.
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetBrowseFileTypeCmd(), new GetSysCommandCallback(commandCallback));
        }
    }

    public void getDeviceMusicInfo(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetMusicSysInfoCmd(7), new GetSysCommandCallback(commandCallback));
        }
    }


    public void getDeviceMusicStatusInfo(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetMusicStatusInfoCmd(), new GetSysCommandCallback(commandCallback));
        }
    }


    public void getAuxStatusInfo(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetAuxPlayStatueCmd(), new GetSysCommandCallback(commandCallback));
        }
    }


    public void getEqInfo(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetEqValueCmd(), new GetSysCommandCallback(commandCallback));
        }
    }


    public void deviceMusicPlayNext(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildPlayNextCmd(), commandCallback);
        }
    }

    public void deviceMusicPlayPrev(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildPlayPrevCmd(), commandCallback);
        }
    }

    /**
     * Play and pause (deviceMusicPause below) send the same toggle command, so the device's
     * current state decides the effect.
     */
    public void deviceMusicPlay(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildPlayOrPauseCmd(), commandCallback);
        }
    }

    /**
     * 同 deviceMusicPlay
     *
     * @param commandCallback commandCallback
     */
    public void deviceMusicPause(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildPlayOrPauseCmd(), commandCallback);
        }
    }

    public void deviceMusicSetPlaymode(JL_PlayMode jlPlayMode, CommandCallback commandCallback) {
    }

    public void deviceMusicNextPlaymode(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildNextPlaymodeCmd(), commandCallback);
        }
    }

    public void callPhoneRequest(String num) {


        // Sent without a connection check; the reply and any error are discarded.
        sendCommandAsync(CommandBuilder.buildPhoneCallCmd(num), new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {
            }

            @Override
            public void onErrCode(BaseError error) {

            }
        });

    }

    /**
     * 发送 restore 命令
     *
     * @param commandCallback commandCallback
     */
    public void restore(CommandCallback commandCallback) {
        // This and the other restore commands below are sent without an isConnected check, and the
        // caller's callback receives the reply directly.
        sendCommandAsync(CommandBuilder.buildRestoreCmd(), commandCallback);
    }

    /**
     * 切换模式
     *
     * @param commandCallback commandCallback
     */
    public void restoreMode(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestoreModeCmd(), commandCallback);
    }

    /**
     * 播放上一首
     *
     * @param commandCallback commandCallback
     */
    public void restorePlayPrev(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestorePlayPrevCmd(), commandCallback);
    }

    /**
     * 播放下一首
     *
     * @param commandCallback commandCallback
     */
    public void restorePlayNext(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestorePlayNextCmd(), commandCallback);
    }

    /**
     * 播放
     *
     * @param commandCallback commandCallback
     */
    public void restorePlay(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestorePlayCmd(), commandCallback);
    }

    /**
     * 暂停
     *
     * @param commandCallback commandCallback
     */
    public void restorePause(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestorePauseCmd(), commandCallback);
    }

    /**
     * 播放或者暂停
     *
     * @param commandCallback commandCallback
     */
    public void auxPlayOrPause(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildAuxPlayOrPauseCmd(), commandCallback);
    }


    /**
     * Requests 10 entries starting at index 1 from the first online device; the reply and errors
     * are discarded.
     */
    public void startFileBrowse() {
        PathData pathData = new PathData();
        pathData.setReadNum((byte) 10);
        // Needs at least one online device in FileBrowseManager, since get(0) on an empty list
        // throws.
        pathData.setDevHandler(FileBrowseManager.getInstance().getOnlineDev().get(0).getDevHandler());
        pathData.setStartIndex((short) 1);
        sendCommandAsync(CommandBuilder.buildSendPathDataCmd(pathData), new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {

            }

            @Override
            public void onErrCode(BaseError error) {

            }
        });
    }


    @SuppressLint("WrongConstant")
    public void syncTime() {
        // Any reply, whatever its status, starts a fresh alarm read, whose result reaches only
        // callbackManager. An error is logged and ends the chain.
        sendCommandAsync(CommandBuilder.buildSyncTimeCmd(), 2000, new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {
                readAlarmList(null);
            }

            @Override
            public void onErrCode(BaseError error) {
                Logcat.e(tag, "-getSysInfoCmd- error : " + error.toString());
            }
        });
    }

    /**
     * 是否已经连接到设备
     *
     * @return True 已连接, False 未连接
     */
    public boolean isConnected() {
        // Both checks are needed: a link alone does not count until setDeviceInfo has stored
        // target info.
        return getJLBtManager().getConnectedDevice() != null && deviceInfo != null;
    }

    public boolean isMusicEnable() {
        // Each check tests one bit of the function mask: 1 for isBtEnable, 2 for isMusicEnable, 4
        // for isRtcEnable, 8 for isAuxEnable, 0x10 for isFmEnable. Example: a mask of 0x0B (1 + 2
        // + 8) makes the Bt, music and aux checks true and the RTC and FM checks false.
        return isConnected() && (((getDeviceInfo().getFunctionMask()) & 2) == 2);
    }

    public boolean isAuxEnable() {
        return isConnected() && (((getDeviceInfo().getFunctionMask()) & 8) == 8);
    }

    public boolean isBtEnable() {
        return isConnected() && (((getDeviceInfo().getFunctionMask()) & 1) == 1);
    }

    public boolean isRtcEnable() {
        return isConnected() && (((getDeviceInfo().getFunctionMask()) & 4) == 4);
    }

    public boolean isFmEnable() {
        return isConnected() && (((getDeviceInfo().getFunctionMask()) & 0x10) == 0x10);
    }

    public boolean isEqEnable() {
        // No mask bit is checked; this is true whenever isConnected is.
        return isConnected();
    }

    /**
     * 蓝牙事件监听
     */
    private BluetoothEventCallbackImpl mBluetoothEventCallback = new BluetoothEventCallbackImpl() {
        // Registered by the constructor, this listener keeps the cached deviceInfo in step with
        // device reports and starts the post-connect queries.
        private String tag = "BluetoothEventCallbackImpl";

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            Logcat.e(tag, "-----------onConnection--------  device=" + device.getName() + "\tstatus" + status);
            // Status 0 pauses the local media player and gives up audio focus, but only when that
            // player exists.
            if (JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer() != null) {
                if (status == 0) {
                    JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().pause();
                    JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().abandonAudioFocus();
                }
            }
            // 0 断开, 1 连接成功, 2 连接失败
            if (status == 0) {
                ToastUtil.showToastShort(R.string.bt_connect_disconnected);
            } else if (status == 1) {
                ToastUtil.showToastShort(R.string.bt_connect_successed);
                // Both getSysInfoCmd and isRtcEnable read isConnected at this moment, so they act
                // only if target info is already cached when the connection is reported.
                getSysInfoCmd();
                if (isRtcEnable()) {
                    syncTime();
                }
            } else if (status == 2) {
                ToastUtil.showToastShort(R.string.bt_connect_failed);
            }
        }

        @Override
        public void onDiscoveryStatus(boolean isBle, boolean isStart) {
            // Discovery, bond, profile and raw-data events below are only logged and change no
            // cached state.
            Logcat.e(tag, "-----------onDiscoveryStatus--------  bBle=" + isBle + "\tbStart=" + isStart);
        }

        @Override
        public void onDiscovery(BluetoothDevice device) {
            Logcat.e(tag, "-----------BluetoothDevice--------  device=" + device.getName());

        }

        @Override
        public void onBondStatus(BluetoothDevice device, int status) {
            Logcat.e(tag, "-----------onBondStatus--------  device=" + device.getName() + "\tstatus" + status);

        }

        @Override
        public void onA2dpStatus(BluetoothDevice device, int status) {
            Logcat.e(tag, "-----------onA2dpStatus--------  device=" + device.getName() + "\tstatus" + status);
        }

        @Override
        public void onHfpStatus(BluetoothDevice device, int status) {
            Logcat.e(tag, "-----------onHfpStatus--------  device=" + device.getName() + "\tstatus" + status);
        }

        @Override
        public void onSppStatus(BluetoothDevice device, int status) {
            Logcat.e(tag, "-----------onSppStatus--------  device=" + device.getName() + "\tstatus" + status);

        }

        @Override
        public void onDeviceData(BluetoothDevice device, byte[] bytes) {
            Logcat.e(tag, "-----------onDeviceData--------  device=" + device.getName() + "\tdata" + CHexConver.byte2HexStr(bytes, bytes.length));

        }

        @Override
        public void onDeviceCommand(BluetoothDevice device, CommandBase command) {
            // Null commands are dropped before logging.
            if (command == null) return;
            Logcat.e(tag, "-----------CommandBase--------  cmd=" + command.toString());
            // 设备通知类命令需要回复
            if (command.getId() == 255 && command.getType() == 2) {
                // The reply is a CustomCmd with status 0 that echoes the incoming sequence number.
                // The incoming command's own status is also set to 0, and tryToResponse sends the
                // reply only while a device is connected.
                command.setStatus(0);
                CustomCmd customCmd = new CustomCmd(null);
                customCmd.setOpCodeSn(command.getOpCodeSn());
                customCmd.setStatus(0);
                tryToResponse(customCmd);
            }

        }

        @Override
        public void onDeviceVoiceData(BluetoothDevice device, byte[] bytes) {

        }

        @Override
        public void onDeviceVadEnd(BluetoothDevice device) {
            Logcat.e(tag, "-----------onDeviceVadEnd--------  device=" + device.getName());
        }

        @Override
        public void onError(BaseError error) {
            Logcat.e(tag, "-----------onError--------  error=" + error);
        }

        @Override
        public void onMusicNameChange(MusicNameInfo musicNameInfo) {
            // Each change handler here runs the base implementation first, then updates the cached
            // deviceInfo.
            super.onMusicNameChange(musicNameInfo);
            Logcat.i(tag, musicNameInfo.toString());
            // Device info exists here: CallbackManager.handlerAttrChange drops every attribute
            // until target info has set it, and it is never cleared.
            getDeviceInfo().setCluster(musicNameInfo.getCluster());

        }

        @Override
        public void onMusicStatusChange(MusicStatusInfo musicStatusInfo) {
            super.onMusicStatusChange(musicStatusInfo);
            Logcat.i(tag, musicStatusInfo.toString());

            // Stores the current device index from the music status into the cached deviceInfo.
            getDeviceInfo().setCurrentDevIndex(musicStatusInfo.getCurrentDev());
        }

        @Override
        public void onDeviceFunChange(byte deviceFun) {
            super.onDeviceFunChange(deviceFun);
            // Function, volume and format updates that arrive while no target info is cached are
            // dropped, not kept for later.
            if (getDeviceInfo() != null)
                getDeviceInfo().setDeviceFun(deviceFun);
        }

        @Override
        public void onAuxStatusChange(boolean isStart) {
            super.onAuxStatusChange(isStart);
        }

        @Override
        public void onBatteryChange(BatteryInfo batteryInfo) {
            super.onBatteryChange(batteryInfo);
            // Battery updates also come only through handlerAttrChange, after target info.
            getDeviceInfo().setBattery(batteryInfo.getBattery());
        }

        @Override
        public void onVolumeChange(VolumeInfo volumeInfo) {
            super.onVolumeChange(volumeInfo);
            if (getDeviceInfo() != null)
                getDeviceInfo().setVolume(volumeInfo.getVolume());
        }

        @Override
        public void onFileFormatChange(FileFormatInfo fileFormatInfo) {
            super.onFileFormatChange(fileFormatInfo);
            if (getDeviceInfo() != null)
                getDeviceInfo().setFormat(fileFormatInfo.getFormat());
        }

        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
            // Adapter changes are only logged; this listener neither rescans nor reconnects.
            Logcat.e(tag, "-----------onAdapterStatus--------  bEnabled=" + bEnabled + "\tbHasBle=" + bHasBle);
        }

    };


}

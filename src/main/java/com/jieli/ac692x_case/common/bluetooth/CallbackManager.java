/*
 * Relays Bluetooth events from JL_BluetoothManager to every registered BluetoothEventCallbackImpl,
 * and delivers each one on the main thread. Each listener method wraps its call in an Action.
 * handleCallback then posts a HandlerTask, which walks the shared callback set only when it runs,
 * so the set as it stands at run time decides who is notified. On a successful connection the
 * device info is cached first, fetched with GetTargetInfoCmd when absent, before the connection
 * and any mandatory upgrade are announced. System-info update commands (id 0x09) are parsed by
 * handlerAttrChange into typed beans and sent out through the handel* methods. The constructor
 * attaches this object to the manager and release detaches it, so release must be called once the
 * instance is no longer used.
 */
package com.jieli.ac692x_case.common.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.ac692x_case.common.bluetooth.bean.AlarmBean;
import com.jieli.ac692x_case.common.bluetooth.bean.AlarmListInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.BatteryInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.Channel;
import com.jieli.ac692x_case.common.bluetooth.bean.EqInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.FileFormatInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.FmStatusInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicNameInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicStatusInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.PlayModeInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.VolumeInfo;
import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.GetTargetInfoCmd;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.bean.parameter.GetTargetInfoParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.tool.DeviceStatusManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.component.Logcat;
import com.jieli.component.utils.HandlerManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Acts as the single listener on the Bluetooth manager and fans each event out to any number of
 * app-level callbacks.
 */
public class CallbackManager implements IBluetoothEventListener {

    /**
     * A CopyOnWriteArraySet, so registration and removal on any thread cannot disturb a
     * main-thread HandlerTask that is iterating it. Adding the same callback twice keeps only one
     * entry.
     */
    private Set<BluetoothEventCallbackImpl> set;
    /**
     * Holds the task most recently built by handleCallback; release uses it to pull that pending
     * task off the main handler.
     */
    private HandlerTask handlerTask = new HandlerTask();

    public CallbackManager() {
        this.set = new CopyOnWriteArraySet<>();
        // Registration happens at construction, so events start flowing at once and keep coming
        // until release is called.
        JL_BluetoothManager.getInstance(CommonUtil.getMainContext()).addEventListener(this);
    }

    /**
     * Removes the pending task first, then stops new events by detaching from the manager, and
     * only then empties the callback set.
     */
    public void release() {
        HandlerManager.getInstance().getMainHandler().removeCallbacks(handlerTask);
        JL_BluetoothManager.getInstance(CommonUtil.getMainContext()).removeEventListener(this);
        set.clear();
    }

    /**
     * Registers a callback. If a device is already connected and its cached info carries the
     * mandatory upgrade flag, the callback also gets onMandatoryUpgrade at once, synchronously on
     * the caller's thread, so a late registrant does not miss that notice.
     */
    public void registerEventListener(BluetoothEventCallbackImpl bluetoothClientCallback) {
        boolean result = this.set.add(bluetoothClientCallback);
        // add returns false for a callback that is already present, so registering it again does
        // not repeat the upgrade notice.
        if (bluetoothClientCallback != null && result) { //确保是新增回调
            BluetoothDevice device = JL_BluetoothManager.getInstance(CommonUtil.getMainContext()).getConnectedDevice();
            if (device != null) {
                TargetInfoResponse deviceInfo = DeviceStatusManager.getInstance().getDeviceInfo(device);
                boolean isMandatoryUpgrade = false;
                if (deviceInfo != null) {
                    // Only a flag value of exactly 1 counts as mandatory. Missing info or any
                    // other value means no notice.
                    isMandatoryUpgrade = deviceInfo.getMandatoryUpgradeFlag() == 1;
                }
                if (isMandatoryUpgrade) {
                    bluetoothClientCallback.onMandatoryUpgrade();
                }
            }
        }
    }

    /**
     * Removing a callback that was never added changes nothing. A task that is posted but has not
     * yet run will no longer reach the removed callback, because it reads the set only at run
     * time.
     */
    public void unregisterEventListener(BluetoothEventCallbackImpl bluetoothClientCallback) {
        this.set.remove(bluetoothClientCallback);
    }

    /**
     * Like most listener methods below, this forwards its arguments unchanged. The parameters are
     * final so the anonymous Action can capture them for the later main-thread run.
     */
    @Override
    public void onAdapterStatus(final boolean bEnabled, final boolean bLe) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onAdapterStatus(bEnabled, bLe);
            }
        });
    }

    @Override
    public void onDiscoveryStatus(final boolean bBle, final boolean bStart) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onDiscoveryStatus(bBle, bStart);
            }
        });
    }

    @Override
    public void onDiscovery(final BluetoothDevice device) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onDiscovery(device);
            }
        });
    }

    @Override
    public void onBondStatus(final BluetoothDevice device, final int status) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onBondStatus(device, status);
            }
        });
    }

    @Override
    public void onConnection(final BluetoothDevice device, final int status) {
        // Status 1 is the only connected case that gets extra work; every other status goes
        // straight to the else branch below.
        if (status == 1) {
            // 当设备连接成功时，需要获取设备信息
            TargetInfoResponse deviceInfo = DeviceStatusManager.getInstance().getDeviceInfo(device);
            JL_Log.e("CallbackManager", "-onConnection- connect success, device : " + BluetoothUtil.printBtDeviceInfo(device) + "\nDeviceInfo : " + deviceInfo);
            // The connection notice is held back until the device info is known, so that a
            // listener reacting to it finds BluetoothClient's device info already set.
            if (deviceInfo == null) { //没有缓存的设备信息，需要主动获取
                GetTargetInfoCmd targetInfoCmd = new GetTargetInfoCmd(new GetTargetInfoParam(-1));
                // The reply arrives in this callback, so for an uncached device the connection
                // notice is posted only after the device has answered.
                BluetoothClient.getInstance().sendCommandAsync(targetInfoCmd, 2000, new CommandCallback() {
                    @Override
                    public void onCommandResponse(CommandBase cmd) {
                        JL_Log.d("CallbackManager", "onCommandResponse : " + cmd);
                        //更新设备信息，并通知连接状态
                        if (cmd.getStatus() == 0) {
                            GetTargetInfoCmd infoCmd = (GetTargetInfoCmd) cmd;
                            TargetInfoResponse response = infoCmd.getResponse();
                            // With a nonzero status or a null response, neither this branch nor
                            // onErrCode posts anything.
                            if (response != null) {
                                // The manager cache is updated before anything is posted, so
                                // registerEventListener and later connections of the same device
                                // find the info there. BluetoothClient keeps the copy that
                                // handlerAttrChange reads.
                                DeviceStatusManager.getInstance().updateDeviceTargetInfo(device, response);
                                BluetoothClient.getInstance().setDeviceInfo(response);
                                handleCallback(new Action() {
                                    @Override
                                    public void action(BluetoothEventCallbackImpl eventCallback) {
                                        eventCallback.onConnection(device, status);
                                    }
                                });
                                // 需要强制升级时通知回调
                                boolean isMandatoryUpgrade = response.getMandatoryUpgradeFlag() == 1;
                                // The upgrade notice is posted after the connection notice on the
                                // same main handler, so listeners see the connection first.
                                if (isMandatoryUpgrade) {
                                    handleMandatoryUpgrade();
                                }
                            }
                        }
                    }

                    @Override
                    public void onErrCode(BaseError error) {
                        JL_Log.w("CallbackManager", "onErrCode : " + error);
                        //设备信息获取失败，通知连接失败
                        handleCallback(new Action() {
                            @Override
                            public void action(BluetoothEventCallbackImpl eventCallback) {
                                // The failure is delivered through the same onConnection method,
                                // with status 2 in place of the original status.
                                eventCallback.onConnection(device, 2);
                            }
                        });
                    }
                });
            } else {
                // Cached path: the client info is set synchronously here, before the connection
                // notice is posted, in the same order as the fetched path.
                BluetoothClient.getInstance().setDeviceInfo(deviceInfo);
                handleCallback(new Action() {
                    @Override
                    public void action(BluetoothEventCallbackImpl eventCallback) {
                        eventCallback.onConnection(device, status);
                    }
                });

                boolean isMandatoryUpgrade = deviceInfo.getMandatoryUpgradeFlag() == 1;
                if (isMandatoryUpgrade) {
                    handleMandatoryUpgrade();
                }
            }
        } else {
            //其他连接状态直接通知
            handleCallback(new Action() {
                @Override
                public void action(BluetoothEventCallbackImpl eventCallback) {
                    eventCallback.onConnection(device, status);
                }
            });
        }
    }

    @Override
    public void onA2dpStatus(final BluetoothDevice device, final int status) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl eventCallback) {
                eventCallback.onA2dpStatus(device, status);
            }
        });
    }

    @Override
    public void onHfpStatus(final BluetoothDevice device, final int status) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl eventCallback) {
                eventCallback.onHfpStatus(device, status);
            }
        });
    }

    @Override
    public void onSppStatus(final BluetoothDevice device,final int status) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl eventCallback) {
                eventCallback.onSppStatus(device, status);
            }
        });
    }

    @Override
    public void onDeviceCommand(final BluetoothDevice device, final CommandBase cmd) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl eventCallback) {
                eventCallback.onDeviceCommand(device, cmd);
            }
        });
        // The raw command is forwarded first. For id 0x09, which is cast to UpdateSysInfoCmd, the
        // attributes are then parsed, and the typed events are posted after the raw command
        // notice.
        if(cmd.getId()==0x09)
        {
            UpdateSysInfoParam param = ((UpdateSysInfoCmd) cmd).getParam();
            // A command with no parameter still reached listeners as a raw command; only the typed
            // parsing is skipped.
            if (param == null) return;

            List<AttrBean> attrBeans = param.getAttrBeanList();
            handlerAttrChange(param.getFunction(),attrBeans);
        }
    }

    @Override
    public void onDeviceData(final BluetoothDevice device, final byte[] data) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl eventCallback) {
                eventCallback.onDeviceData(device, data);
            }
        });
    }

    @Override
    public void onDeviceVoiceData(final BluetoothDevice device, final byte[] data) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl eventCallback) {
                eventCallback.onDeviceVoiceData(device, data);
            }
        });
    }

    @Override
    public void onDeviceVadEnd(final BluetoothDevice device) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl eventCallback) {
                eventCallback.onDeviceVadEnd(device);
            }
        });
    }

    @Override
    public void onError(final BaseError error) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl eventCallback) {
                eventCallback.onError(error);
            }
        });
    }

    /**
     * The two BleScanMessage overloads are empty, so these scan events never reach the callbacks.
     */
    @Override
    public void onDiscovery(BluetoothDevice bluetoothDevice, BleScanMessage bleScanMessage) {

    }

    @Override
    public void onShowDialog(BluetoothDevice bluetoothDevice, BleScanMessage bleScanMessage) {

    }

    /**
     * Builds a fresh HandlerTask for each call and posts it to the main handler, which makes every
     * callback run on the main thread in posting order. The field is overwritten on each call.
     */
    public void handleCallback(Action action) {
        handlerTask = new HandlerTask();
        handlerTask.setAction(action);
        HandlerManager.getInstance().getMainHandler().post(handlerTask);
    }

    /**
     * Each handel* method posts one typed callback to all listeners. The argument is captured by
     * reference, so mutating it after the call changes what listeners later see.
     */
    public void handelMusicStatusChange(MusicStatusInfo musicStatusInfo) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onMusicStatusChange(musicStatusInfo);
            }
        });

    }

    public void handelMusicNameChange(MusicNameInfo musicNameInfo) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onMusicNameChange(musicNameInfo);
            }
        });
    }

    public void handelPlayModeChange(PlayModeInfo playModeInfo) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onPlayModeChange(playModeInfo);
            }
        });
    }

    public void handelBatteryChange(BatteryInfo batteryInfo) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onBatteryChange(batteryInfo);
            }
        });
    }

    public void handelVolumeChange(VolumeInfo volumeInfo) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onVolumeChange(volumeInfo);
            }
        });
    }

    /**
     * Private; reached only from the EQ attribute branch of handlerAttrChange.
     */
    private void handelEqChange(EqInfo eqInfo) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onEqChange(eqInfo);
            }
        });
    }

    public void handelModeChange(byte mode) {
        // Logs the raw mode byte before posting it unchanged to onDeviceFunChange.
        JL_Log.e("sen", "handelModeChange:" + mode);
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onDeviceFunChange(mode);
            }
        });
    }

    public void handelFileFormatChange(FileFormatInfo fileFormatInfo) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onFileFormatChange(fileFormatInfo);
            }
        });
    }

    public void handelAuxStatusChange(boolean isPlay) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onAuxStatusChange(isPlay);
            }
        });
    }

    /**
     * Posted by both onConnection paths when the device info carries the mandatory upgrade flag.
     */
    public void handleMandatoryUpgrade() {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onMandatoryUpgrade();
            }
        });
    }

    public void handelFmChannelListChange(List<Channel> channels) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onFmChannelsChange(channels);
            }
        });
    }

    public void handelFmStatusChange(FmStatusInfo fmStatusInfo) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onFmStatusChange(fmStatusInfo);
            }
        });
    }

    public void handelAlarmListChange(AlarmListInfo alarmListInfo) {

        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onAlarmListChange(alarmListInfo);
            }
        });
    }

    public void handelAlarmNotify(AlarmListInfo alarmListInfo) {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onAlarmNotify(alarmListInfo);
            }
        });
    }

    public void handelAlarmStop() {
        handleCallback(new Action() {
            @Override
            public void action(BluetoothEventCallbackImpl callback) {
                callback.onAlarmStop();
            }
        });
    }


    /**
     * Decodes device attribute updates. The function byte selects an attribute group: 1, -1 (0xFF
     * as a signed byte), 3, 4 or 2; any other value is ignored. Within a group each AttrBean type
     * has a fixed byte layout, and unknown types are skipped. Nothing is decoded unless
     * BluetoothClient holds device info, because the volume and alarm branches read or write it.
     */
    public void handlerAttrChange(byte function,List<AttrBean> attrBeans) {
        if (BluetoothClient.getInstance().getDeviceInfo() == null || attrBeans == null)
            return;

        if (function == 1) {
            for (AttrBean bean : attrBeans) {
                switch (bean.getType()) {
                    case 0://播放状态，顺序为：播放标志--1个字节，当前播放时间--4，总时间--4个字节，播放模式--1个字节
                        // At least 10 bytes are required: 1 flag byte, two 4-byte times and 1
                        // trailing byte. Shorter data is skipped silently.
                        if (!hasLength(bean.getAttrData(), 10)) break;
                        // Only bit 0 of the first byte decides playing; the other bits of that
                        // byte are ignored.
                        boolean isPlaying = (bean.getAttrData()[0] & 0x01) == 1;
                        byte[] bytes = new byte[4];
                        System.arraycopy(bean.getAttrData(), 1, bytes, 0, bytes.length);
                        // Each 4-byte field is turned into an int and multiplied by 1000; for
                        // example, bytes that decode to 90 are stored as 90000.
                        int curTime = CHexConver.bytesToInt(bytes) * 1000;
                        System.arraycopy(bean.getAttrData(), 5, bytes, 0, bytes.length);
                        int totalTime = CHexConver.bytesToInt(bytes) * 1000;
                        // The last byte is the device index that follows the play mode (layout in
                        // ParseHelper); MusicStatusInfo keeps it as currentDev.
                        byte currentDev = bean.getAttrData()[bean.getAttrData().length - 1];
                        MusicStatusInfo musicStatusInfo = new MusicStatusInfo(isPlaying, curTime, totalTime, currentDev);
                        Logcat.e("sen", "musicStatusInfo-->" + musicStatusInfo.toString());

                        handelMusicStatusChange(musicStatusInfo);
                        break;
                    case 1://音乐名称，顺序为：遍历id--4个字节，字符串编码--1个字节，文件名
                        if (!hasLength(bean.getAttrData(), 5)) break;
                        try {
                            // A value of 1 in byte 4 selects GBK; every other value selects
                            // UTF-16LE.
                            boolean isGBK = ((bean.getAttrData()[4] & 0xff) == 1);
                            // The name runs from offset 5 to the end, so its length is the total
                            // minus 5. For example, 13 bytes give an 8-byte name, which is four
                            // UTF-16LE characters. If the charset is not supported, only a stack
                            // trace is printed and no event is sent.
                            String musicName = new String(bean.getAttrData(), 5, bean.getAttrData().length - 4 - 1, isGBK ? "gbk" : "utf-16le");
                            int id;
                            byte[] idByte = new byte[4];
                            System.arraycopy(bean.getAttrData(), 0, idByte, 0, 4);
                            id = CHexConver.bytesToInt(idByte);
                            MusicNameInfo musicNameInfo = new MusicNameInfo(id, musicName);
                            handelMusicNameChange(musicNameInfo);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2: //播放模式，顺序为：播放模式--1个字节
                        if (!hasLength(bean.getAttrData(), 1)) break;
                        // The mode byte is passed on raw, with no range check.
                        PlayModeInfo playModeInfo = new PlayModeInfo(bean.getAttrData()[0]);
                        handelPlayModeChange(playModeInfo);
                        break;
                }

            }
        } else if (function == -1) {
            for (AttrBean bean : attrBeans) {
                switch (bean.getType()) {
                    case 0://电池电量，顺序为：电池电量--1个字节
                        if (!hasLength(bean.getAttrData(), 1)) break;
                        BatteryInfo batteryInfo = new BatteryInfo(bean.getAttrData()[0]);
                        handelBatteryChange(batteryInfo);
                        break;
                    case 1: //音量，顺序为：音量--1个字节
                        if (!hasLength(bean.getAttrData(), 1)) break;
                        // The volume event pairs the cached maximum volume with the reported
                        // level, which is why the method first requires device info.
                        VolumeInfo volumeInfo = new VolumeInfo(BluetoothClient.getInstance().getDeviceInfo().getMaxVolume(),bean.getAttrData()[0]);
                        handelVolumeChange(volumeInfo);
                        break;
                    case 4://EQ，顺序为：EQ模式--1个字节，各频段均衡参数值--10个字节
                        // Needs 1 mode byte plus 10 band bytes. Any bytes after the 11th are
                        // ignored.
                        if (!hasLength(bean.getAttrData(), 11)) break;
                        EqInfo eqInfo = new EqInfo();
                        eqInfo.setMode(bean.getAttrData()[0]);
                        byte[] value = new byte[10];
                        System.arraycopy(bean.getAttrData(),1,value,0,value.length);
                        eqInfo.setValue(value);
                        handelEqChange(eqInfo);
                        break;
                    case 5: //当前文件格式，顺序为：文件后缀名
                        if (bean.getAttrData() == null) break;
                        // The whole payload becomes the suffix, decoded with the platform default
                        // charset. An empty array gives an empty string and is still posted.
                        FileFormatInfo fileFormatInfo = new FileFormatInfo(new String(bean.getAttrData()));
                        handelFileFormatChange(fileFormatInfo);
                        break;
                    case 6: //设备功能切换，顺序为：功能模式--1个字节
                        if (!hasLength(bean.getAttrData(), 1)) break;
                        handelModeChange(bean.getAttrData()[0]);
                        break;
                }

            }
        } else if (function == 3) {
            for (AttrBean bean : attrBeans) {
                switch (bean.getType()) {
                    case 0://AUX状态，顺序为：工作状态--1个字节
                        if (!hasLength(bean.getAttrData(), 1)) break;
                        // Any positive byte counts as working. Because Java bytes are signed, 0x80
                        // to 0xFF read as negative and so count as not working.
                        handelAuxStatusChange(bean.getAttrData()[0] > 0);
                        break;
                }
            }
        } else if (function == 4) {
            for (AttrBean bean : attrBeans) {
                switch (bean.getType()) {
                    case 0: //FM状态，顺序为：播放标志--1个字节，频道--1个字节，频率--2个字节，模式--1个字节
                        if (!hasLength(bean.getAttrData(), 5)) break;
                        FmStatusInfo fmStatusInfo = new FmStatusInfo();
                        // Only a first byte of exactly 1 counts as playing.
                        fmStatusInfo.setPlay(bean.getAttrData()[0] == 1 ? true : false);
                        fmStatusInfo.setChannle(bean.getAttrData()[1]);
                        // Bytes 2 and 3 are combined into an int and divided by 10; for example, a
                        // combined value of 1000 becomes 100.0.
                        fmStatusInfo.setFreq(CHexConver.bytesToInt(bean.getAttrData()[2], bean.getAttrData()[3]) / 10f);
                        fmStatusInfo.setMode(bean.getAttrData()[4]);
                        Logcat.e("sen", "handelFmStatusChange-->" + fmStatusInfo.toString());
                        handelFmStatusChange(fmStatusInfo);
                        break;
                    case 0x01://FM频点列表，顺序为：频点总个数--1个字节，之后每个频点：频点序号--1个字节，频点值--2个字节
                        if (bean.getAttrData() == null) break;
                        List<Channel> channels = new ArrayList<>();
                        Logcat.e("sen", "channels-->" + CHexConver.byte2HexStr(bean.getAttrData(), bean.getAttrData().length));
                        // Byte 0, the count, is skipped. The loop then reads 3-byte groups while a
                        // whole group remains, and the declared count is not checked. For example,
                        // length 7 reads i=1 and i=4 and gives two channels, while length 6 gives
                        // one channel and drops the last 2 bytes.
                        for (int i = 1; i + 2 < bean.getAttrData().length; i += 3) {
                            Channel channel = new Channel();
                            channel.setIndex(bean.getAttrData()[i]);
                            channel.setFreq(CHexConver.bytesToInt(bean.getAttrData()[i + 1], bean.getAttrData()[i + 2]) / 10f);
                            channels.add(channel);
                        }
                        handelFmChannelListChange(channels);
                        Logcat.e("sen", "handelFmChannelListChange-->" + channels);
                        break;
                }
            }

        } else if (function == 2) {
            for (AttrBean bean : attrBeans) {
                switch (bean.getType()) {
                    case 1: //闹钟列表，顺序为：所有闹钟数量--1个字节，闹钟1，...，闹钟N
                        byte[] data = bean.getAttrData();
                        if (!hasLength(data, 1)) break;
                        Logcat.e("sen", "handle alarmlist-->" + CHexConver.byte2HexStr(data, data.length));
                        // totalCount is a signed byte, so a first byte above 127 is negative and
                        // no alarm is read.
                        byte totalCount = data[0];
                        int count = 0;
                        //闹钟
                        List<AlarmBean> alarmBeans = new ArrayList<>();
                        // Each alarm is 6 header bytes (index, open flag, repeat mode, hour,
                        // minute, name length) followed by the name. Reading stops when the count
                        // is reached, the data ends, a header is cut short, or a name would run
                        // past the end. For example, {1, 0,1,0,7,30,2,'A','B'} gives one open
                        // alarm at index 0, 7:30, named "AB".
                        for (int i = 1; i < data.length & count < totalCount; ) {
                            if (i + 6 > data.length) break;
                            byte index = data[i++];
                            boolean isOpen = (data[i++] == 1);
                            byte repeatMode = data[i++];
                            byte hour = data[i++];
                            byte min = data[i++];
                            byte len = data[i++];
                            // A negative length byte, which is anything above 127, also ends
                            // parsing. Alarms read before that point are kept.
                            if (len < 0 || i + len > data.length) break;

                            byte[] nameByte = new byte[len];
                            System.arraycopy(data, i, nameByte, 0, nameByte.length);
                            String name = new String(nameByte);
                            AlarmBean alarmBean = new AlarmBean();
                            alarmBean.setIndex(index);
                            alarmBean.setRepeatMode(repeatMode);
                            alarmBean.setName(name);
                            alarmBean.setHour(hour);
                            alarmBean.setMin(min);
                            alarmBean.setOpen(isOpen);
                            count++;
                            i += len;
                            Logcat.e("sen", "alarmbean-->" + alarmBean.toString());
                            alarmBeans.add(alarmBean);
                        }
                        AlarmListInfo alarmListInfo = new AlarmListInfo();
                        alarmListInfo.setAlarmBeans(alarmBeans);
                        // The new list replaces the cached one. Later type 2 notifications resolve
                        // their bit flags against this list, so a notification that arrives before
                        // any list has been received is dropped.
                        BluetoothClient.getInstance().getDeviceInfo().setAlarmListInfo(alarmListInfo);
                        handelAlarmListChange(alarmListInfo);
                        break;
                    case 2://闹钟通知，顺序为：闹钟bit flag--1个字节,1为发生，0为未发生
                        // Needs at least the one flag byte.
                        if (bean.getAttrData() == null || bean.getAttrData().length < 1) break;
                        Logcat.e("sen", "handle current-->" + CHexConver.byte2HexStr(bean.getAttrData(), bean.getAttrData().length));
                        byte bitflag = bean.getAttrData()[0];
                        if (BluetoothClient.getInstance().getDeviceInfo() == null || BluetoothClient.getInstance().getDeviceInfo().getAlarmListInfo() == null)
                            break;
                        List<AlarmBean> beans = BluetoothClient.getInstance().getDeviceInfo().getAlarmListInfo().getAlarmBeans();
                        AlarmListInfo info = new AlarmListInfo();
                        List<AlarmBean> alarmBeanList = new ArrayList<>();

                        for (AlarmBean alarmBean : beans) {
                            // Bit n of the flag marks the alarm whose index is n. For example, a
                            // flag of 0x05 selects the alarms with indices 0 and 2.
                            if (((bitflag >> alarmBean.getIndex()) & 1) == 1) {
                                alarmBeanList.add(alarmBean.copy());
                            }
                        }
                        info.setAlarmBeans(alarmBeanList);
                        handelAlarmNotify(info);
                        break;
                    case 3://当前铃声关闭，顺序为：无数据
                        // Type 3 carries no data; its presence alone posts onAlarmStop.
                        handelAlarmStop();
                        break;
                }
            }
        }
    }


    /**
     * Null-safe length check shared by the parsers; a null array always fails it.
     */
    private static boolean hasLength(byte[] data, int minLength) {
        return data != null && data.length >= minLength;
    }

    /**
     * One callback invocation, applied by HandlerTask to each registered listener in turn.
     */
    private interface Action<T> {
        void action(BluetoothEventCallbackImpl impl);
    }

    /**
     * The Runnable posted to the main handler. It carries one Action and applies it on the main
     * thread when run.
     */
    private class HandlerTask implements Runnable {
        Action action;

        HandlerTask() {
        }

        public void setAction(Action action) {
            this.action = action;
        }

        @Override
        public void run() {
            if (action != null) {
                // The set's iterator works on a snapshot taken as the loop starts, so a callback
                // that unregisters inside its own action still lets this delivery reach every
                // listener in that snapshot.
                for (BluetoothEventCallbackImpl impl : set) {
                    action.action(impl);
                }
            }
        }
    }

}

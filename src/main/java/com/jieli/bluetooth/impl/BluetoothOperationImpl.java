/*
 * Manages one link to a device over either BLE or SPP (classic serial), and the classic A2DP/HFP
 * profiles that run beside it. A connect starts in connectBtDevice and goes to the base class,
 * which reports back through onBleConnection or onSppStatus. For BLE, service discovery and
 * notification enabling come first, then a challenge-and-response authentication built from native
 * methods, then MTU negotiation. For SPP, authentication follows the link directly. A target-info
 * command then runs, and handlerDeviceTargetInfo uses its reply to connect classic profiles,
 * switch priority or unpair a stale mapping. Results are reported through notifyConnectionStatus,
 * and timers for auth retries, the MTU wait, the connect timeout and delayed classic failures are
 * posted on the main handler.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.DataInfo;
import com.jieli.bluetooth.bean.DeviceStatus;
import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.bean.RemoveHistoryDeviceTask;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.DisconnectClassicBluetoothCmd;
import com.jieli.bluetooth.bean.command.GetTargetInfoCmd;
import com.jieli.bluetooth.bean.command.NotifyClassicBluetoothWakeUpCmd;
import com.jieli.bluetooth.bean.command.NotifyCommunicationWayCmd;
import com.jieli.bluetooth.bean.parameter.GetTargetInfoParam;
import com.jieli.bluetooth.bean.parameter.NotifyCommunicationWayParam;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.constant.BluetoothConstant;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.interfaces.IActionCallback;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothManager;
import com.jieli.bluetooth.tool.DataHandler;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.tool.DeviceReConnectManager;
import com.jieli.bluetooth.tool.DeviceStatusManager;
import com.jieli.bluetooth.tool.ParseHelper;
import com.jieli.bluetooth.tool.SpeexHandler;
import com.jieli.bluetooth.tool.VoiceManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙连接
 */
public class BluetoothOperationImpl extends BluetoothBleConnect {
    /**
     * Sends the target-info, communication-way, classic-disconnect and wake-up commands, and is
     * the key for the shared DataHandler that receives payloads from authenticated devices.
     */
    private IBluetoothManager mBluetoothManager;
    /**
     * Shared address store: getDeviceAddr is called with a BLE address to get the classic one and
     * with a classic address to get the BLE one. It also holds the cached last device, the history
     * list and a saved priority.
     */
    private DeviceAddrManager mDeviceAddrManager;
    /**
     * Package-visible. It is built with this instance and holds the bound-device reconnect queue
     * and the waiting-for-update and update-mode flags.
     */
    DeviceReConnectManager mReConnectManager;
    /**
     * Written only through setConnectedDevice. It becomes non-null only after authentication: in
     * handlerSppConnected for SPP, or in handleBleConnected after the MTU step for BLE. Any 0 or 2
     * report clears it again.
     */
    private volatile BluetoothDevice mConnectedDevice;
    /**
     * True while this class's own MTU request is outstanding. It is cleared when the block-size
     * callback arrives, when ChangeMtuRunnable times out, or when a BLE status other than 3 comes
     * in.
     */
    private boolean mIsChangeMtu = false;
    /**
     * Records that a block-size change callback has arrived, even one this class did not ask for.
     * ChangeMtuRunnable stage 0 then skips its own request and continues straight on.
     */
    private boolean mIsMtuNotify = false;
    private ChangeMtuRunnable mChangeMtuTask;
    /**
     * Counts retries to enable notifications after a disabled callback. It is reset to 0 before
     * the first attempt in onBleServiceDiscovery, and again whenever the retry gives up and
     * disconnects.
     */
    private int mWriteRetryCount;

    /**
     * 蓝牙连接类
     *
     * @param context        上下文
     * @param bluetoothManager {@link IBluetoothManager}
     */
    public BluetoothOperationImpl(@NonNull Context context, @NonNull IBluetoothManager bluetoothManager) {
        super(context);
        this.mBluetoothManager = CommonUtil.checkNotNull(bluetoothManager);
        // The native libraries must be loaded before nativeInit, and before the native auth-data
        // and link-key methods at the end of the class are first called.
        loadLibrariesOnce(null);
        nativeInit();
        // mSpeexListener is a field initializer, so it already holds its value here. Field
        // initializers run after super(context) and before the rest of the constructor body.
        VoiceManager.getInstance().setOnSpeexHandlerListener(mSpeexListener);
        mDeviceAddrManager = DeviceAddrManager.getInstance();
        mReConnectManager = DeviceReConnectManager.getInstance(this);
        // mDeviceStatusManager is declared below the constructor, but declaration order does not
        // matter for a constructor assignment. It must be set before any callback that reads auth
        // or target-info state.
        mDeviceStatusManager = DeviceStatusManager.getInstance();
    }

    private DeviceStatusManager mDeviceStatusManager;

    /**
     * Forwards speech-recognition output to the connected device as voice data. onAsrStart sends
     * the state message's bytes and onStream sends raw chunks, and both are dropped while
     * mConnectedDevice is null. Errors go to this class's onError.
     */
    private SpeexHandler.OnSpeexHandlerListener mSpeexListener = new SpeexHandler.OnSpeexHandlerListener() {
        @Override
        public void onAsrStart(String stateMsg) {
            if (mConnectedDevice != null && !TextUtils.isEmpty(stateMsg)) {
                JL_Log.w(TAG, "-onAsrStart- path : " + stateMsg);
                // String.getBytes() encodes with the platform default charset.
                onDeviceVoiceData(mConnectedDevice, stateMsg.getBytes());
            }
        }

        @Override
        public void onAsrError(BaseError asrError) {
            BluetoothOperationImpl.this.onError(asrError);
        }

        @Override
        public void onStream(byte[] data) {
            // Logs a length of 0 for null data, but a null chunk is still forwarded when a device
            // is connected.
            JL_Log.d(TAG, "-mOnSpeexHandlerListener- onStream : " + (data == null ? 0 : data.length));
            if (mConnectedDevice != null) {
                onDeviceVoiceData(mConnectedDevice, data);
            }
        }

        @Override
        public void onSpeexState(int state) {
        }
    };

    /**
     * A task that is already running is stopped before the bound-device reconnect is restarted
     * with true. This runs when a link proves alive (notification data, SPP status 1 or 4, a
     * certified BLE status 4) and when the adapter turns off.
     */
    private void restartBleReconnect() {
        if (mReConnectManager != null) {
            if (mReConnectManager.isNeedReconnect()) {
                mReConnectManager.stopReconnectTask();
            }
            mReConnectManager.tryToStartBleBondDeviceRecConnect(true);
        }
    }

    /**
     * Cancels the pending SPP auth retry and drops the challenge, so the next startCertifying
     * draws a new one. mEncryptedAuthData is kept because handleAuthData stops the task first and
     * then compares the reply with it.
     */
    private void stopSppAuth() {
        if (mSppAuthTask != null) {
            JL_Log.i(TAG, "-stopSppAuthBtDevice- 》》》》");
            CommonUtil.getMainHandler().removeCallbacks(mSppAuthTask);
            mAuthData = null;
            mSppAuthTask = null;
        }
    }

    /**
     * Classic devices that must be dropped before mNeedConnectEdr is connected.
     * startConnectEdrDevice rebuilds it, and tryToDisconnectEdr consumes it from the front.
     */
    private List<BluetoothDevice> mEdrDeviceList = new ArrayList<>();
    /**
     * Drops queued classic devices one at a time. If the disconnect request fails, or neither
     * profile is connected, it moves straight to the next device; otherwise it waits for that
     * device's A2DP/HFP status 0 to call back in. Once the queue is empty and its last device has
     * dropped, the target device is connected.
     */
    private void tryToDisconnectEdr() {
        JL_Log.i(TAG, "-tryToDisconnectEdr- >>>>>");
        // Cleared first so that profile callbacks for the previously dropped device no longer
        // match and stop advancing the queue.
        mTryToDisconnectEdr = null;
        if (mEdrDeviceList.size() > 0) {
            //尝试disconnect
            mTryToDisconnectEdr = mEdrDeviceList.remove(0);
            BluetoothDevice device = mTryToDisconnectEdr;
            boolean isRet = disconnectByProfiles(device);
            if (!isRet) {
                tryToDisconnectEdr();
            } else {
                if (isConnectedByA2dp(device) != BluetoothProfile.STATE_CONNECTED &&
                        isConnectedByHfp(device) != BluetoothProfile.STATE_CONNECTED) {
                    tryToDisconnectEdr();
                }
            }
        } else {
            // Only a call that finds the queue already empty starts the connect: a call that took
            // a device leaves it to its recursive call or to that device's profile drop.
            if (mNeedConnectEdr != null) {
                //其他经典蓝牙设备已断开，连接需要连接的设备
                connectCachedEdrDevice(mNeedConnectEdr);
            }
        }
    }

    /**
     * connect spp success event
     *
     * @param device {@link BluetoothDevice}
     */
    private void handlerSppConnected(BluetoothDevice device) {
        // Runs once SPP authentication succeeds. Cached target info is reused if present: a
        // mandatory-upgrade device is reported with 1 at once, and any other device replays
        // handlerDeviceTargetInfo without a command. The target-info command is sent only when no
        // cached info exists.
        if (device == null) {
            JL_Log.e(TAG, "-handlerSppConnected- device is null.");
            return;
        }
        JL_Log.i(TAG, "-handlerSppConnected- device : " + BluetoothUtil.printBtDeviceInfo(device));

        setConnectedDevice(device);
        boolean isRequestTargetInfo = true;
        DeviceStatus mConnectedDeviceStatus = mDeviceStatusManager.getDeviceStatus(device);
        if (mConnectedDeviceStatus != null) {
            TargetInfoResponse targetInfoResponse = mConnectedDeviceStatus.getTargetInfo();
            if (targetInfoResponse != null) {
                if (mDeviceStatusManager.isMandatoryUpgrade(device)) {
                    notifyConnectionStatus(device, 1);
                } else {
                    targetInfoResponse = mConnectedDeviceStatus.getTargetInfo();
                    JL_Log.i(TAG, "-handlerSppConnected- =handlerDeviceTargetInfo= " + targetInfoResponse);
                    handlerDeviceTargetInfo(device, targetInfoResponse);
                }
                isRequestTargetInfo = false;
            }
        }
        if (isRequestTargetInfo) {
            requestTargetInfo(device);
        }
    }

    private void handleConnectFailed(BluetoothDevice device) {
        // notifyConnectionStatus with 2 runs first. It clears the connecting state, timers, status
        // records and mConnectedDevice before disconnectBtDevice tears down the transport chosen
        // by device type.
        JL_Log.i(TAG, "-onConnectFailed- device : " + BluetoothUtil.printBtDeviceInfo(device));
        notifyConnectionStatus(device, 2);
        disconnectBtDevice(device);
    }

    /**
     * 删除历史设备的任务处理
     */
    private void checkRemoveHistoryDeviceTask() {
        // Advances a history-removal task one unpair at a time. onBondStatus calls it again
        // through handleBondRemoved each time one side reaches BOND_NONE. The record is removed
        // and onSuccess fires only when neither side is still paired.
        if (mRemoveHistoryTask == null) return;
        HistoryBluetoothDevice mBluetoothDevice = mRemoveHistoryTask.getHistoryBluetoothDevice();
        BluetoothDevice mDevice = mRemoveHistoryTask.getHistoryDevice();
        BluetoothDevice mMappedDevice = mRemoveHistoryTask.getMappedDevice();
        IActionCallback<HistoryBluetoothDevice> mCallback = mRemoveHistoryTask.getCallback();

        // Puts the BLE side first. For example, a task whose history device D is classic and whose
        // mapped device M is BLE gives first M and second D, so M is unpaired before D.
        BluetoothDevice mPairFirstDevice = mDevice;
        BluetoothDevice mPairSecondDevice = mMappedDevice;
        if (mPairFirstDevice != null && !BluetoothUtil.isBleDevice(mPairFirstDevice, mBluetoothOption)) {
            mPairFirstDevice = mMappedDevice;
            mPairSecondDevice = mDevice;
        }

        boolean isPairFirstDevice = isPaired(mPairFirstDevice);
        JL_Log.i(TAG, "-checkRemoveHistoryDeviceTask- isPairFirstDevice : " + isPairFirstDevice);
        if (!isPairFirstDevice) {
            boolean isPairSecondDevice = isPaired(mPairSecondDevice);
            JL_Log.i(TAG, "-checkRemoveHistoryDeviceTask- isPairSecondDevice : " + isPairSecondDevice);
            if (!isPairSecondDevice) {
                List<HistoryBluetoothDevice> mNeedRemoveList = new ArrayList<>();
                mNeedRemoveList.add(mBluetoothDevice);
                removeHistoryRecord(mNeedRemoveList);

                mRemoveHistoryTask = null;
                if (mCallback != null) {
                    mCallback.onSuccess(mBluetoothDevice);
                }
            } else {
                // A true return only means an unpair was started; the task then waits for the next
                // bond callback. A false return fails the task with 4113 and drops it.
                boolean isAddUnPairSecondDevice = tryToUnPair(mPairSecondDevice);
                JL_Log.i(TAG, "-checkRemoveHistoryDeviceTask- isAddUnPairSecondDevice : " + isAddUnPairSecondDevice);
                if (!isAddUnPairSecondDevice) {
                    mRemoveHistoryTask = null;
                    if (mCallback != null) {
                        mCallback.onError(new BaseError(1, 4113,
                                "removeHistoryDevice failed."));
                    }
                }
            }
        } else {
            boolean isAddUnPairFirstDevice = tryToUnPair(mPairFirstDevice);
            JL_Log.i(TAG, "-checkRemoveHistoryDeviceTask- isAddUnPairFirstDevice : " + isAddUnPairFirstDevice);
            if (!isAddUnPairFirstDevice) {
                mRemoveHistoryTask = null;
                if (mCallback != null) {
                    mCallback.onError(new BaseError(1, 4113,
                            "removeHistoryDevice failed."));
                }
            }
        }
    }

    private BluetoothDevice resolveConnectingDevice() {
        // Returns null unless isConnecting is true. An explicit mConnectingDevice always wins.
        // Otherwise SPP priority falls back to the base class's connecting SPP device and then its
        // connected SPP device, and BLE priority falls back to the connecting BLE device.
        BluetoothDevice mConnectingDevice = null;
        if (isConnecting()) {
            if (!isUseBle()) {
                mConnectingDevice = this.mConnectingDevice;
                if (mConnectingDevice == null) {
                    if ((mConnectingDevice = getSppConnectingDevice()) == null) {
                        mConnectingDevice = getConnectedSPPDevice();
                    }
                }
            } else {
                mConnectingDevice = this.mConnectingDevice;
                if (mConnectingDevice == null) {
                    mConnectingDevice = getConnectingBleDevice();
                }
            }
        }
        JL_Log.i(TAG, "-getConnectingDevice- device : " + BluetoothUtil.printBtDeviceInfo(mConnectingDevice));

        return mConnectingDevice;
    }

    /**
     * 开始进行设备的认证(ble)
     *
     * @param device {@link BluetoothDevice}
     */
    private void startAuthBtDevice(BluetoothDevice device) {
        // Marks the device unauthenticated and resets the attempt counter, then replaces any
        // pending BLE auth task. The first challenge goes out 500 ms later, and AuthBtDeviceTask
        // reposts itself while retries remain.
        JL_Log.w(TAG, "-startAuthBtDevice- device : " + BluetoothUtil.printBtDeviceInfo(device));
        mDeviceStatusManager.updateDeviceIsAuth(device, false);
        mAuthCount = 0;
        CommonUtil.getMainHandler().removeCallbacks(mAuthTask);
        mAuthTask = new AuthBtDeviceTask(device);
        CommonUtil.getMainHandler().postDelayed(mAuthTask, 500);
    }

    /**
     * 启动mtu协商
     *
     * @param device {@link BluetoothDevice}
     */
    private void startChangeMtu(BluetoothDevice device) {
        // Runs after BLE auth succeeds. It replaces any pending MTU runnable and starts stage 0
        // after 50 ms.
        CommonUtil.getMainHandler().removeCallbacks(mChangeMtuTask);
        mChangeMtuTask = new ChangeMtuRunnable(device);
        CommonUtil.getMainHandler().postDelayed(mChangeMtuTask, 50);
    }

    private BluetoothDevice mTryToDisconnectEdr;
    /**
     * Target of the current classic-profile connect. Any A2DP or HFP status other than 1 for it
     * clears it, as does any notifyConnectionStatus call other than 3. While it is non-null, an
     * empty drop queue leads to connectCachedEdrDevice.
     */
    public BluetoothDevice mNeedConnectEdr;
    private void startConnectEdrDevice(BluetoothDevice device) {
        // Only system-connected devices of type DEVICE_TYPE_CLASSIC, other than the target, go
        // into the new queue, so dual-mode devices are left connected. When the device or the
        // system list is null the queue is not rebuilt, and tryToDisconnectEdr works on whatever
        // it still holds.
        List<BluetoothDevice> mConnectedDeviceList = BluetoothUtil.getSystemConnectedBtDeviceList();
        mNeedConnectEdr = device;
        if (mNeedConnectEdr != null && mConnectedDeviceList != null){
            JL_Log.i(TAG, "-startConnectEdrDevice- connectDevice : " + mConnectedDeviceList.size());
            mEdrDeviceList = new ArrayList<>();
            for (BluetoothDevice mConnectedDevice : mConnectedDeviceList){
                if(mConnectedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC){
                    JL_Log.i(TAG, "-startConnectEdrDevice- connectDevice : " + mConnectedDevice.getName());
                    if (!BluetoothUtil.deviceEquals(mNeedConnectEdr, mConnectedDevice)){
                        mEdrDeviceList.add(mConnectedDevice);
                    }
                }
            }
        }
        tryToDisconnectEdr();
    }

    /**
     * 设置设备的连接超时任务
     *
     * @param device {@link BluetoothDevice}
     */
    private void startConnectTimeout(BluetoothDevice device) {
        // Replaces any earlier timeout. If no report other than 3 cancels it within 50000 ms,
        // ConnectTimeoutTask fails the connect through handleConnectFailed.
        stopConnectTimeout();
        mConnectTimeoutTask = new ConnectTimeoutTask(device);
        CommonUtil.getMainHandler().postDelayed(mConnectTimeoutTask, 50000L);
    }

    /**
     * 结束设备的认证(ble)
     */
    private void stopAuthBtDevice() {
        // Cancels the BLE auth retries and drops the challenge. The expected reply is left in
        // place for handleAuthData, which calls this before it compares.
        if (mAuthTask != null) {
            JL_Log.i(TAG, "-stopAuthBtDevice- 》》》》");
            CommonUtil.getMainHandler().removeCallbacks(mAuthTask);
            mAuthData = null;
            mAuthTask = null;
        }
    }

    /**
     * Failure report delayed by 5000 ms, armed when connectByProfiles returns false. Any later
     * A2DP or HFP status for the same device cancels it through clearCallbackClassicFailed.
     */
    private CallbackClassicBluetoothFailed mCallbackClassicFailed;
    private void clearCallbackClassicFailed(BluetoothDevice device) {
        if (mCallbackClassicFailed != null && BluetoothUtil.deviceEquals(device, mCallbackClassicFailed.device)) {
            CommonUtil.getMainHandler().removeCallbacks(mCallbackClassicFailed);
            mCallbackClassicFailed = null;
        }
    }
    /**
     * 停止超时任务
     */
    private void stopConnectTimeout() {
        if (mConnectTimeoutTask != null) {
            CommonUtil.getMainHandler().removeCallbacks(mConnectTimeoutTask);
            mConnectTimeoutTask = null;
        }
    }

    /**
     * Acts only when nothing is connected. BLE devices the system has connected are queued for
     * reconnect whether or not they are in history. A connected classic history device adds its
     * mapped BLE device, but only when that device is BLE and BLE has priority. History-matched
     * devices are added before the others, and the reconnect then starts with false.
     */
    @Override
    public void checkBleIsConnected() {
        JL_Log.i(TAG, "-checkBleIsConnected--");
        if (mConnectedDevice == null) {
            List<BluetoothDevice> mSystemConnectedBtDeviceList = BluetoothUtil.getSystemConnectedBtDeviceList();
            JL_Log.i(TAG, "-checkBleIsConnected-- systemConnectedDeviceList size : " + (mSystemConnectedBtDeviceList == null ? 0 : mSystemConnectedBtDeviceList.size()));
            if (mSystemConnectedBtDeviceList == null || mSystemConnectedBtDeviceList.size() <= 0) return;

            List<BluetoothDevice> mNeedReconnectDevice = new ArrayList<>();
            List<BluetoothDevice> mNeedReconnectCacheBleDevice = new ArrayList<>();
            for (BluetoothDevice mConnectedDevice : mSystemConnectedBtDeviceList) {
                if (mConnectedDevice == null){
                    continue;
                }
                BluetoothDevice mHistoryDevice = BluetoothUtil.findDeviceFromHistoryList(mConnectedDevice);
                JL_Log.i(TAG, "==checkBleIsConnected== historyDevice : " + (mHistoryDevice == null ? "null" : mHistoryDevice.getName()));
                if (BluetoothUtil.isBleDevice(mConnectedDevice, mBluetoothOption)) {
                    if (mHistoryDevice != null) {
                        mNeedReconnectCacheBleDevice.add(mConnectedDevice);
                    } else {
                        mNeedReconnectDevice.add(mConnectedDevice);
                    }
                }else{
                    if (mHistoryDevice != null) {
                        // The classic history address maps to the BLE address of the same product
                        // in the address store.
                        BluetoothDevice mCacheBleDevice = getRemoteDevice(mDeviceAddrManager.getDeviceAddr(mHistoryDevice.getAddress()));
                        JL_Log.i(TAG, "==checkBleIsConnected== cache BleDevice : " + BluetoothUtil.printBtDeviceInfo(mCacheBleDevice) +
                                " ,isUseBle : " + isUseBle());
                        if (mCacheBleDevice != null && BluetoothUtil.isBleDevice(mCacheBleDevice, mBluetoothOption)
                                && isUseBle()) {
                            mNeedReconnectCacheBleDevice.add(mCacheBleDevice);
                        }
                    }
                }
            }
            if (mNeedReconnectCacheBleDevice.size() > 0) {
                for (BluetoothDevice toAddDevice : mNeedReconnectCacheBleDevice) {
                    mReConnectManager.addBoundDeviceTask(toAddDevice);
                }
            }

            if (mNeedReconnectDevice.size() > 0) {
                for (BluetoothDevice toAddDevice : mNeedReconnectDevice) {
                    mReConnectManager.addBoundDeviceTask(toAddDevice);
                }
            }
            mReConnectManager.tryToStartBleBondDeviceRecConnect(false);
        }
    }

    @Override
    public boolean checkDeviceIsCertify(BluetoothDevice device) {
        return mDeviceStatusManager.isAuthBtDevice(device);
    }

    @Override
    public void connectBtDevice(BluetoothDevice device) {
        JL_Log.i(TAG, "-connectBtDevice-- device : " + BluetoothUtil.printBtDeviceInfo(device));
        if (device == null) {
            JL_Log.w(TAG, "-connectBtDevice- device is null");
            return;
        }

        if (!isBluetoothEnabled()) {
            JL_Log.w(TAG, "-connectBtDevice- isBluetoothEnabled : false.");
            notifyConnectionStatus(device, 2);
            return;
        }

        if (isScanning()) {
            JL_Log.w(TAG, "-connectBtDevice- stopBLEScan: ");
            stopBLEScan();
            stopDeviceScan();
        }

        if (BluetoothUtil.deviceEquals(resolveConnectingDevice(), device)) {//the same device
            JL_Log.w(TAG, "-connectBtDevice- Connecting");
            notifyConnectionStatus(device, 3);
            if (mConnectTimeoutTask == null) {
                startConnectTimeout(device);
            }
            return;
        }
        // Holds the instance lock, so a connect and disconnectBtDevice do not interleave their
        // state changes.
        synchronized (this) {
            if (mConnectedDevice != null) {
                // For the device already connected, status 4 is echoed through its transport's
                // handler and its classic profiles are reconnected when the profile check returns
                // 0. The code then goes on to mark it connecting and start a fresh connect like
                // any other device.
                if (BluetoothUtil.deviceEquals(mConnectedDevice, device)) {//the device is connected.
                    JL_Log.w(TAG, "-connectBtDevice- device is connected.");
                    // The connected-state echo goes through the BLE or SPP handler of the device.
                    if (BluetoothUtil.isBleDevice(device, mBluetoothOption)){
                        onBleConnection(device, 4);
                    }else{
                        onSppStatus(device, 4);
                    }
                    DeviceStatus mDeviceStatus = mDeviceStatusManager.getDeviceStatus(mConnectedDevice);
                    JL_Log.i(TAG, "-connectBtDevice-- mConnectedDevice :" + BluetoothUtil.printBtDeviceInfo(mConnectedDevice) + " ,deviceStatus : " + mDeviceStatus);
                    if (!mDeviceStatusManager.isMandatoryUpgrade(mConnectedDevice)
                            && !mDeviceStatusManager.isEnterLowPowerMode(mConnectedDevice)) {
                        BluetoothDevice breDevice = getCacheEdrDevice(mConnectedDevice);
                        int isConnect = isConnectedByProfile(breDevice);
                        JL_Log.i(TAG, "-connectBtDevice-- mEdrDevice : " + breDevice + ", isConnectedByProfile : " + isConnect);
                        if (breDevice != null &&
                                !BluetoothUtil.isBleDevice(breDevice, mBluetoothOption) && (isConnect == 0)) {
                            JL_Log.i(TAG, "-connectBtDevice-- startConnectByBreProfiles ");
                            startConnectByBreProfiles(breDevice);
                        }
                    }
                } else {
                    JL_Log.w(TAG, "-connectBtDevice- disconnect current device");
                    // Remembering the old device makes onBleConnection and onSppStatus ignore its
                    // coming 0 or 2 callback, so its drop does not reset the new connect. The
                    // profiles and transport are both torn down and the connected slot is cleared.
                    mLastConnectedDevice = mConnectedDevice;
                    disconnectBothProfiles(mLastConnectedDevice);
                    setConnectedDevice(null);
                }
            }

            updateConnectingDevice(device);
            notifyConnectionStatus(device, 3);
            startConnectTimeout(device);

            // DEVICE_TYPE_LE and DEVICE_TYPE_DUAL go over GATT, and any other type goes over SPP.
            // The log text names startConnectByBreProfiles, but the call is connectSPPDevice.
            int type = device.getType();
            if(type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL){
                JL_Log.w(TAG, "-connect- connectBLEDevice");
                connectBLEDevice(device);
            } else {
                JL_Log.w(TAG, "-connect- startConnectByBreProfiles");
                connectSPPDevice(device);
            }
        }

    }

    /**
     * Classic device waiting on pairing or an SDP UUID fetch. Together with mIsRequestUuid it
     * tells onDeviceUuidsDiscovery to resume the profile connect for that device only.
     */
    private BluetoothDevice mNeedConnectEdrDevice;
    private boolean mIsRequestUuid;
    /**
     * Devices this class asked to unpair. Bond state NONE (handleBondRemoved), a matching unpair
     * error in onError, or any status report other than 3 clears them.
     */
    private BluetoothDevice mUnPairEdrDevice;
    private BluetoothDevice mUnPairBleDevice;

    /**
     * Stops any scan, then runs the drop-then-connect sequence of startConnectEdrDevice for the
     * given classic device.
     */
    @Override
    public void connectEdrDevice(BluetoothDevice device) {
        if (isScanning()) {
            JL_Log.w(TAG, "-stopBLEScan- stopBLEScan: ");
            stopBLEScan();
            stopDeviceScan();
        }

        startConnectEdrDevice(device);
    }

    @Override
    public void disconnectBtDevice(BluetoothDevice device) {
        JL_Log.i(TAG, "-disconnectBtDevice-- device : " + (device == null ? "null" : device.getName()));
        if (device == null) {
            JL_Log.w(TAG, "----disconnectBtDevice--- device not allow null object.....................");
            return;
        }
        synchronized (this) {
            int type = device.getType();
            if(type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL){
                disconnectBLEDevice(device);
            } else {
                disconnectSPPDevice(device);
                BluetoothDevice mBleDevice = getRemoteDevice(mDeviceAddrManager.getDeviceAddr(device.getAddress()));
                if (mBleDevice != null && isConnectedBLEDevice(mBleDevice)) {
                    disconnectBLEDevice(mBleDevice);
                }
            }
        }
    }

    @Override
    public boolean fastConnect() {
        if (mConnectedDevice != null) {
            DeviceStatus mDeviceStatus = mDeviceStatusManager.getDeviceStatus(mConnectedDevice);
            JL_Log.i(TAG, "---fastConnect--- ConnectedDevice : " + BluetoothUtil.printBtDeviceInfo(mConnectedDevice) +
                    " , deviceStatus : " + mDeviceStatus);
            if (mDeviceStatusManager.isMandatoryUpgrade(mConnectedDevice) || mDeviceStatusManager.isEnterLowPowerMode(mConnectedDevice)) {
                return true;
            }
            BluetoothDevice breDevice = getCacheEdrDevice(mConnectedDevice);
            if (breDevice != null && isConnectedByProfile(breDevice) == 2) {
                notifyConnectionStatus(mConnectedDevice, 4);
            } else {
                JL_Log.i(TAG, "---fastConnect--- startConnectByBreProfiles : " + BluetoothUtil.printBtDeviceInfo(breDevice));
                startConnectByBreProfiles(breDevice);
            }
            return true;
        }
        String cacheDeviceAddr = mDeviceAddrManager.getCacheBleDeviceAddr();
        JL_Log.i(TAG, "---fastConnect--- cacheDeviceAddr : " + cacheDeviceAddr);
        if (!TextUtils.isEmpty(cacheDeviceAddr)) {
            mReConnectManager.fastConnectTask();
            return true;
        }
        return false;
    }

    @Override
    protected void finalize() {
        if (isScanning()) {
            JL_Log.w(TAG, "-finalize- stopBLEScan: ");
            stopBLEScan();
            stopDeviceScan();
        }
        CommonUtil.getMainHandler().removeCallbacksAndMessages(null);
        try {
            super.finalize();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    @Override
    public boolean isConnecting() {
        return mConnectingDevice != null || isBleConnecting() || isSppConnecting();
    }

    /**
     * Device this class disconnects itself after finding a stale address mapping.
     * notifyConnectionStatus does not forward its reports to onConnection, and forgets it once it
     * reports 0 or 2.
     */
    private BluetoothDevice mDisconnectingDevice;
    @Override
    protected void onA2dpStatus(BluetoothDevice device, int status) {
        if (BluetoothUtil.deviceEquals(device, mNeedConnectEdr) && status != 1){
            mNeedConnectEdr = null;
        }
        if (getLastDevice() != null && BluetoothUtil.deviceEquals(getLastDevice(), device)){
            if (status == 0 && isConnectedByHfp(device) != BluetoothProfile.STATE_CONNECTED) {
                setLastDevice(null);
            }
            JL_Log.i(TAG, "-onA2dpStatus- getLastDevice : " + getLastDevice());
            return;
        }
        super.onA2dpStatus(device, status);
        clearCallbackClassicFailed(device);
        JL_Log.i(TAG, "==========onA2dpStatus========= device : " + BluetoothUtil.printBtDeviceInfo(device) + " ,status : " + status);
        if (BluetoothUtil.deviceEquals(mTryToDisconnectEdr, device)) {
            if (status == 0) {
                tryToDisconnectEdr();
            }
            JL_Log.i(TAG, "-onA2dpStatus- tryToDisconnectEdr : " + (device == null ? "null" : device.getName()));
            return;
        }
        // Status 2 for the connecting, connected or history device calls connectByProfiles. If
        // that returns false, 4104 is reported against the connecting device when one exists, else
        // against the connected device, else against this device.
        if (status == 2 && isCurrentOrHistoryDevice(device)) {
            if (!connectByProfiles(device)) {
                BluetoothDevice mCallbackDevice = device;
                if (isConnecting()) {
                    mCallbackDevice = resolveConnectingDevice();
                }else if(mConnectedDevice != null){
                    mCallbackDevice = mConnectedDevice;
                }
                callbackConnectFailedAndReason(mCallbackDevice, new BaseError(1, 4104,
                        "Connect edr failed."));
            }
        }
        notifyDeviceStatus(device, status);
    }

    @Override
    protected void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
        super.onAdapterStatus(bEnabled, bHasBle);
        JL_Log.w(TAG, "---- onAdapterStatus ------- bEnabled : " + bEnabled + " ,bHasBle : " + bHasBle);

        if (!bEnabled) {
            restartBleReconnect();
            if (mConnectedDevice != null) {
                notifyConnectionStatus(mConnectedDevice, 0);
            } else {
                if (resolveConnectingDevice() != null) {
                    notifyConnectionStatus(resolveConnectingDevice(), 0);
                }
            }
        } else {
            if (isUseBle()) {
                startBLEScan(5000L);
            }
        }
    }

    /**
     * A 0 or 2 from the previously dropped device is swallowed, and that device is forgotten. For
     * a device in the reconnect queue, 0 or 2 restarts the reconnect and stops here unless it is
     * the connected device. Statuses other than 0, 1, 2 and 4 (3 included) end here for queue
     * devices.
     */
    @Override
    protected void onBleConnection(BluetoothDevice device, int status) {
        if (device == null){
            JL_Log.e(TAG, "-onBleConnection- device is null.");
            return;
        }
        if (mLastConnectedDevice != null && BluetoothUtil.deviceEquals(device, mLastConnectedDevice)){
            JL_Log.w(TAG, "return ble status is last device.");
            if (status == 0 || status == 2){
                mLastConnectedDevice = null;
                return;
            }
        }
        super.onBleConnection(device, status);
        if (mReConnectManager != null) {
            if (mReConnectManager.checkIsTaskDevice(device)) {
                JL_Log.w(TAG, "tryToStartBleBondDeviceRecConnect status : " + status);
                switch (status) {
                    case 1:
                    case 4:
                        break;
                    case 0:
                    case 2:
                        JL_Log.w(TAG, "tryToStartBleBondDeviceRecConnect ret : false.");
                        mReConnectManager.tryToStartBleBondDeviceRecConnect(false);
                        if (!BluetoothUtil.deviceEquals(mConnectedDevice, device)) return;
                        JL_Log.w(TAG, "tryToStartBleBondDeviceRecConnect mConnectedDevice is device.....");
                        break;
                    default:
                        return;
                }
            }
        }

        JL_Log.i(TAG, "onBleConnection status : " + status + ", mConnectedDevice : " + mConnectedDevice + " , mConnectingDevice : " + mConnectingDevice + " , device : " + device);

        // When an SPP link is up whose mapped BLE address is this device, BLE events are not
        // handled. Only the BLE auth is stopped, for any status except 3, because the SPP link
        // carries the session.
        if (getConnectedSPPDevice() != null) {
            BluetoothDevice mSppConnectedDevice = getConnectedSPPDevice();
            String mMappedAddr = mDeviceAddrManager.getDeviceAddr(mSppConnectedDevice.getAddress());
            JL_Log.i(TAG, "-onBleConnection- mappedAddr : " + mMappedAddr + " ,device : " + device.getAddress());
            if (!TextUtils.isEmpty(mMappedAddr) && mMappedAddr.equals(device.getAddress())) {
                //连接的是SPP模式
                JL_Log.i(TAG, "-onBleConnection- connect spp, skip ble handler");
                if (status != 3) {
                    stopAuthBtDevice();
                }
                return;
            }
        }

        //reset mtu flag
        if (status != 3) {
            mIsChangeMtu = false;
            mIsMtuNotify = false;
        }
        switch (status) {
            case 0:
            case 2:
                // Under BLE priority a BLE drop is always reported. Under SPP priority it is
                // reported only when no SPP link is up or being made, so losing BLE does not end a
                // session held on SPP.
                JL_Log.i(TAG, "Priority : " + mBluetoothOption.getPriority() + ", getConnectedSPPDevice : " + getConnectedSPPDevice() +
                        " , getSppConnectingDevice : " + getSppConnectingDevice());
                if (isUseBle()) {
                    notifyConnectionStatus(device, status);
                } else {
                    if (getConnectedSPPDevice() == null && getSppConnectingDevice() == null) {
                        notifyConnectionStatus(device, status);
                    }
                }
                break;
            case 4: {

                // A BLE connected event restarts the reconnect only for a device already
                // authenticated; an unauthenticated one still has to pass handleAuthData.
                if (checkDeviceIsCertify(device)) {
                    restartBleReconnect();
                }

                JL_Log.i(TAG, "-onBleConnection- CONNECTION_CONNECTED");
            }
            break;

            case 3: {
                notifyConnectionStatus(device, 3);
            }
            break;

            case 1: {
                JL_Log.w(TAG, "-onBleConnection- CONNECTION_OK ");
                // Status 1 (logged as CONNECTION_OK) starts GATT service discovery. A failure to
                // start fails the connect with 8193, and success continues in
                // onBleServiceDiscovery.
                if (!discoverBLEDeviceServices(device)) {
                    JL_Log.i(TAG, "-onBleConnection- -discoverBLEDeviceServices- ret is failed.");
                    callbackConnectFailedAndReason(device, new BaseError(2, 8193,
                            "discoverBLEDeviceServices is failed."));
                }
            }
            break;
        }
    }

    /**
     * Any block-size change sets mIsMtuNotify, so a stage-0 ChangeMtuRunnable that has not yet run
     * skips its own request. If this class's request was pending, the 5000 ms timeout is cancelled
     * and the connect continues to the target-info step.
     */
    @Override
    protected void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
        super.onBleDataBlockChanged(device, block, status);
        JL_Log.i(TAG, "-onBleDataBlockChanged- device : " + (device == null ? "null" : device.getName()) + ", block : " + block + ", status : " + status +
                " ,isChangeMtu :" + mIsChangeMtu);
        if (!mIsMtuNotify) {
            mIsMtuNotify = true;
        }
        if (mIsChangeMtu) {
            mIsChangeMtu = false;
            stopChangeMtu();
            JL_Log.i(TAG, "-onBleDataBlockChanged- handlerBleConnectedEvent");
            handleBleConnected(device);
        }
    }

    /**
     * Only the UUID_NOTIFICATION characteristic is handled, and any data on it restarts the
     * reconnect and stops the BLE auth retries. Data is dropped while SPP for the same device is
     * up or connecting. Before auth it goes to handleAuthData with phy 0, and after auth it is
     * queued to DataHandler as type 1.
     */
    @Override
    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (device == null) {
            JL_Log.e(TAG, "-onBleDataNotification- callback device is null. not allow....");
            return;
        }
        super.onBleDataNotification(device, serviceUuid, characteristicUuid, data);
        if (data == null) {
            JL_Log.e(TAG, "-onBleDataNotification- data is null. not allow....");
            return;
        }

        if (BluetoothConstant.UUID_NOTIFICATION.equals(characteristicUuid)) {
            restartBleReconnect();
            stopAuthBtDevice();
            JL_Log.d(TAG, " UUID_NOTIFICATION :::: recv data : " + CHexConver.byte2HexStr(data, data.length));
            BluetoothDevice mConnectedSppDevice = getConnectedSPPDevice();
            boolean isSpp = (mConnectedSppDevice != null && BluetoothUtil.isMatchDevice(mConnectedSppDevice, device));
            if (isSpp) {
                JL_Log.w(TAG, "device spp is connected. skip ble data.");
                return;
            }
            BluetoothDevice mConnectingSppDevice = getSppConnectingDevice();
            boolean isConnectingSpp = (mConnectingSppDevice != null && BluetoothUtil.isMatchDevice(mConnectingSppDevice, device));
            if (isConnectingSpp){
                JL_Log.w(TAG, "device spp is connecting. skip ble data.");
                return;
            }

            if (!mDeviceStatusManager.isAuthBtDevice(device)) {
                handleAuthData(device, 0, data);
                return;
            }

            JL_Log.w(TAG, "-onBleDataNotification- addRecvData data : ");
            DataInfo mDataInfo = new DataInfo();
            mDataInfo.setType(1);
            mDataInfo.setRecvData(data);
            DataHandler.getInstance(mBluetoothManager).addRecvData(mDataInfo);
        }
    }

    /**
     * A disabled callback retries the enable on the main handler, using UUID_SERVICE rather than
     * the reported service. The counter lets through values 0 to 4, giving five retries, and the
     * sixth disabled callback disconnects. Once enabled on UUID_NOTIFICATION, BLE auth starts.
     */
    @Override
    protected void onBleNotificationStatus(final BluetoothDevice device, UUID serviceUuid, final UUID characteristicUuid, boolean bEnabled) {
        super.onBleNotificationStatus(device, serviceUuid, characteristicUuid, bEnabled);
        JL_Log.i(TAG, "-onBleNotificationStatus- serviceUuid :" + serviceUuid + ", characteristicUuid : " + characteristicUuid + " ,bEnabled : " + bEnabled);

        if (!bEnabled) {
            //通知未开启，重试开启，最多5次
            CommonUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mWriteRetryCount++ < 5) {
                        if (!enableBLEDeviceNotification(device, BluetoothConstant.UUID_SERVICE, characteristicUuid)) {
                            JL_Log.e(TAG, "enable ble notification failed.");
                            mWriteRetryCount = 0;
                            disconnectBLEDevice(device);
                        }
                    } else {
                        JL_Log.e(TAG, "retry enable ble notification times over.");
                        mWriteRetryCount = 0;
                        disconnectBLEDevice(device);
                    }
                }
            });
            return;
        }
        if (BluetoothConstant.UUID_NOTIFICATION.equals(characteristicUuid)) {
            boolean isNeedOta = mReConnectManager.isWaitingForUpdate();
            boolean isCheckIsReConnectDevice = mReConnectManager.checkIsReconnectDevice(device);
            JL_Log.i(TAG, "---isNeedOTA-- : " + isNeedOta + " ,isCheckIsReConnectDevice : " + isCheckIsReConnectDevice);
            if (isNeedOta && isCheckIsReConnectDevice) {
                startAuthBtDevice(device);
            } else {
                // Both branches start auth. When an update wait is pending but this is not the
                // reconnect device, error 255 is raised first to end that wait.
                if (isNeedOta) {
                    onError(new BaseError(0, 255, "cancel waiting for update progress."));
                }
                startAuthBtDevice(device);
            }
        }
    }

    private ConnectTimeoutTask mConnectTimeoutTask;
    /**
     * Called when target info shows no mandatory upgrade. It must run before
     * recoveryBluetoothPriority, which leaves the priority alone while either flag is still set.
     */
    private void clearUpdateFlags() {
        if (mReConnectManager.isWaitingForUpdate()) {
            mReConnectManager.setWaitingForUpdate(false);
        }
        if (mReConnectManager.isEnterUpdateMode()) {
            mReConnectManager.setEnterUpdateMode(false);
        }
    }

    private void stopChangeMtu() {
        if (mChangeMtuTask != null) {
            CommonUtil.getMainHandler().removeCallbacks(mChangeMtuTask);
            mChangeMtuTask = null;
        }
    }

    /**
     * Cancels any pending MTU runnable. The link is kept only if a UUID_SERVICE service has both
     * the UUID_WRITE and UUID_NOTIFICATION characteristics; otherwise it is disconnected. The
     * retry counter is reset before notifications are enabled on the main handler.
     */
    @Override
    protected void onBleServiceDiscovery(final BluetoothDevice device, int status, List<BluetoothGattService> gattServices) {
        super.onBleServiceDiscovery(device, status, gattServices);
        stopChangeMtu();

        boolean bServiceFound = false;
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().equals(BluetoothConstant.UUID_SERVICE)) {
                if ((gattService.getCharacteristic(BluetoothConstant.UUID_WRITE) != null)
                        && (gattService.getCharacteristic(BluetoothConstant.UUID_NOTIFICATION) != null)) {
                    bServiceFound = true;
                }
            }
        }
        JL_Log.i(TAG, " bServiceFoundy---" + bServiceFound);
        if (!bServiceFound) {
            JL_Log.w(TAG, "onBleServiceDiscovery ---- disconnectBLEDevice -----------");
            disconnectBLEDevice(device);
            return;
        }

        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                mWriteRetryCount = 0;
                boolean ret = enableBLEDeviceNotification(device, BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_NOTIFICATION);
                JL_Log.i(TAG, " enable notify---" + ret);
                if (!ret) {
                    disconnectBLEDevice(device);
                }
            }
        });
    }

    /**
     * Status 2 clears the pending-UUID target for this device. It reports 1 only when this device
     * matches the connected one, both A2DP and HFP are up, and the connected device's transport
     * matches the priority: a BLE device under BLE priority, or a non-BLE one under SPP priority.
     */
    private void notifyDeviceStatus(BluetoothDevice device, int status){
        JL_Log.i(TAG, "-notifyDeviceStatus- device : " + BluetoothUtil.printBtDeviceInfo(device) + "\n, status : " + status +
                ", isConnecting : " + isConnecting() + ", mConnectedDevice : " + BluetoothUtil.printBtDeviceInfo(mConnectedDevice) +
        ", mNeedConnectEdrDevice : " + mNeedConnectEdrDevice + ", isRequestUuid : " + mIsRequestUuid + "\n, deviceStatus : " + mDeviceStatusManager.getDeviceStatus(mConnectedDevice));
        switch(status){
            case 2:
                boolean isConnectA2dp = false;
                boolean isConnectHfp = false;
                if (BluetoothUtil.deviceEquals(mNeedConnectEdrDevice, device)) {
                    mIsRequestUuid = false;
                    mNeedConnectEdrDevice = null;
                }
                if (mConnectedDevice != null && BluetoothUtil.isMatchDevice(mConnectedDevice, device)){
                    if (isConnectedByA2dp(device) == BluetoothProfile.STATE_CONNECTED){
                        isConnectA2dp = true;
                    }
                    if (isConnectedByHfp(device) == BluetoothProfile.STATE_CONNECTED){
                        isConnectHfp = true;
                    }

                    JL_Log.i(TAG, "-notifyDeviceStatus- isConnectA2dp : " + isConnectA2dp + " ,isConnectHfp : " + isConnectHfp);
                    if (isConnectA2dp && isConnectHfp) {
                        if ((isUseBle() && BluetoothUtil.isBleDevice(mConnectedDevice, mBluetoothOption)) ||
                                (!isUseBle() && !BluetoothUtil.isBleDevice(mConnectedDevice, mBluetoothOption))){
                            notifyConnectionStatus(mConnectedDevice, 1);
                        }
                    }
                }
                checkNeedReConnection(device, status);
                break;
            case 0:
                if (BluetoothUtil.deviceEquals(mNeedConnectEdrDevice, device)) {
                    mIsRequestUuid = false;
                    mNeedConnectEdrDevice = null;
                }
                int deviceA2dpStatus = isConnectedByA2dp(device);
                int deviceHfpStatus = isConnectedByHfp(device);
                JL_Log.i(TAG, "-notifyDeviceStatus- deviceA2dpStatus : " + deviceA2dpStatus + " ,deviceHfpStatus : " + deviceHfpStatus);
                // A drop of both profiles fails the connect only for a relevant device: the
                // connecting device, or the connected device when it is not in low-power or
                // mandatory-upgrade mode. For example, when a low-power connected device loses
                // A2DP and HFP, no failure is reported.
                if (deviceA2dpStatus == BluetoothProfile.STATE_DISCONNECTED && deviceHfpStatus == BluetoothProfile.STATE_DISCONNECTED
                        && ((mConnectedDevice == null && BluetoothUtil.deviceEquals(resolveConnectingDevice(), device))
                        || (resolveConnectingDevice() != null && BluetoothUtil.isMatchDevice(resolveConnectingDevice(), device))
                        || (mConnectedDevice != null && BluetoothUtil.isMatchDevice(mConnectedDevice, device)
                        && !mDeviceStatusManager.isEnterLowPowerMode(mConnectedDevice) && !mDeviceStatusManager.isMandatoryUpgrade(mConnectedDevice)))) {
                    JL_Log.i(TAG, "-notifyDeviceStatus- onConnectFailed ....");
                    handleConnectFailed(device);
                }
                break;
            default:
                break;
        }
    }

    /**
     * On BOND_NONE, devices owned by a removal or unpair task are handled by handleBondRemoved and
     * nothing more. Otherwise a matching connecting device fails with 8198. For a history device,
     * stale records are synced, and the other transport of the same product is dropped when it is
     * not the preferred one.
     */
    @Override
    protected void onBondStatus(BluetoothDevice device, int status) {
        super.onBondStatus(device, status);
        if(status == BluetoothDevice.BOND_NONE && device != null){
            if (handleBondRemoved(device)) {
                JL_Log.i(TAG, "-onBondStatus- device [ " + BluetoothUtil.printBtDeviceInfo(device) + " ] is Task Device.");
                return;
            }
                if (resolveConnectingDevice() != null && BluetoothUtil.isMatchDevice(resolveConnectingDevice(), device)) {
                    JL_Log.i(TAG, "-onBondStatus- connecting failed..... callback onConnectFailed ....");
                    callbackConnectFailedAndReason(device, new BaseError(2,
                            8198, "bound device failed,"));
                }
                BluetoothDevice mHistoryDevice = BluetoothUtil.findDeviceFromHistoryList(device);
                JL_Log.i(TAG, "-onBondStatus- device : " + BluetoothUtil.printBtDeviceInfo(device) + " ,historyDevice : " + BluetoothUtil.printBtDeviceInfo(mHistoryDevice)
                        + " ,isUseBle : " + isUseBle());
                if (mHistoryDevice != null) {
                    syncHistoryBtDeviceRecord();
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        if (!isUseBle()) {
                            String mMappedBleAddr = mDeviceAddrManager.getDeviceAddr(device.getAddress());
                            JL_Log.i(TAG, "-onBondStatus- mBleAddr : " + mMappedBleAddr);
                            if (!TextUtils.isEmpty(mMappedBleAddr)) {
                                BluetoothDevice mBleDevice = getRemoteDevice(mMappedBleAddr);
                                if (mBleDevice != null && isConnectedBLEDevice(mBleDevice)) {
                                    JL_Log.i(TAG, "-onBondStatus- disconnectBLEDevice");
                                    disconnectBLEDevice(mBleDevice);
                                }
                            }
                        }
                    } else if (BluetoothUtil.isBleDevice(device, mBluetoothOption)
                            && isUseBle()) {
                        String mMappedEdrAddr = mDeviceAddrManager.getDeviceAddr(device.getAddress());
                        JL_Log.i(TAG, "-onBondStatus- mEdrAddr : " + mMappedEdrAddr);
                        if (!TextUtils.isEmpty(mMappedEdrAddr)) {
                            BluetoothDevice mEdrDevice = getRemoteDevice(mMappedEdrAddr);
                            if (mEdrDevice != null && isConnectedByProfile(mEdrDevice) == 2) {
                                JL_Log.i(TAG, "-onBondStatus- disconnectByProfiles");
                                disconnectByProfiles(mEdrDevice);
                            }
                        }
                    }
                }

        }

    }

    /**
     * Beyond super, only logs state when a BLE device reports 1.
     */
    @Override
    protected void onBtDeviceConnectStatus(BluetoothDevice device, int status) {
        super.onBtDeviceConnectStatus(device, status);
        if (status == 1){
            if (BluetoothUtil.isBleDevice(device, mBluetoothOption)){
                JL_Log.i(TAG, "-onBtDeviceConnectStatus- device : " + BluetoothUtil.printBtDeviceInfo(device) +
                        " , mConnectedDevice : " + BluetoothUtil.printBtDeviceInfo(mConnectedDevice) +
                        " , isConnecting : " + isConnecting() + " ,Connected Ble Device : " + getConnectedBLEDevice() +
                " . Connected Spp Device : " + getConnectedSPPDevice());
            }
        }
    }

    /**
     * Feeds a synthetic classic status through onHfpStatus and onA2dpStatus, once for each profile
     * the device supports. A device with neither profile fails with 4104 against the connecting
     * device, else the connected device, else itself.
     */
    private void onClassicStatusCallBack(BluetoothDevice device, int status) {
        if (device == null) {
            JL_Log.w(TAG, "-onClassicBluetoothStatusCallBack- breDevice is null ....");
            return;
        }
        JL_Log.i(TAG, "-onClassicBluetoothStatusCallBack- device : " + device.getName() + ", status : " + status);

        if (deviceHasHfp(device)) {
            onHfpStatus(device, status);
        }
        if (deviceHasA2dp(device)) {
            onA2dpStatus(device, status);
        }
        if (!deviceHasA2dp(device) && !deviceHasHfp(device)) {
            BluetoothDevice mCallbackDevice = device;
            if (isConnecting()) {
                mCallbackDevice = resolveConnectingDevice();
            }else if(mConnectedDevice != null){
                mCallbackDevice = mConnectedDevice;
            }
            callbackConnectFailedAndReason(mCallbackDevice, new BaseError(1, 4104,
                    "Connect edr failed."));
        }
    }

    /**
     * Resumes a connect that was waiting on pairing or an SDP fetch, for the awaited device only.
     * Profile state 0 tries connectByProfiles and arms the delayed failure if that fails. State 2
     * under SPP priority, with nothing connected, opens SPP to the device.
     */
    @Override
    protected void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
        super.onDeviceUuidsDiscovery(device, uuids);
        JL_Log.i(TAG, "-onDeviceUuidsDiscovery- isRequestUuid : " + mIsRequestUuid + ", device : [" + ((device == null) ? "" : device.getName()) + "]");
        if (mIsRequestUuid) {
            if (mNeedConnectEdrDevice != null && BluetoothUtil.deviceEquals(mNeedConnectEdrDevice, device)) {
                mIsRequestUuid = false;
                mNeedConnectEdrDevice = null;
                int result = isConnectedByProfile(device);
                JL_Log.i(TAG, "check device is connected ? result : " + result);
                switch (result) {
                    case 0:
                        if (!connectByProfiles(device)) {
                            JL_Log.i(TAG, "-onDeviceUuidsDiscovery- connectByProfiles failed");
                            scheduleClassicFailedCallback(device);
                        }
                        break;

                    case 2:
                        if (!isUseBle() && mConnectedDevice == null) {
                            JL_Log.i(TAG, "-onDeviceUuidsDiscovery-  connectSPPDevice");
                            connectSPPDevice(device);
                        }
                        break;

                    default:
                        JL_Log.i(TAG, "-onDeviceUuidsDiscovery- don't handler.");
                        break;
                }
            }
        }
    }

    /**
     * Subcodes 4102 and 12291 carry a device address as their message. A match with the removal
     * task's devices settles the task. With 4102, logged as an unpair failure, the record is still
     * deleted, success is reported and a connected matching device is disconnected; 12291 reports
     * the error with its message rewritten.
     */
    @Override
    protected void onError(BaseError error) {
        super.onError(error);
        if (error != null) {
            int subCode = error.getSubCode();
            if (subCode == 4102 || subCode == 12291) {
                String message = error.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    if (mRemoveHistoryTask != null) {
                        BluetoothDevice mDevice = mRemoveHistoryTask.getHistoryDevice();
                        BluetoothDevice mMappedDevice = mRemoveHistoryTask.getMappedDevice();
                        if ((mDevice != null && message.equals(mDevice.getAddress()))
                                || (mMappedDevice != null && message.equals(mMappedDevice.getAddress()))) {
                            if (subCode == 4102) {
                                HistoryBluetoothDevice mBluetoothDevice = mRemoveHistoryTask.getHistoryBluetoothDevice();
                                if (mBluetoothDevice != null) {
                                    List<HistoryBluetoothDevice> mNeedRemoveList = new ArrayList<>();
                                    mNeedRemoveList.add(mBluetoothDevice);
                                    removeHistoryRecord(mNeedRemoveList);
                                }
                                JL_Log.i(TAG, "-onError- Un-Pair Bluetooth Device failed. But the record is still deleted.");
                                IActionCallback<HistoryBluetoothDevice> mCallback = mRemoveHistoryTask.getCallback();
                                if (mCallback != null) {
                                    mCallback.onSuccess(mBluetoothDevice);
                                }
                                if (BluetoothUtil.deviceEquals(mDevice, mConnectedDevice)
                                        || BluetoothUtil.deviceEquals(mMappedDevice, mConnectedDevice)) {
                                    disconnectBothProfiles(mConnectedDevice);
                                }
                            } else {
                                IActionCallback<HistoryBluetoothDevice> mCallback = mRemoveHistoryTask.getCallback();
                                if (mCallback != null) {
                                    error.setMessage("pairing callback timeout.");
                                    mCallback.onError(error);
                                }
                            }
                            mRemoveHistoryTask = null;
                        }
                    }
                    // A matching unpair error ends tracking for that device, so a later bond
                    // change for it is no longer treated as a task device.
                    if (mUnPairBleDevice != null && message.equals(mUnPairBleDevice.getAddress())) {
                        JL_Log.i(TAG, "-onError- mUnPairBleDevice un-pair failed.");
                        mUnPairBleDevice = null;
                    }
                    if (mUnPairEdrDevice != null && message.equals(mUnPairEdrDevice.getAddress())) {
                        JL_Log.i(TAG, "-onError- mUnPairEdrDevice un-pair failed.");
                        mUnPairEdrDevice = null;
                    }
                }
            }
        }
    }

    /**
     * Same flow as onA2dpStatus with HFP and A2DP swapped: the last device is forgotten once HFP
     * drops while A2DP is not connected. Unlike onA2dpStatus, the last-device test has no separate
     * null check before deviceEquals.
     */
    @Override
    protected void onHfpStatus(BluetoothDevice device, int status) {
        if (BluetoothUtil.deviceEquals(device, mNeedConnectEdr) && status != 1){
            mNeedConnectEdr = null;
        }
        if (BluetoothUtil.deviceEquals(getLastDevice(), device)){
            if (status == 0 && isConnectedByA2dp(device) != BluetoothProfile.STATE_CONNECTED) {
                setLastDevice(null);
            }
            JL_Log.i(TAG, "-onHfpStatus- getLastDevice : " + getLastDevice());
            return;
        }
        super.onHfpStatus(device, status);
        clearCallbackClassicFailed(device);
        JL_Log.i(TAG, "==========onHfpStatus========= device : " + BluetoothUtil.printBtDeviceInfo(device) + " ,status : " + status);
        if (BluetoothUtil.deviceEquals(mTryToDisconnectEdr, device)) {
            if (status == 0) {
                tryToDisconnectEdr();
            }
            JL_Log.i(TAG, "-onHfpStatus- tryToDisconnectEdr : " + (device == null ? "null" : device.getName()));
            return;
        }
        if (status == 2 && isCurrentOrHistoryDevice(device)) {
            if (!connectByProfiles(device)) {
                BluetoothDevice mCallbackDevice = device;
                if (isConnecting()) {
                    mCallbackDevice = resolveConnectingDevice();
                }else if(mConnectedDevice != null){
                    mCallbackDevice = mConnectedDevice;
                }
                callbackConnectFailedAndReason(mCallbackDevice, new BaseError(1, 4104,
                        "Connect edr failed."));
            }
        }
        notifyDeviceStatus(device, status);
    }

    /**
     * spp 数据通知回调
     *
     * @param device 已连接的设备
     * @param data   回调的数据,可能是命令数据
     */
    @Override
    protected void onSppDataNotification(BluetoothDevice device, byte[] data) {
        // Before auth, the bytes go to handleAuthData with phy 1. After auth they are queued to
        // DataHandler as type 1, the same path BLE notification data takes.
        if (device == null) {
            JL_Log.e(TAG, "-onSppDataNotification- callback device is null. not allow....");
            return;
        }
        super.onSppDataNotification(device, data);
        if (data == null) {
            JL_Log.e(TAG, "-onSppDataNotification- data is null. not allow....");
            return;
        }
        if (!mDeviceStatusManager.isAuthBtDevice(device)) {
            handleAuthData(device, 1, data);
            return;
        }
        JL_Log.e(TAG, "---onSppDataNotification-- >>> recv data : " + CHexConver.byte2HexStr(data, data.length));
        DataInfo mDataInfo = new DataInfo();
        mDataInfo.setType(1);
        mDataInfo.setRecvData(data);
        DataHandler.getInstance(mBluetoothManager).addRecvData(mDataInfo);
    }

    @Override
    protected void onSppStatus(BluetoothDevice device, int status) {
        if (device == null) {
            JL_Log.e(TAG, "-onSppStatus- device is null.");
            return;
        }
        JL_Log.i(TAG, "-onSppStatus- status : " + status);
        if (mLastConnectedDevice != null && BluetoothUtil.deviceEquals(device, mLastConnectedDevice)){
            JL_Log.w(TAG, "return spp status is last device.");
            if (status == 0 || status == 2){
                mLastConnectedDevice = null;
                return;
            }
        }
        super.onSppStatus(device, status);
        if (3 == status) {
            JL_Log.i(TAG, "-onSppStatus- CONNECTION_CONNECTING ");
            return;
        }
        if (1 == status || 4 == status) {
            stopAuthBtDevice();
            restartBleReconnect();
            if (status == 4) {
                JL_Log.i(TAG, "-onSppStatus- CONNECTION_CONNECTED");
            } else {
                JL_Log.i(TAG, "-startSppAuthBtDevice- 000");
                startSppAuthBtDevice(device);
            }
        } else {
            if (status == 2 || status == 0) {
                // A device with no status record (auth or target info never reached) also drops
                // the BLE link of its mapped address before the drop is reported.
                if (mDeviceStatusManager.getDeviceStatus(device) == null) {
                    BluetoothDevice mBleDevice = getRemoteDevice(mDeviceAddrManager.getDeviceAddr(device.getAddress()));
                    if (mBleDevice != null && isConnectedBLEDevice(mBleDevice)) {
                        JL_Log.i(TAG, "disconnect ble....because spp disconnect...");
                        disconnectBLEDevice(mBleDevice);
                    }

                }
            }
            notifyConnectionStatus(device, status);
        }
    }

    /**
     * Needs the address in the history list and a non-empty mapped address. A connected device on
     * either side is disconnected, then a new task replaces any earlier one and takes its first
     * step. Otherwise any pending task is dropped and the callback gets 4113.
     */
    @Override
    public void removeHistoryDevice(HistoryBluetoothDevice device, IActionCallback<HistoryBluetoothDevice> callback) {
        if (device != null) {
            List<HistoryBluetoothDevice> mRecordList = mDeviceAddrManager.getCacheBleDeviceList();
            if (mDeviceAddrManager.isContains(mRecordList, device.getAddress()) >= 0) {
                String mDeviceAddress = device.getAddress();
                String mMappedAddr = mDeviceAddrManager.getDeviceAddr(mDeviceAddress);

                if (!TextUtils.isEmpty(mDeviceAddress) &&
                        !TextUtils.isEmpty(mMappedAddr)) {
                    BluetoothDevice mDevice = getRemoteDevice(mDeviceAddress);
                    BluetoothDevice mMappedDevice = getRemoteDevice(mMappedAddr);
                    if (BluetoothUtil.deviceEquals(mDevice, mConnectedDevice)
                            || BluetoothUtil.deviceEquals(mMappedDevice, mConnectedDevice)) {
                        disconnectBothProfiles(mConnectedDevice);
                    }

                    mRemoveHistoryTask = new RemoveHistoryDeviceTask(device, mDevice, mMappedDevice, callback);
                    JL_Log.i(TAG, "-removeHistoryDevice- mRemoveHistoryDeviceTask : " + mRemoveHistoryTask.toString());
                    checkRemoveHistoryDeviceTask();
                    return;
                }
            }
        }
        mRemoveHistoryTask = null;
        if (callback != null) {
            callback.onError(new BaseError(1, 4113, "removeHistoryDevice failed."));
        }
    }

    /**
     * Hands the key to the native setLinkKey and returns its result unchanged.
     */
    public int setDeviceConnectionLinkKey(byte[] linkKey){
        return setLinkKey(linkKey);
    }

    /**
     * to send auth data to device
     *
     * @param device {@link BluetoothDevice}
     * @return 0:ok, other:fail( 错误码查看{@link BaseError}
     */
    @Override
    public int startCertifying(BluetoothDevice device) {
        // The challenge is drawn once and reused for every retry until a stop clears it, and the
        // expected encrypted reply is computed alongside it. LE and DUAL devices return the GATT
        // write code; other types return 12294 when the SPP write fails, else 0.
        int mRet = 0;
        if (mAuthData == null) {
            mAuthData = getRandomAuthData();
            mEncryptedAuthData = getEncryptedAuthData(mAuthData);
        }
        JL_Log.w(TAG, "-startCertifying- authData : " + CHexConver.byte2HexStr(mAuthData, mAuthData.length));
        int type = device.getType();
        if (type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
            mRet = writeDataToBLEDevice(device, BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_WRITE, mAuthData);
        } else {
            if (!writeDataToSppDevice(device, mAuthData)) {
                mRet = 12294;
            }
        }
        JL_Log.w(TAG, "-startCertifying- ret : " + mRet);
        return mRet;
    }

    private BluetoothDevice mLastConnectedDevice;
    @Override
    public void startConnectByBreProfiles(BluetoothDevice edrDevice) {
        JL_Log.w(TAG, "-startConnectByBreProfiles- edrDevice : " + (edrDevice == null ? "null" : edrDevice.getName()));
        startConnectEdrDevice(edrDevice);
    }

    @Override
    public void syncHistoryBtDeviceRecord() {
        if (!isBluetoothEnabled()) {
            JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- bluetooth close.");
            return;
        }
        List<BluetoothDevice> mBondDeviceList = getPairedDevices();
        List<HistoryBluetoothDevice> mCopyList = mDeviceAddrManager.getCacheBleDeviceList();
        JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- bound list size : " + (mBondDeviceList == null ? 0 : mBondDeviceList.size()) +
                ",history list size : " + (mCopyList == null ? 0 : mCopyList.size()));
        if (mBondDeviceList == null || mCopyList == null) return;

        List<HistoryBluetoothDevice> mDeleteDevice = new ArrayList<>();
        for (HistoryBluetoothDevice mHistoryBluetoothDevice : mCopyList) {
            if (mHistoryBluetoothDevice == null) continue;
            boolean isSave = true;
            String mDeviceAddr = mHistoryBluetoothDevice.getAddress();
            String mMappedAddr = mDeviceAddrManager.getDeviceAddr(mDeviceAddr);
            JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- historyBluetoothDevice : " + mHistoryBluetoothDevice + " ,mMappedAddr ： " + mMappedAddr);
            for (BluetoothDevice bondDevice : mBondDeviceList) {
                if (bondDevice == null) {
                    continue;
                }
                JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- bondDevice : " + bondDevice);
                String bondDeviceAddr = bondDevice.getAddress();
                if (bondDeviceAddr.equals(mDeviceAddr) || bondDeviceAddr.equals(mMappedAddr)) {
                    isSave = false;
                    break;
                }
            }
            if (isSave) {
                JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- mDeleteDevice : " + mHistoryBluetoothDevice);
                mDeleteDevice.add(mHistoryBluetoothDevice);
            }
        }

        removeHistoryRecord(mDeleteDevice);
    }

    /**
     * With a device connected, this repeats connectBtDevice's classic-profile check unless the
     * device is in upgrade or low-power mode. With nothing connected and no connect in progress,
     * it looks for system-connected devices first and tries fastConnect only if that queued no
     * reconnect.
     */
    @Override
    public void synchronizationBtDeviceStatus() {
        JL_Log.i(TAG, "-synchronizationBtDeviceStatus--");
        if (mConnectedDevice != null) {
            DeviceStatus mDeviceStatus = mDeviceStatusManager.getDeviceStatus(mConnectedDevice);
            JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- mConnectedDevice :" + BluetoothUtil.printBtDeviceInfo(mConnectedDevice) + " ,deviceStatus : " + mDeviceStatus);
            if (mDeviceStatusManager.isMandatoryUpgrade(mConnectedDevice) || mDeviceStatusManager.isEnterLowPowerMode(mConnectedDevice)) return;

            BluetoothDevice breDevice = getCacheEdrDevice(mConnectedDevice);
            int isConnect = isConnectedByProfile(breDevice);
            JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- mEdrDevice : " + breDevice + ", isConnectedByProfile : " + isConnect);
            if (breDevice != null &&
                    !BluetoothUtil.isBleDevice(breDevice, mBluetoothOption) && (isConnect == 0)) {
                JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- startConnectByBreProfiles ");
                startConnectByBreProfiles(breDevice);
            }
        }else {
            boolean isConnecting = isConnecting();
            JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- isConnecting : " + isConnecting);
            if (isConnecting) return;

            checkBleIsConnected();
            JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- isNeedReconnect : " + mReConnectManager.isNeedReconnect());
            if (mReConnectManager.isNeedReconnect()) return;

            fastConnect();
        }
    }

    /**
     * Only one removal runs at a time; removeHistoryDevice replaces it, and completion or failure
     * sets it back to null.
     */
    private RemoveHistoryDeviceTask mRemoveHistoryTask;

    /**
     * 检查是否需要主动重连
     *
     * @param device 已连接的设备
     * @param status 连接状态
     */
    private void checkNeedReConnection(BluetoothDevice device, int status) {
        // Acts only on status 2 with both A2DP and HFP up. Under BLE priority, when idle, it
        // connects the mapped BLE device in place of a non-BLE link, or caches a mapped non-BLE
        // address and starts fastConnectTask. Under SPP priority, it opens SPP to this classic
        // device in place of a BLE link.
        if (device == null) {
            JL_Log.e(TAG, "-checkNeedReConnection- device is null.");
            return;
        }
        if (status == 2) {
            boolean isConnectA2dp = false;
            boolean isConnectHfp = false;
            if (isConnectedByA2dp(device) == BluetoothProfile.STATE_CONNECTED) {
                isConnectA2dp = true;
            }
            if (isConnectedByHfp(device) == BluetoothProfile.STATE_CONNECTED) {
                isConnectHfp = true;
            }

            JL_Log.i(TAG, "-checkNeedReConnection- device : " + BluetoothUtil.printBtDeviceInfo(device) + ", Priority : " + mBluetoothOption.getPriority() +
                    ", mConnectedDevice : " + BluetoothUtil.printBtDeviceInfo(mConnectedDevice) + ", isConnecting : " + isConnecting() +
                    " ,isConnectA2dp : " + isConnectA2dp + " ,isConnectHfp : " + isConnectHfp);
            if (isConnectA2dp && isConnectHfp) {
                if (isUseBle()) {
                    //ble优先
                    if ((mConnectedDevice == null && !isConnecting()) || ((!isConnecting() && mConnectedDevice != null && !BluetoothUtil.isBleDevice(mConnectingDevice, mBluetoothOption)
                            && BluetoothUtil.isMatchDevice(mConnectedDevice, device)))) {
                        String mMappedBleAddr = mDeviceAddrManager.getDeviceAddr(device.getAddress());
                        JL_Log.w(TAG, "--checkNeedReConnection-- mMappedBleAddr : " + mMappedBleAddr);

                        if (!TextUtils.isEmpty(mMappedBleAddr)) {
                            BluetoothDevice mBleDevice = getRemoteDevice(mMappedBleAddr);
                            JL_Log.w(TAG, "-checkNeedReConnection- mBleDevice : " + (mBleDevice == null ? "null" : mBleDevice.getName()));
                            if (mBleDevice != null && BluetoothUtil.isBleDevice(mBleDevice, mBluetoothOption)) {
                                JL_Log.w(TAG, "-checkNeedReConnection- check need connectBtDevice ............");
                                if ((mConnectedDevice == null || !BluetoothUtil.isBleDevice(mConnectedDevice, mBluetoothOption))) {
                                    if (mConnectedDevice != null) {
                                        setConnectedDevice(null);
                                    }
                                    updateConnectingDevice(null);
                                    JL_Log.w(TAG, "-checkNeedReConnection- connectBtDevice ............");
                                    connectBtDevice(mBleDevice);
                                }
                            } else {
                                mDeviceAddrManager.removeCacheBluetoothDeviceAddr();
                                mDeviceAddrManager.saveBleAddress(mMappedBleAddr);
                                mReConnectManager.fastConnectTask();
                            }
                        }
                    }
                } else {
                    //spp 优先
                    if ((mConnectedDevice == null && !isConnecting()) || (isConnecting() && mConnectedDevice != null &&
                            BluetoothUtil.isBleDevice(mConnectingDevice, mBluetoothOption) && BluetoothUtil.isMatchDevice(mConnectedDevice, device))) {
                        String mMappedSppAddr = mDeviceAddrManager.getDeviceAddr(device.getAddress());
                        JL_Log.w(TAG, "---- getConnectedSPPDevice()-----------" + getConnectedSPPDevice() + " ,mMappedAddr : " + mMappedSppAddr);
                        if (!BluetoothUtil.deviceEquals(getConnectedSPPDevice(), device) && !TextUtils.isEmpty(mMappedSppAddr)
                                && (mConnectedDevice == null || BluetoothUtil.isBleDevice(mConnectedDevice, mBluetoothOption))) {
                            if (mConnectedDevice != null) {
                                setConnectedDevice(null);
                            }
                            JL_Log.w(TAG, "-checkNeedReConnection- connectSPPDevice .......");
                            updateConnectingDevice(device);
                            connectSPPDevice(device);
                        }
                    }
                }
            }
        }
    }

    /**
     * The option flag makes handlerDeviceTargetInfo treat any device as being in low-power mode.
     */
    private boolean isLowPowerModeEnabled() {
        return mBluetoothOption != null && mBluetoothOption.isEnterLowPowerMode();
    }

    /**
     * One class serves both BLE and SPP auth, sharing the mAuthCount counter. Starting at 500 ms,
     * a run at 2500 ms and another at 4500 ms resend the challenge. The fourth run, at 6500 ms,
     * finds the count at 4 and fails, unless handleAuthData stopped the task first.
     */
    private class AuthBtDeviceTask implements Runnable {
        BluetoothDevice device;

        /**
         * Cancels both retry tasks and the challenge before reporting 20481, so no stray retry
         * writes to the device after the failure.
         */
        private void handleAuthFailed() {
            mAuthCount = 0;
            mAuthData = null;
            if (mAuthTask != null) {
                CommonUtil.getMainHandler().removeCallbacks(mAuthTask);
                mAuthTask = null;
            }
            if (mSppAuthTask != null){
                CommonUtil.getMainHandler().removeCallbacks(mSppAuthTask);
                mSppAuthTask = null;
            }

            JL_Log.i(TAG, "-AuthBtDeviceTask- auth device failed.");
            callbackConnectFailedAndReason(device, new BaseError(5, 20481, "auth device failed."));
        }

        @Override
        public void run() {
            if (device != null) {
                mAuthCount++;
                if (mAuthCount <= 3) {
                    if (startCertifying(device) != 0) {
                        JL_Log.i(TAG, "-AuthBtDeviceTask- send data failed......");
                        handleAuthFailed();
                    } else {
                        // Each pending task is reposted, BLE and SPP alike, not only the one now
                        // running.
                        if (mAuthTask != null) {
                            CommonUtil.getMainHandler().removeCallbacks(mAuthTask);
                            CommonUtil.getMainHandler().postDelayed(mAuthTask, 2000);
                        }
                        if (mSppAuthTask != null){
                            CommonUtil.getMainHandler().removeCallbacks(mSppAuthTask);
                            CommonUtil.getMainHandler().postDelayed(mSppAuthTask, 2000);
                        }
                    }
                } else {
                    JL_Log.i(TAG, "-AuthBtDeviceTask- mAuthCount over limit......");
                    handleAuthFailed();
                }
            }
        }

        /**
         * The constructor also resets the shared counter, so creating a task restarts the
         * three-attempt budget.
         */
        AuthBtDeviceTask(BluetoothDevice device) {
            this.device = device;
            mAuthCount = 0;
        }
    }
    private AuthBtDeviceTask mSppAuthTask;
    private AuthBtDeviceTask mAuthTask;

    /**
     * The SPP counterpart of startAuthBtDevice, using its own task field but the same 500 ms delay
     * and shared counter.
     */
    private void startSppAuthBtDevice(BluetoothDevice device) {
        JL_Log.w(TAG, "-startSppAuthBtDevice- device : " + BluetoothUtil.printBtDeviceInfo(device));
        mDeviceStatusManager.updateDeviceIsAuth(device, false);
        mAuthCount = 0;
        CommonUtil.getMainHandler().removeCallbacks(mSppAuthTask);
        mSppAuthTask = new AuthBtDeviceTask(device);
        CommonUtil.getMainHandler().postDelayed(mSppAuthTask, 500);
    }

    /**
     * 根据设备信息，做相应的处理
     *
     * @param device   已连接的设备
     * @param response {@link TargetInfoResponse}
     */
    private void handlerDeviceTargetInfo(BluetoothDevice device, TargetInfoResponse response) {
        // Checks that the device's address mapping is still valid, stores the new mapping, and
        // then decides the outcome from the device's classic status and profile state.
        if (device == null || response == null) return;
        JL_Log.i(TAG, "-handlerDeviceTargetInfo- targetInfo : " + response);

        String edrAddr = response.getEdrAddr();
        int curFunction = response.getCurFunction();
        int edrProfile = response.getEdrProfile();
        int edrStatus = response.getEdrStatus();

        // curFunction 22 or the option flag marks low-power mode. The non-short-circuit |
        // evaluates both, with the same result as ||.
        boolean isEnterLowPowerMode = ((curFunction == 22) | isLowPowerModeEnabled());
        mDeviceStatusManager.updateDeviceIsEnterLowPowerMode(device, isEnterLowPowerMode);

        String bleAddr = "";
        String mMappedAddr = "";
        // A classic device compares the BLE address it reports with the stored mapping. A BLE
        // device leaves mMappedAddr empty, so the check below always passes for it.
        if (!BluetoothUtil.isBleDevice(device, mBluetoothOption)) {
            bleAddr = response.getBleAddr();
            mMappedAddr = mDeviceAddrManager.getDeviceAddr(device.getAddress());
        } else {
            bleAddr = device.getAddress();
        }
        if (TextUtils.isEmpty(mMappedAddr) || TextUtils.isEmpty(bleAddr)
                || bleAddr.equals(mMappedAddr)) {
            BluetoothDevice mEdrDevice = mBluetoothAdapter.getRemoteDevice(edrAddr);
            DeviceAddrManager.SaveAddrResult result = mDeviceAddrManager.putDeviceAddr(bleAddr, edrAddr);
            // A put result of 2, logged as a changed BLE address, unpairs the paired classic
            // device and any replaced BLE address. Each unpair started is tracked for
            // handleBondRemoved.
            if (result != null && result.getResult() == 2) {
                JL_Log.i(TAG, "-handlerDeviceTargetInfo- because device ble addr is changed, so unPair device...");
                if (mEdrDevice != null) {
                    if (isPaired(mEdrDevice)) {
                        if (tryToUnPair(mEdrDevice)) {
                            mUnPairEdrDevice = mEdrDevice;
                        }
                    }
                }
                String replaceBleAddr = result.getReplaceBleAddr();
                if (!TextUtils.isEmpty(replaceBleAddr)) {
                    BluetoothDevice replaceDevice = getRemoteDevice(replaceBleAddr);
                    if (replaceDevice != null) {
                        if (isPaired(replaceDevice) && tryToUnPair(replaceDevice)) {
                            mUnPairBleDevice = replaceDevice;
                        }
                    }
                }
            }
            // With bit 0x80 set in edrProfile under BLE priority, the current priority is saved
            // and SPP becomes preferred. recoveryBluetoothPriority restores it on the next 0 or 2
            // report.
            if ((edrProfile & 0x80) > 0) {
                if (isUseBle()) {
                    mDeviceAddrManager.setCacheBluetoothPriority(mBluetoothOption.getPriority());
                    mBluetoothOption.setPriority(BluetoothOption.PREFER_SPP);
                }
            }

            // For edrStatus 1 and a BLE device, profile state 0 sends the communication way under
            // BLE priority and asks the device to drop and rebuild classic. State 2 sends it and
            // reports 1 under BLE priority. Any other state reports 2. A classic device is handled
            // only under SPP priority.
            if (edrStatus == 1) {
                if (BluetoothUtil.isBleDevice(device, mBluetoothOption)) {
                    int profileState = isConnectedByProfile(mEdrDevice);
                    JL_Log.i(TAG, "-handlerDeviceTargetInfo- =isConnectedByProfile=  result : " + profileState + "\n device : " + BluetoothUtil.printBtDeviceInfo(device));
                    switch (profileState) {
                        case 0:
                            JL_Log.i(TAG, "-handlerDeviceTargetInfo- disconnectClassicBluetoothDeviceAndReconnect.");
                            if (isUseBle()) {
                                startSendCommunicationWay(device, edrAddr, false);
                            }
                            disconnectClassicAndReconnect(device);
                            break;

                        case 2:
                            startSendCommunicationWay(device, edrAddr, false);
                            if (isUseBle() && BluetoothUtil.isBleDevice(device, mBluetoothOption)) {
                                notifyConnectionStatus(device, 1);
                            }
                            break;

                        default:
                            notifyConnectionStatus(device, 2);
                            JL_Log.i(TAG, "-handlerDeviceTargetInfo- this case don't handler.");
                            break;
                    }
                } else {
                    if (!isUseBle()) {
                        if (isEnterLowPowerMode) {
                            notifyConnectionStatus(device, 1);
                        } else {
                            int profileState = isConnectedByProfile(device);
                            JL_Log.i(TAG, "-handlerDeviceTargetInfo- connect classic device ret : " + profileState);
                            switch (profileState) {
                                case 2:
                                    notifyConnectionStatus(device, 1);
                                    break;

                                case 0:
                                    startConnectByBreProfiles(device);
                                    break;

                                default:
                                    JL_Log.i(TAG, "-checkNeedConnectClassicBluetooth- this case don't handler.");
                                    notifyConnectionStatus(device, 2);
                                    break;
                            }
                        }
                    }
                }
            } else {//edr disabled
                // On the other branch (classic not enabled), a low-power device reports 1 at once,
                // except a BLE device under SPP priority, which is first sent a wake-up command.
                // Otherwise classic profiles are connected for the device or its classic side, and
                // under BLE priority a null classic device fails with 4104.
                if (isEnterLowPowerMode) {
                    if (isUseBle() && BluetoothUtil.isBleDevice(device, mBluetoothOption)) {
                        notifyConnectionStatus(device, 1);
                    } else {
                        if (BluetoothUtil.isBleDevice(device, mBluetoothOption)) {
                            wakeupClassicBluetooth(device, response);
                        } else {
                            notifyConnectionStatus(device, 1);
                        }
                    }
                } else {
                    if (BluetoothUtil.isBleDevice(device, mBluetoothOption)) {
                        startSendCommunicationWay(device, edrAddr, false);
                        if (isUseBle()) {
                            if (mEdrDevice != null) {
                                startConnectByBreProfiles(mEdrDevice);
                            } else {
                                callbackConnectFailedAndReason(device, new BaseError(4104,
                                        "br/edr device is null."));
                            }
                        }
                    } else {
                        startConnectByBreProfiles(device);
                    }
                }
            }
        } else {
            // Stale mapping: the mapped device is unpaired and the mapping or cached address is
            // removed. The device is marked as disconnecting so its drop is not reported as a
            // connection change.
            BluetoothDevice mNeedUnPairDevice = getRemoteDevice(mMappedAddr);
            if (mNeedUnPairDevice != null) {
                if (isPaired(mNeedUnPairDevice) && tryToUnPair(mNeedUnPairDevice)) {
                    mUnPairBleDevice = mNeedUnPairDevice;
                }
            }
            if (mMappedAddr.equals(mDeviceAddrManager.getCacheBleDeviceAddr())) {
                mDeviceAddrManager.removeCacheBluetoothDeviceAddr();
            } else {
                mDeviceAddrManager.removeDeviceAddr(edrAddr);
            }
            JL_Log.i(TAG, "-handlerDeviceTargetInfo- disconnectSPPDevice.");
            mDisconnectingDevice = device;
            disconnectBtDevice(device);
        }
    }

    /**
     * Any status other than 3 resets the connecting state, unpair tracking, all four timers and
     * the classic connect queue. 1 and 4 save the device as last and cached. 0 and 2 release the
     * data handler, remove status records, restore priority and clear the connected device before
     * onConnection is called.
     */
    final void notifyConnectionStatus(BluetoothDevice device, int status) {
        JL_Log.i(TAG, "-notifyConnectionStatus- device : " + BluetoothUtil.printBtDeviceInfo(device) + ", status : " + status);
        if (status != 3) {
            updateConnectingDevice(null);
            mUnPairEdrDevice = null;
            mUnPairBleDevice = null;
            setConnectingBleDevice(null);
            setConnectingSppDevice(null);
            stopAuthBtDevice();
            stopSppAuth();
            stopChangeMtu();
            stopConnectTimeout();
            mNeedConnectEdr = null;
            mTryToDisconnectEdr = null;
            if (status == 1 || status == 4) {
                JL_Log.i(TAG, "-notifyConnectionStatus- handler connected event.");
                mDeviceAddrManager.saveBluetoothDeviceAddr(device);
                mDeviceAddrManager.saveCacheBleDeviceAddr(device);
            } else if (status == 2 || status == 0) {
                JL_Log.w(TAG, "-notifyConnectionStatus- handler disconnect event.");
                DataHandler.getInstance(mBluetoothManager).release();
                mDeviceStatusManager.removeDeviceStatus(device);
                if (mConnectedDevice != null) {
                    mDeviceStatusManager.removeDeviceStatus(mConnectedDevice);
                }
                String mMappedAddr = mDeviceAddrManager.getDeviceAddr(device.getAddress());
                if (!TextUtils.isEmpty(mMappedAddr)) {
                    BluetoothDevice mMappedDevice = getRemoteDevice(mMappedAddr);
                    if (mMappedDevice != null) {
                        mDeviceStatusManager.removeDeviceStatus(mMappedDevice);
                    }
                }
                recoveryBluetoothPriority();
                setConnectedDevice(null);
            }
        }
        //主动断开的设备不回调连接状态
        if (BluetoothUtil.deviceEquals(mDisconnectingDevice, device)) {
            if (status == 2 || status == 0) {
                mDisconnectingDevice = null;
            }
            return;
        }
        onConnection(device, status);
    }

    /**
     * Priority lives in mBluetoothOption and can be switched during a session by target info or
     * upgrade handling, so this can change value between calls.
     */
    final boolean isUseBle() {
        return mBluetoothOption.getPriority() == BluetoothOption.PREFER_BLE;
    }

    final void updateConnectingDevice(BluetoothDevice device) {
        mConnectingDevice = device;
    }

    /**
     * -1 means no priority was saved. Nothing is done while update mode or waiting-for-update is
     * set, so a switch made for an upgrade lasts across the reconnect. After a restore the saved
     * slot goes back to -1.
     */
    private void recoveryBluetoothPriority() {
        JL_Log.e(TAG, "-recoveryBluetoothPriority- CacheBluetoothPriority : " + mDeviceAddrManager.getCacheBluetoothPriority() +
                ", isEnterUpdateMode : " + mReConnectManager.isEnterUpdateMode() + ",isWaitingForUpdate : " + mReConnectManager.isWaitingForUpdate());
        if (mDeviceAddrManager.getCacheBluetoothPriority() == -1 ||
                mReConnectManager.isEnterUpdateMode() || mReConnectManager.isWaitingForUpdate()) return;

        mBluetoothOption.setPriority(mDeviceAddrManager.getCacheBluetoothPriority());
        mDeviceAddrManager.setCacheBluetoothPriority(-1);
    }

    /**
     * 发送通讯方式
     *
     * @param device  连接的设备
     * @param edrAddr 经典蓝牙地址
     * @param isBle   是否来自ble转spp流程
     */
    private void startSendCommunicationWay(BluetoothDevice device, String edrAddr, boolean isBle) {
        // Does nothing without a device or a classic address. The command carries the current
        // priority, waits up to 2000 ms, and its reply goes to
        // NotifyDeviceCommunicationWayCallback.
        if (device == null || TextUtils.isEmpty(edrAddr)) return;
        NotifyCommunicationWayParam param = new NotifyCommunicationWayParam(mBluetoothOption.getPriority());
        NotifyCommunicationWayCmd mCommandBase = new NotifyCommunicationWayCmd(param);

        // The reply goes to NotifyDeviceCommunicationWayCallback. isBle (from bleChangeSpp) is its
        // mandatory-update flag.
        mBluetoothManager.sendCommandAsync(mCommandBase, 2000,
                new NotifyDeviceCommunicationWayCallback(this, isBle, device, edrAddr));
    }

    // DisconnectClassicDeviceCallback calls it under this name.
    void sendCommunicationWay(BluetoothDevice device, String address, boolean isMandatoryUpdate) {
        startSendCommunicationWay(device, address, isMandatoryUpdate);
    }

    /**
     * ble->SPP转换处理过程
     *
     * @param targetInfo 目标信息
     */
    private void bleChangeSpp(BluetoothDevice device, TargetInfoResponse targetInfo) {
        // Reached when a mandatory-upgrade BLE device is met under SPP priority. It stores the
        // mapping, the target info and a low-power flag taken from curFunction 22 alone, without
        // the option flag. It then sends the communication way with true; null info fails with
        // 12292.
        if (targetInfo != null) {
            String edrAddr = targetInfo.getEdrAddr();
            mDeviceAddrManager.putDeviceAddr(device.getAddress(), edrAddr);
            boolean isEnterLowPowerMode = (targetInfo.getCurFunction() == 22);
            mDeviceStatusManager.updateDeviceIsEnterLowPowerMode(device, isEnterLowPowerMode);
            mDeviceStatusManager.updateDeviceTargetInfo(device, targetInfo);

            JL_Log.i(TAG, "-bleChangeSpp- isEnterLowPower : " + isEnterLowPowerMode);
            startSendCommunicationWay(device, edrAddr, true);
        } else {
            JL_Log.w(TAG, "bleChangeSpp ->>>> spp response error.");
            callbackConnectFailedAndReason(device, new BaseError(3, 12292,
                    "response is error."));
        }
    }

    final void setConnectedDevice(BluetoothDevice device) {
        mConnectedDevice = device;
    }

    /**
     * After 5000 ms, feeds a synthetic status 0 through onClassicStatusCallBack and clears its own
     * field. If the device supports neither profile, this ends as a 4104 failure.
     */
    private class CallbackClassicBluetoothFailed implements Runnable {
        private BluetoothDevice device;

        @Override
        public void run() {
            if (device != null) {
                onClassicStatusCallBack(device, 0);
            }
            mCallbackClassicFailed = null;
        }

        private CallbackClassicBluetoothFailed(BluetoothDevice device) {
            this.device = device;
        }
    }

    private void scheduleClassicFailedCallback(BluetoothDevice device) {
        // Only one delayed failure is pending at a time; a new schedule cancels the previous one.
        CommonUtil.getMainHandler().removeCallbacks(mCallbackClassicFailed);
        mCallbackClassicFailed = new CallbackClassicBluetoothFailed(device);
        CommonUtil.getMainHandler().postDelayed(mCallbackClassicFailed, 5000);
    }

    /**
     * Covers the same three cases as the drop check in notifyDeviceStatus, plus any device found
     * in the history list.
     */
    private boolean isCurrentOrHistoryDevice(BluetoothDevice device) {
        if (device == null){
            return false;
        }

        return (mConnectedDevice == null && BluetoothUtil.deviceEquals(resolveConnectingDevice(), device)) ||
                (resolveConnectingDevice() != null && BluetoothUtil.isMatchDevice(resolveConnectingDevice(), device)) ||
                (mConnectedDevice != null && BluetoothUtil.isMatchDevice(mConnectedDevice, device)
                        && !mDeviceStatusManager.isEnterLowPowerMode(mConnectedDevice) && !mDeviceStatusManager.isMandatoryUpgrade(mConnectedDevice)) ||
                (BluetoothUtil.findDeviceFromHistoryList(device) != null);
    }

    /**
     * Re-reads the bond state from the device. A true return tells onBondStatus the event belonged
     * to a removal or unpair task, so the generic connect-failure and history handling are
     * skipped.
     */
    private boolean handleBondRemoved(BluetoothDevice device) {
        boolean isTaskDevice = false;
        if (device != null && device.getBondState() == BluetoothDevice.BOND_NONE) {
            if (mRemoveHistoryTask != null) {
                if (BluetoothUtil.deviceEquals(device, mRemoveHistoryTask.getHistoryDevice())) {
                    isTaskDevice = true;
                    checkRemoveHistoryDeviceTask();
                } else if (BluetoothUtil.deviceEquals(device, mRemoveHistoryTask.getMappedDevice())) {
                    isTaskDevice = true;
                    checkRemoveHistoryDeviceTask();
                }
            }

            if (BluetoothUtil.deviceEquals(device, mUnPairBleDevice)) {
                isTaskDevice = true;
                JL_Log.i(TAG, "-onBondStatus- mUnPairBleDevice un-pair ok.");
                mUnPairBleDevice = null;
            }

            if (BluetoothUtil.deviceEquals(device, mUnPairEdrDevice)) {
                isTaskDevice = true;
                JL_Log.i(TAG, "-onBondStatus- mUnPairEdrDevice un-pair ok.");
                mUnPairEdrDevice = null;
            }
        }
        return isTaskDevice;
    }

    /**
     * Works on the cached classic device of the given one, or reports 8196 if there is none and
     * 8198 for a null device. Profile state 2 is fed back as status 2, and state 0 pairs or
     * connects. An unpaired device waits on UUID discovery after tryToPair, and a pair that fails
     * to start is fed back as status 0.
     */
    private void connectCachedEdrDevice(BluetoothDevice device) {
        if (device != null) {
            BluetoothDevice breDevice = getCacheEdrDevice(device);
            if (breDevice != null &&
                    !BluetoothUtil.isBleDevice(breDevice, mBluetoothOption)) {
                int isConnect = isConnectedByProfile(breDevice);
                JL_Log.w(TAG, "-connectEdrDevice- isConnectedByProfile ret : " + isConnect);
                switch (isConnect) {
                    case 2:
                        onClassicStatusCallBack(breDevice, 2);
                        break;

                    case 0:
                        boolean isDevicePaired = isPaired(breDevice);
                        JL_Log.i(TAG, "-connectEdrDevice- isPaired  : " + isDevicePaired);
                        if (!isDevicePaired) {
                            //设备未配对
                            mIsRequestUuid = tryToPair(breDevice);
                            JL_Log.i(TAG, "-connectEdrDevice- createBound  : " + mIsRequestUuid);
                            if (!mIsRequestUuid) {
                                mNeedConnectEdrDevice = null;
                                onClassicStatusCallBack(breDevice, 0);
                            } else {
                                mNeedConnectEdrDevice = breDevice;
                            }
                        } else {
                            //设备已配对
                            if (breDevice.getUuids() == null) {
                                JL_Log.i(TAG, "-connectEdrDevice- uuid is null.");
                                mIsRequestUuid = true;
                                mNeedConnectEdrDevice = breDevice;
                                breDevice.fetchUuidsWithSdp();
                            } else {
                                mIsRequestUuid = false;
                                if (!connectByProfiles(breDevice)) {
                                    JL_Log.i(TAG, "-connectEdrDevice- connectByProfiles is failed.");
                                    scheduleClassicFailedCallback(breDevice);
                                }
                                // When the known UUIDs show neither HFP nor A2DP, a fresh SDP
                                // fetch is started even after a connectByProfiles attempt, so a
                                // corrected UUID list can resume the connect.
                                if (!deviceHasHfp(breDevice) && !deviceHasA2dp(breDevice)) {
                                    mIsRequestUuid = true;
                                    mNeedConnectEdrDevice = breDevice;
                                    breDevice.fetchUuidsWithSdp();
                                }
                            }
                        }
                        break;

                    default:
                        JL_Log.i(TAG, "-connectEdrDevice- this case not handler.");
                        break;
                }
            } else {
                JL_Log.e(TAG, "-connectEdrDevice- no cache classic bluetooth");
                onError(new BaseError(2, 8196, ErrorCode.code2Msg(2, 8196)));
            }
        }else {
            JL_Log.e(TAG, "-connectEdrDevice- device is null");
            onError(new BaseError(2, 8198, ErrorCode.code2Msg(2, 8198)));
        }
    }

    /**
     * Drops both the transport link (disconnectBtDevice) and the classic profiles of the same
     * device.
     */
    private void disconnectBothProfiles(BluetoothDevice device){
        if (device != null) {
            disconnectBtDevice(device);
            disconnectByProfiles(device);
        }
    }

    /**
     * Asks the device to drop its classic link; DisconnectClassicDeviceCallback then reconnects
     * the profiles or fails the attempt.
     */
    private void disconnectClassicAndReconnect(BluetoothDevice edrDevice) {
        JL_Log.i(TAG, "------disconnectClassicBluetoothDeviceAndReconnect-------------  : " + BluetoothUtil.printBtDeviceInfo(edrDevice));
        DisconnectClassicBluetoothCmd mCommandBase = new DisconnectClassicBluetoothCmd();
        // The reply goes to DisconnectClassicDeviceCallback.
        mBluetoothManager.sendCommandAsync(mCommandBase, 2000, new DisconnectClassicDeviceCallback(this, edrDevice));
    }

    /**
     * Fails the connect with handleConnectFailed when no report other than 3 cancelled it in time,
     * then clears its own field.
     */
    private class ConnectTimeoutTask implements Runnable {
        private BluetoothDevice device;

        @Override
        public void run() {
            if (device != null) {
                JL_Log.i(TAG, "-ConnectTaskTimeout- connect timeout, mDevice : " + device.getName());
                handleConnectFailed(device);
            }
            mConnectTimeoutTask = null;
        }

        private ConnectTimeoutTask(BluetoothDevice device) {
            this.device = device;
        }
    }

    /**
     * Sends the target-info command with parameter -1 and waits up to 8000 ms. A non-zero status
     * or a missing reply fails with 12292, and a send error fails with 12290. A valid reply is
     * stored before it is acted on.
     */
    private void requestTargetInfo(@NonNull final BluetoothDevice device) {
        GetTargetInfoParam param = new GetTargetInfoParam(-1);
        GetTargetInfoCmd mGetTargetInfoCmd = new GetTargetInfoCmd(param);
        mBluetoothManager.sendCommandAsync(mGetTargetInfoCmd, 8000, new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {
                TargetInfoResponse targetInfoResponse = ((GetTargetInfoCmd) command).getResponse();
                JL_Log.w(TAG, "-getDeviceInfoWithConnection- targetInfo : " + targetInfoResponse);
                if (command.getStatus() != 0 || targetInfoResponse == null) {
                    JL_Log.w(TAG, "-getDeviceInfoWithConnection- response error  " + targetInfoResponse);
                    callbackConnectFailedAndReason(device, new BaseError(3, 12292, "response is error."));
                    return;
                }
                mDeviceStatusManager.updateDeviceTargetInfo(device, targetInfoResponse);
                // With the mandatory-upgrade flag set to 1, the maximum MTU is set to 516 and,
                // under BLE priority, SPP becomes preferred unless the address store's
                // change-BLE-for-upgrade flag is set. For example, after that switch a BLE device
                // goes to bleChangeSpp instead of reporting 1.
                if (targetInfoResponse.getMandatoryUpgradeFlag() == 1) {
                    JL_Log.w(TAG, "->>>> GetTargetInfoCmd >>>> Priority : " + mBluetoothOption.getPriority());
                    ParseHelper.setMaxCommunicationMtu(516);
                    if (!mDeviceAddrManager.isChangeBleForUpgrade() && isUseBle()) {
                        mDeviceAddrManager.setCacheBluetoothPriority(mBluetoothOption.getPriority());
                        mBluetoothOption.setPriority(BluetoothOption.PREFER_SPP);
                    }
                    if (isUseBle() && BluetoothUtil.isBleDevice(device, mBluetoothOption)) {
                        notifyConnectionStatus(device, 1);
                    } else {
                        if (BluetoothUtil.isBleDevice(device, mBluetoothOption)) {
                            bleChangeSpp(device, targetInfoResponse);
                        } else {
                            notifyConnectionStatus(device, 1);
                        }
                    }
                } else {
                    clearUpdateFlags();
                    recoveryBluetoothPriority();
                    handlerDeviceTargetInfo(device, targetInfoResponse);
                }
            }

            @Override
            public void onErrCode(BaseError error) {
                JL_Log.i(TAG, "-getDeviceInfoWithConnection- =onErrCode= error : " + error);
                callbackConnectFailedAndReason(device, new BaseError(3, 12290, "send cmd failed."));
            }
        });
    }

    /**
     * The last BLE step, reached after the MTU step from ChangeMtuRunnable or
     * onBleDataBlockChanged. The device becomes connected before the target-info command is sent.
     */
    private void handleBleConnected(BluetoothDevice device) {
        if (device == null) {
            JL_Log.e(TAG, "-handlerBleConnectedEvent- device is null.");
            return;
        }

        JL_Log.i(TAG, "-handlerBleConnectedEvent- device : " + BluetoothUtil.printBtDeviceInfo(device));

        setConnectedDevice(device);
        requestTargetInfo(device);
    }

    /**
     * The challenge sent to the device; null until startCertifying draws one from the native
     * generator.
     */
    private byte[] mAuthData;
    /**
     * The reply the device must send back; handleAuthData compares it byte for byte.
     */
    private byte[] mEncryptedAuthData;
    /**
     * Attempt counter shared by the BLE and SPP auth tasks.
     */
    private int mAuthCount;

    /**
     * Stage 0 runs 50 ms after auth. With an MTU above 20 and no block change seen, a request
     * returning 0 moves to stage 1 and waits 5000 ms. At stage 1 the block size falls back to 20
     * and the connect goes on. A request that fails, or an earlier block change, lets the connect
     * go on at once.
     */
    private class ChangeMtuRunnable implements Runnable {
        BluetoothDevice device;
        int stage;

        @Override
        public void run() {
            if (device != null) {
                JL_Log.i(TAG, "-onBleConnection- mStage : " + stage + " ,isChangeMtu : " + mIsChangeMtu + " , isMtuNotify : " + mIsMtuNotify);
                if (stage == 0) {
                    if (!mIsMtuNotify && !mIsChangeMtu && mBluetoothOption != null
                            && (mBluetoothOption.getMtu() > 20)) {
                        mIsChangeMtu = setBleDataBlockSize(device, mBluetoothOption.getMtu()) == 0;
                        if (mIsChangeMtu) {
                            stage = 1;
                            CommonUtil.getMainHandler().removeCallbacks(mChangeMtuTask);
                            CommonUtil.getMainHandler().postDelayed(mChangeMtuTask, 5000);
                        }
                    } else {
                        // When the configured MTU is 20 or less, no negotiation is attempted and
                        // the connection continues here, once.
                        if (mBluetoothOption != null && (mBluetoothOption.getMtu() <= 20)) {
                            mIsChangeMtu = false;
                            WRITE_DATA_BLOCK_SIZE = 20;
                            handleBleConnected(device);
                            return;
                        }
                    }
                    JL_Log.i(TAG, "-ChangeMtuRunnable- isChangeMtu : " + mIsChangeMtu);
                    if (!mIsChangeMtu ||
                            mIsMtuNotify) {
                        if (mIsMtuNotify) {
                            mIsMtuNotify = false;
                        }
                        handleBleConnected(device);
                    }
                } else {
                    JL_Log.i(TAG, "-ChangeMtuRunnable- time out.");
                    mIsChangeMtu = false;
                    WRITE_DATA_BLOCK_SIZE = 20;
                    handleBleConnected(device);
                }
            }
        }

        private ChangeMtuRunnable(BluetoothDevice device) {
            this.device = device;
            this.stage = 0;
        }
    }

    /**
     * 处理设备认证数据
     *
     * @param phy 0: ble, 1: spp
     */
    private void handleAuthData(BluetoothDevice device, int phy, byte[] data) {
        // Stops the retry task for the transport before checking, so a reply is never answered
        // while a resend is pending. Three inputs are accepted: the expected encrypted challenge,
        // a 17-byte device challenge starting with 0, and the authOk bytes. The last two count
        // only after an earlier step of this exchange succeeded.
        if (device == null) return;
        if (data == null) return;
        boolean isSuccess = false;
        boolean isBle = (phy == 0);
        if (isBle) {
            stopAuthBtDevice();
        } else {
            stopSppAuth();
        }
        byte[] authOk = {0x02, 0x70, 0x61, 0x73, 0x73};

        if (mEncryptedAuthData != null) {
            JL_Log.w(TAG, "-handleAuthData- authData : " + CHexConver.byte2HexStr(mEncryptedAuthData, mEncryptedAuthData.length) +
                    "\ndata : " + CHexConver.byte2HexStr(data, data.length));
            // A match answers with authOk. A 17-byte challenge is answered with its encrypted
            // form. Receiving authOk after that marks the device authenticated and moves on to the
            // MTU step for BLE, or to handlerSppConnected for SPP.
            if (Arrays.equals(mEncryptedAuthData, data)) {
                if (!isBle) {
                    isSuccess = writeDataToSppDevice(device, authOk);
                } else {
                    isSuccess = (writeDataToBLEDevice(device, BluetoothConstant.UUID_SERVICE,
                            BluetoothConstant.UUID_WRITE, authOk) == 0);
                }
            } else if (mDeviceStatusManager.isAuthProgressResult(device) && data.length == 17 && data[0] == 0) {
                byte[] encryptedData = getEncryptedAuthData(data);
                if (!isBle) {
                    isSuccess = writeDataToSppDevice(device, encryptedData);
                } else {
                    isSuccess = (writeDataToBLEDevice(device, BluetoothConstant.UUID_SERVICE,
                            BluetoothConstant.UUID_WRITE, encryptedData) == 0);
                }
            } else if (mDeviceStatusManager.isAuthProgressResult(device) && Arrays.equals(authOk, data)) {
                isSuccess = true;
                mDeviceStatusManager.updateDeviceIsAuth(device, true);
                if (isBle) {
                    JL_Log.w(TAG, "---handleAuthData-- ble >>> auth ok, startChangeMtu ");
                    startChangeMtu(device);
                } else {
                    JL_Log.w(TAG, "---handleAuthData-- spp >>> auth ok, handlerSppConnected : " + device.getName());
                    handlerSppConnected(device);
                }
            }
        }
        // The result is stored on every call, so the next message is checked against this step.
        // Any other input, a null expected reply or a failed write fails with 20481.
        mDeviceStatusManager.updateAuthProgressResult(device, isSuccess);
        if (!isSuccess) {
            JL_Log.w(TAG, "---handleAuthData-- >>> auth failed, device : " + device.getName());
            callbackConnectFailedAndReason(device, new BaseError(5, 20481, "auth device failed."));
        }
    }

    /**
     * Asks a low-power device to wake its classic side, waiting up to 2000 ms. On status 0 under
     * SPP priority, the communication way is sent next. A non-zero status fails with 12292, and a
     * send error fails with 12290.
     */
    private void wakeupClassicBluetooth(final BluetoothDevice device, final TargetInfoResponse response) {
        if (device != null && response != null) {
            NotifyClassicBluetoothWakeUpCmd mCommandBase = new NotifyClassicBluetoothWakeUpCmd();
            mBluetoothManager.sendCommandAsync(mCommandBase, 2000, new CommandCallback() {
                @Override
                public void onCommandResponse(CommandBase command) {
                    JL_Log.i(TAG, "-wakeupClassicBluetooth- status : " + command.getStatus() + ", isUseBle : " + isUseBle());
                    if (command.getStatus() == 0) {
                        if (!isUseBle()) {
                            startSendCommunicationWay(device, response.getEdrAddr(), false);
                        }
                    } else {
                        JL_Log.i(TAG, "-wakeupClassicBluetooth- response failed. status : " + command.getStatus());
                        callbackConnectFailedAndReason(device, new BaseError(3, 12292, "response is error."));
                    }
                }

                @Override
                public void onErrCode(BaseError error) {
                    JL_Log.w(TAG, "-wakeupClassicBluetooth- onErrCode >>>>> " + error);
                    callbackConnectFailedAndReason(device, new BaseError(3, 12290, "send cmd failed."));
                }
            });
        }
    }

    /**
     * Reports status 2, drops the device, then passes the error to onError. onError may complete
     * or fail a pending history-removal task, so the order matters.
     */
    // Package-private: DisconnectClassicDeviceCallback and NotifyDeviceCommunicationWayCallback
    // call it.
    void callbackConnectFailedAndReason(BluetoothDevice device, BaseError error) {
        JL_Log.i(TAG, "-callbackConnectFailedAndReason- device ："+ BluetoothUtil.printBtDeviceInfo(device) + " , error : " + error);
        handleConnectFailed(device);
        onError(error);
    }

    /**
     * Removes the given entries from the stored history list and writes it back only if anything
     * changed. An empty or null history list, or an empty request, does nothing.
     */
    private void removeHistoryRecord(List<HistoryBluetoothDevice> needRemoveList) {
        List<HistoryBluetoothDevice> mRecordList = mDeviceAddrManager.getCacheBleDeviceList();
        if (mRecordList == null || mRecordList.size() <= 0) return;
        if (needRemoveList != null && needRemoveList.size() > 0) {
            boolean isDeleteRecord = mRecordList.removeAll(needRemoveList);
            JL_Log.i(TAG, "-removeHistoryRecord- isDeleteRecord : " + isDeleteRecord);
            if (isDeleteRecord) {
                mDeviceAddrManager.syncHistoryBluetoothDeviceRecord(mRecordList);
            }
        }

    }

    /**
     * Called once in the constructor, after the native libraries are loaded.
     */
    private native boolean nativeInit();
    /**
     * Source of the challenge that startCertifying sends.
     */
    private native byte[] getRandomAuthData();
    /**
     * Used for both directions: to build the reply expected from the device, and to answer a
     * 17-byte challenge from the device.
     */
    private native byte[] getEncryptedAuthData(byte[] authString);
    /**
     * Called only through setDeviceConnectionLinkKey, which returns its int result unchanged.
     */
    private native int setLinkKey(byte[] linkKey);
}

/*
 * Drives android.bluetooth for at most one link per transport: a BLE scan filtered by the option's
 * filter data, one GATT connection with a queue that sends chunked writes one at a time, one
 * RFCOMM socket read on its own thread, plus bond, A2DP and HFP state. Callbacks from the scanner,
 * GATT and socket thread are posted to the main handler. There they are checked against the
 * current mGatt or mSppSocket, so events from replaced links are dropped, and then passed to
 * protected hooks; some hooks fan out to the listeners and others are empty here. The constructor
 * registers the broadcast receiver and requests the profile proxies, so adapter, bond, ACL, UUID
 * and profile events start flowing as soon as an instance exists.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.constant.BluetoothConstant;
import com.jieli.bluetooth.interfaces.IActionCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙连接基类: BLE scan, GATT link, SPP socket, pairing, A2DP/HFP state and listener dispatch on
 * android.bluetooth. System callbacks are moved to the main thread, then reach the hooks that
 * BluetoothOperationImpl overrides.
 */
public abstract class BluetoothBleConnect {
    /** The JNI library behind BluetoothOperationImpl's natives. */
    static final String AUTH_LIBRARY = "jl_auth";
    /**
     * Set only after a load returns without throwing, under the class lock in loadLibrariesOnce. A
     * failed load can therefore be retried, and a successful one is not repeated for later
     * instances.
     */
    private static boolean sLibLoaded;

    /**
     * Taken from the runtime class, so logs carry the subclass name.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Read by handleScanResult for the scan filter data and by getCacheEdrDevice to tell BLE
     * devices from classic ones.
     */
    protected BluetoothOption mBluetoothOption = new BluetoothOption();
    protected BluetoothDevice mConnectingDevice;
    /**
     * Null when the platform has no adapter. Public entry points check it, mostly through
     * isBluetoothEnabled.
     */
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Bytes per GATT write. 20 fits the default ATT MTU of 23 minus the 3-byte header, and
     * onBleDataBlockChanged raises it when a larger MTU is granted.
     */
    protected int WRITE_DATA_BLOCK_SIZE = 20;

    /**
     * The application context is used where one exists, so the receiver and the profile proxies
     * are not tied to a short-lived context.
     */
    private final Context mContext;
    /**
     * Copy-on-write, so a listener may register or unregister during a callback while the dispatch
     * loop iterates a snapshot.
     */
    private final List<IBluetoothEventListener> mListeners = new CopyOnWriteArrayList<>();
    // BLE scan
    private volatile boolean mBleScanning;
    /**
     * Addresses already reported in the current scan. startBLEScan clears it, so each device is
     * reported at most once per scan.
     */
    private final Set<String> mFoundDevices = Collections.synchronizedSet(new HashSet<String>());
    // GATT link: mGattDevice is set once connected
    private BluetoothGatt mGatt;
    private BluetoothDevice mGattDevice;
    /**
     * The device between connectGatt and the connected callback; cleared on connect, on failure
     * and by closeGatt.
     */
    private BluetoothDevice mBleConnecting;
    /**
     * Pending chunks, each with its target characteristic. The queue object is also the lock that
     * guards mWriting.
     */
    private final LinkedList<Pair<BluetoothGattCharacteristic, byte[]>> mWriteQueue = new LinkedList<>();
    /**
     * True while one writeCharacteristic is outstanding. The next chunk is sent only from
     * onCharacteristicWrite.
     */
    private boolean mWriting;
    // SPP link: mSppSocket is the live attempt or connection
    private volatile BluetoothSocket mSppSocket;
    /**
     * Set on the main thread only once the socket has connected and is still the current one.
     */
    private BluetoothDevice mSppDevice;
    /**
     * The device between connectSPPDevice and the connected post; cleared when the link is up,
     * when it ends, and by closeSpp.
     */
    private BluetoothDevice mSppConnecting;
    // classic profiles
    private BluetoothProfile mA2dp;
    private BluetoothProfile mHfp;
    /**
     * Only stored and returned here; nothing in this class reads it for its own logic.
     */
    private BluetoothDevice mLastDevice;
    /**
     * Holds one pending unpair timeout per address. A new unpair of the same address cancels the
     * old timeout, and BOND_NONE in onBondStatus cancels it.
     */
    private final Map<String, Runnable> mUnPairTimeouts = new HashMap<>();

    /** Loads a native library by name; null in loadLibrariesOnce means System.loadLibrary. */
    public interface LibraryLoader {
        void loadLibrary(String libName);
    }

    public BluetoothBleConnect(Context context) {
        // getApplicationContext can return null in some contexts, so the given context is the
        // fallback.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Registered without a handler, so onReceive runs on the main thread like the posted
        // callbacks.
        mContext.registerReceiver(mReceiver, filter);
        // Proxies arrive asynchronously through mProfileListener. Until then, profile states read
        // as disconnected and profile actions return false.
        requestProfileProxies();
    }

    /**
     * Synchronized on the class, so concurrent instances load the library once. If the loader
     * throws, sLibLoaded stays false and the exception reaches the caller.
     */
    protected static synchronized void loadLibrariesOnce(LibraryLoader loader) {
        if (sLibLoaded) return;
        if (loader == null) {
            System.loadLibrary(AUTH_LIBRARY);
        } else {
            loader.loadLibrary(AUTH_LIBRARY);
        }
        sLibLoaded = true;
    }

    // ---- operations BluetoothOperationImpl supplies ----
    public abstract void checkBleIsConnected();

    public abstract boolean checkDeviceIsCertify(BluetoothDevice device);

    public abstract void connectBtDevice(BluetoothDevice device);

    public abstract void connectEdrDevice(BluetoothDevice device);

    public abstract void disconnectBtDevice(BluetoothDevice device);

    public abstract boolean fastConnect();

    public abstract BluetoothDevice getConnectedDevice();

    public abstract boolean isConnecting();

    public abstract void removeHistoryDevice(HistoryBluetoothDevice device, IActionCallback<HistoryBluetoothDevice> callback);

    public abstract int startCertifying(BluetoothDevice device);

    public abstract void startConnectByBreProfiles(BluetoothDevice edrDevice);

    public abstract void syncHistoryBtDeviceRecord();

    public abstract void synchronizationBtDeviceStatus();

    // ---- listeners ----
    public void registerEventListener(IBluetoothEventListener listener) {
        // Null and duplicate listeners are ignored, so each listener gets each event once.
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void unregisterEventListener(IBluetoothEventListener listener) {
        mListeners.remove(listener);
    }

    protected void onConnection(BluetoothDevice device, int status) {
        for (IBluetoothEventListener l : mListeners) l.onConnection(device, status);
    }

    protected void onError(BaseError error) {
        for (IBluetoothEventListener l : mListeners) l.onError(error);
    }

    protected void onDeviceVoiceData(BluetoothDevice device, byte[] data) {
        for (IBluetoothEventListener l : mListeners) l.onDeviceVoiceData(device, data);
    }

    protected void onDeviceCommand(BluetoothDevice device, CommandBase cmd) {
        for (IBluetoothEventListener l : mListeners) l.onDeviceCommand(device, cmd);
    }

    /**
     * bBle is true for the BLE scan, which is the only scan this class reports here.
     */
    protected void onDiscoveryStatus(boolean bBle, boolean bStart) {
        for (IBluetoothEventListener l : mListeners) l.onDiscoveryStatus(bBle, bStart);
    }

    protected void onDiscovery(BluetoothDevice device, BleScanMessage msg) {
        // Each listener gets both discovery overloads for every hit, the device-only one first.
        for (IBluetoothEventListener l : mListeners) {
            l.onDiscovery(device);
            l.onDiscovery(device, msg);
        }
    }

    // ---- hooks (BluetoothOperationImpl overrides them and calls super) ----
    protected void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
        // Turning the adapter off drops the scan, GATT and SPP. closeGatt and closeSpp send no
        // connection status, so listeners learn of the drop only from onAdapterStatus false.
        if (!bEnabled) {
            stopBLEScan();
            closeGatt();
            closeSpp();
        }
        for (IBluetoothEventListener l : mListeners) l.onAdapterStatus(bEnabled, bHasBle);
    }

    /** GATT state: 3 connecting, 1 connected, 2 failed, 0 disconnected, 4 already connected. */
    protected void onBleConnection(BluetoothDevice device, int status) {
    }

    /**
     * services is the GATT's list on success and an empty list on failure, never null.
     */
    protected void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
    }

    /**
     * Called only for CCCD writes; bEnabled is true when the descriptor write succeeded.
     */
    protected void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean bEnabled) {
    }

    /**
     * Public, unlike the other hooks. data is a copy made on the binder thread, and serviceUuid
     * can be null if the characteristic had no service.
     */
    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
    }

    /** block = the negotiated MTU; writes carry block - 3 bytes (ATT header). */
    protected void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
        // Example: an MTU of 512 gives 509-byte writes. A failed request, or an MTU of 23 or less,
        // leaves the size unchanged.
        if (status == BluetoothGatt.GATT_SUCCESS && block > 23) WRITE_DATA_BLOCK_SIZE = block - 3;
    }

    /** SPP state: 3 connecting, 1 connected, 2 failed, 0 disconnected, 4 already connected. */
    protected void onSppStatus(BluetoothDevice device, int status) {
        for (IBluetoothEventListener l : mListeners) l.onSppStatus(device, status);
    }

    /**
     * data is a fresh array holding exactly the bytes of one socket read.
     */
    protected void onSppDataNotification(BluetoothDevice device, byte[] data) {
    }

    protected void onA2dpStatus(BluetoothDevice device, int status) {
        for (IBluetoothEventListener l : mListeners) l.onA2dpStatus(device, status);
    }

    protected void onHfpStatus(BluetoothDevice device, int status) {
        for (IBluetoothEventListener l : mListeners) l.onHfpStatus(device, status);
    }

    protected void onBondStatus(BluetoothDevice device, int status) {
        // Reaching BOND_NONE cancels the pending unpair timeout for that address, so the timeout
        // error fires only when the bond never clears.
        if (status == BluetoothDevice.BOND_NONE) {
            Runnable timeout = mUnPairTimeouts.remove(device.getAddress());
            if (timeout != null) CommonUtil.getMainHandler().removeCallbacks(timeout);
        }
        for (IBluetoothEventListener l : mListeners) l.onBondStatus(device, status);
    }

    /** ACL link: 1 connected, 0 disconnected. */
    protected void onBtDeviceConnectStatus(BluetoothDevice device, int status) {
    }

    /**
     * uuids is null when the broadcast carried no UUID extra.
     */
    protected void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
    }

    // ---- adapter and scan ----
    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isScanning() {
        // Also true during classic discovery, which this class only cancels (stopDeviceScan,
        // runSpp) and never starts.
        return mBleScanning || (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering());
    }

    /**
     * Scans for timeoutMs. A hit is reported once per scan when the option's scan filter data is
     * empty, or its bytes occur in the raw advertising record (e.g. in the manufacturer data), or
     * the device name contains it.
     */
    public boolean startBLEScan(long timeoutMs) {
        // BluetoothLeScanner needs API 21, so older systems get false instead of a scan.
        if (Build.VERSION.SDK_INT < 21 || !isBluetoothEnabled()) return false;
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) return false;
        // A running scan is stopped first, which cancels its timeout and reports its end before
        // the new start is reported.
        stopBLEScan();
        mFoundDevices.clear();
        // handleScanResult checks this flag, so results posted after a stop are dropped.
        mBleScanning = true;
        onDiscoveryStatus(true, true);
        // With no ScanFilter every advertisement comes back, and matching is done in
        // handleScanResult. Low latency gives faster hits at a higher power cost.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
        CommonUtil.getMainHandler().postDelayed(mScanTimeout, timeoutMs);
        return true;
    }

    public boolean stopBLEScan() {
        // The timeout is removed in every case; the method then returns false if no BLE scan was
        // running.
        CommonUtil.getMainHandler().removeCallbacks(mScanTimeout);
        if (!mBleScanning) return false;
        mBleScanning = false;
        // When the adapter is already off, the scanner is not fetched; only the flag and the
        // status change.
        BluetoothLeScanner scanner = isBluetoothEnabled() ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) scanner.stopScan(mScanCallback);
        onDiscoveryStatus(true, false);
        return true;
    }

    /**
     * Cancels classic discovery only; the BLE scan is stopped by stopBLEScan.
     */
    public boolean stopDeviceScan() {
        return mBluetoothAdapter != null && mBluetoothAdapter.cancelDiscovery();
    }

    private final Runnable mScanTimeout = this::stopBLEScan;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Moved to the main thread so scan state, mFoundDevices and the listeners are handled
            // on one thread.
            CommonUtil.getMainHandler().post(() -> handleScanResult(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results take the same path, with callbackType 0.
            for (ScanResult result : results) onScanResult(0, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            JL_Log.w(TAG, "-onScanFailed- errorCode : " + errorCode);
            // A failed scan is ended through stopBLEScan, so listeners still get the stop status.
            CommonUtil.getMainHandler().post(BluetoothBleConnect.this::stopBLEScan);
        }
    };

    /**
     * Example: with filter data "AB", the bytes of "AB" are searched for in the advertising
     * record, then "AB" is searched for in the device name. With an empty filter every device
     * passes.
     */
    private void handleScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        byte[] raw = record == null ? null : record.getBytes();
        String filter = mBluetoothOption.getScanFilterData();
        String name = device.getName();
        // filter.getBytes() encodes with the platform default charset, while the name is matched
        // as a Java string.
        boolean match = TextUtils.isEmpty(filter) || indexOf(raw, filter.getBytes()) >= 0
                || (name != null && name.contains(filter));
        // The add comes last, so a device that fails the match is not marked and can still match
        // on a later advertisement in the same scan.
        if (mBleScanning && match && mFoundDevices.add(device.getAddress())) {
            onDiscovery(device, new BleScanMessage(raw, result.getRssi()));
        }
    }

    /**
     * Each start offset copies part.length bytes and compares them. Example: data {1,2,3} and part
     * {2,3} fail at 0 and match at 1. Null data never matches.
     */
    private static int indexOf(byte[] data, byte[] part) {
        if (data == null) return -1;
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        }
        return -1;
    }

    // ---- GATT ----
    public boolean connectBLEDevice(BluetoothDevice device) {
        // A null device or an adapter that is off returns false without touching the current link.
        if (device == null || !isBluetoothEnabled()) return false;
        // Only one GATT exists at a time. The previous one is closed without a status, and its
        // late callbacks fail the gatt == mGatt checks.
        closeGatt();
        mBleConnecting = device;
        // TRANSPORT_LE needs API 23 and keeps a dual-mode device from being reached over BR/EDR.
        // autoConnect false makes a direct attempt.
        mGatt = Build.VERSION.SDK_INT >= 23
                ? device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(mContext, false, mGattCallback);
        // A null handle means no attempt is running, so the connecting marker is cleared.
        if (mGatt == null) mBleConnecting = null;
        return mGatt != null;
    }

    /** A connected link is dropped (onBleConnection 0 follows); a pending one is cancelled quietly. */
    public boolean disconnectBLEDevice(BluetoothDevice device) {
        // Only the device behind the current handle is accepted, whether it is connected or still
        // connecting.
        if (mGatt == null || !BluetoothUtil.deviceEquals(mGatt.getDevice(), device)) return false;
        if (mGattDevice != null) {
            // The STATE_DISCONNECTED callback then runs handleGattState, which closes the handle
            // and reports 0.
            mGatt.disconnect();
        } else {
            closeGatt();
        }
        return true;
    }

    /**
     * Resets all GATT state and drops queued chunks under the queue lock. No callback follows, so
     * callers must report any status themselves.
     */
    private void closeGatt() {
        if (mGatt != null) mGatt.close();
        mGatt = null;
        mGattDevice = null;
        mBleConnecting = null;
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            mWriting = false;
        }
    }

    public boolean isConnectedBLEDevice(BluetoothDevice device) {
        return BluetoothUtil.deviceEquals(mGattDevice, device);
    }

    public BluetoothDevice getConnectedBLEDevice() {
        return mGattDevice;
    }

    public BluetoothDevice getConnectingBleDevice() {
        return mBleConnecting;
    }

    public void setConnectingBleDevice(BluetoothDevice device) {
        mBleConnecting = device;
    }

    public boolean isBleConnecting() {
        return mBleConnecting != null;
    }

    public boolean discoverBLEDeviceServices(BluetoothDevice device) {
        // Works only for the connected device; the outcome arrives in onBleServiceDiscovery.
        return isConnectedBLEDevice(device) && mGatt.discoverServices();
    }

    /** setCharacteristicNotification plus the CCCD write; the result comes to onBleNotificationStatus. */
    public boolean enableBLEDeviceNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        // setCharacteristicNotification only enables local delivery; the CCCD write asks the
        // device to send. A characteristic without a CCCD therefore fails here.
        BluetoothGattCharacteristic c = findCharacteristic(device, serviceUuid, characteristicUuid);
        if (c == null || !mGatt.setCharacteristicNotification(c, true)) return false;
        BluetoothGattDescriptor descriptor = c.getDescriptor(BluetoothConstant.UUID_CCCD);
        if (descriptor == null) return false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mGatt.writeDescriptor(descriptor);
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        if (!isConnectedBLEDevice(device)) return null;
        BluetoothGattService service = mGatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /** Queues data in WRITE_DATA_BLOCK_SIZE chunks, one GATT write at a time. 0 = ok. */
    public int writeDataToBLEDevice(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Example: 45 bytes with a block of 20 become chunks of 20, 20 and 5, all queued before
        // the first is sent.
        BluetoothGattCharacteristic c = findCharacteristic(device, serviceUuid, characteristicUuid);
        // 12290 is the send-cmd-failed sub code in ErrorCode.
        if (c == null || data == null) return 12290;
        // Falls back to 20 if the field was set to zero or less, so the loop always advances.
        int block = WRITE_DATA_BLOCK_SIZE > 0 ? WRITE_DATA_BLOCK_SIZE : 20;
        synchronized (mWriteQueue) {
            for (int i = 0; i < data.length; i += block) {
                mWriteQueue.add(new Pair<>(c, Arrays.copyOfRange(data, i, Math.min(data.length, i + block))));
            }
            // If a write is already in flight, the chunks wait in the queue and 0 is returned.
            // Otherwise the first chunk is sent now, and a refused write yields 12290.
            return mWriting || writeNextChunk() ? 0 : 12290;
        }
    }

    /**
     * Sends the head of the queue. Returns true when a write started or the queue was empty. A
     * refused write drops the rest of the queue, so later chunks do not follow a gap.
     */
    private boolean writeNextChunk() {
        synchronized (mWriteQueue) {
            Pair<BluetoothGattCharacteristic, byte[]> chunk = mWriteQueue.poll();
            // Cleared first, so mWriting ends up true only when this call starts a write.
            mWriting = false;
            if (chunk == null || mGatt == null) return chunk == null;
            chunk.first.setValue(chunk.second);
            mWriting = mGatt.writeCharacteristic(chunk.first);
            if (!mWriting) mWriteQueue.clear();
            return mWriting;
        }
    }

    /** Requests the MTU; 0 = accepted, the result comes to onBleDataBlockChanged. */
    public int setBleDataBlockSize(BluetoothDevice device, int mtu) {
        // 1 means not sent: either the API is below 21, where requestMtu is missing, or the device
        // is not connected.
        if (Build.VERSION.SDK_INT < 21 || !isConnectedBLEDevice(device)) return 1;
        return mGatt.requestMtu(mtu) ? 0 : 1;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // GATT callbacks come on a binder thread, so state changes are applied on the main
            // thread.
            CommonUtil.getMainHandler().post(() -> handleGattState(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            CommonUtil.getMainHandler().post(() -> {
                // Results from a replaced GATT are dropped.
                if (gatt != mGatt) return;
                onBleServiceDiscovery(gatt.getDevice(), status, status == BluetoothGatt.GATT_SUCCESS
                        ? gatt.getServices() : new ArrayList<BluetoothGattService>());
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            // The characteristic is read on the binder thread; non-CCCD descriptor writes are
            // ignored.
            final BluetoothGattCharacteristic c = descriptor.getCharacteristic();
            if (!BluetoothConstant.UUID_CCCD.equals(descriptor.getUuid())) return;
            CommonUtil.getMainHandler().post(() -> {
                if (gatt == mGatt) onBleNotificationStatus(gatt.getDevice(), c.getService().getUuid(), c.getUuid(),
                        status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic c) {
            // The value is cloned at once, because the characteristic's value is overwritten by
            // the next notification before the main thread runs.
            final byte[] value = c.getValue() == null ? null : c.getValue().clone();
            final UUID service = c.getService() == null ? null : c.getService().getUuid();
            CommonUtil.getMainHandler().post(() -> {
                if (gatt == mGatt) onBleDataNotification(gatt.getDevice(), service, c.getUuid(), value);
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic c, final int status) {
            CommonUtil.getMainHandler().post(() -> {
                if (gatt != mGatt) return;
                // Each successful write releases the next chunk. A failure drops the remaining
                // chunks of every queued packet.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeNextChunk();
                } else {
                    synchronized (mWriteQueue) {
                        JL_Log.w(TAG, "-onCharacteristicWrite- failed, status : " + status);
                        mWriteQueue.clear();
                        mWriting = false;
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            CommonUtil.getMainHandler().post(() -> {
                // Only MTU results for the current handle change the write size.
                if (gatt == mGatt) onBleDataBlockChanged(gatt.getDevice(), mtu, status);
            });
        }
    };

    /**
     * Turns system state changes into hook codes. Success with STATE_CONNECTED gives 1. A
     * non-success status or a disconnect gives 0 if the link had connected and 2 if it never did.
     */
    private void handleGattState(BluetoothGatt gatt, int status, int newState) {
        BluetoothDevice device = gatt.getDevice();
        if (gatt != mGatt) {
            // A callback from a replaced GATT closes that handle so it does not stay open.
            gatt.close();
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            mGattDevice = device;
            mBleConnecting = null;
            onBleConnection(device, 1);
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Read before closeGatt clears mGattDevice.
            boolean wasConnected = mGattDevice != null;
            closeGatt();
            onBleConnection(device, wasConnected ? 0 : 2);
        }
    }

    // ---- SPP ----
    /** Opens an RFCOMM socket in a thread; onSppStatus 3, then 1 (or 2), then 0 when it closes. */
    public boolean connectSPPDevice(final BluetoothDevice device) {
        // A null device or an adapter that is off returns false with no status callback.
        if (device == null || !isBluetoothEnabled()) return false;
        // The same device is already connected: status 4, and no new socket is made.
        if (BluetoothUtil.deviceEquals(mSppDevice, device)) {
            onSppStatus(device, 4);
            return true;
        }
        // Any other socket is closed without a status. That thread's later posts only act while
        // mSppSocket is still its own socket.
        closeSpp();
        mSppConnecting = device;
        onSppStatus(device, 3);
        // connect and read block, so they run on a thread named after the device, and every result
        // is posted back to the main handler.
        new Thread(() -> runSpp(device), "spp-" + device.getAddress()).start();
        return true;
    }

    private void runSpp(final BluetoothDevice device) {
        final BluetoothSocket socket;
        try {
            // Opens an RFCOMM socket to the serial port UUID, which the system resolves by SDP
            // during connect.
            socket = device.createRfcommSocketToServiceRecord(BluetoothConstant.UUID_SPP);
        } catch (IOException e) {
            // No socket could be made, so sppEnded reports status 2.
            CommonUtil.getMainHandler().post(() -> sppEnded(device, null));
            return;
        }
        // Published before connect, so closeSpp or disconnectSPPDevice can close it and unblock
        // the connect.
        mSppSocket = socket;
        boolean connected = false;
        try {
            // Classic discovery slows down a socket connect, so it is cancelled first.
            mBluetoothAdapter.cancelDiscovery();
            socket.connect();
            connected = true;
            CommonUtil.getMainHandler().post(() -> {
                // If the socket was replaced or closed meanwhile, the connected state is not
                // applied.
                if (mSppSocket != socket) return;
                mSppDevice = device;
                mSppConnecting = null;
                onSppStatus(device, 1);
            });
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[1024];
            int n;
            // read blocks until data arrives. End of stream, or an IOException when the socket is
            // closed, ends the loop.
            while ((n = in.read(buf)) > 0) {
                // Copied because buf is reused by the next read while the post is still pending.
                final byte[] data = Arrays.copyOf(buf, n);
                CommonUtil.getMainHandler().post(() -> {
                    if (mSppSocket == socket) onSppDataNotification(device, data);
                });
            }
        } catch (IOException e) {
            JL_Log.w(TAG, "-runSpp- " + e);
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // A final copy for the lambda: 0 if the link had connected, 2 if the connect itself
        // failed.
        final boolean wasConnected = connected;
        CommonUtil.getMainHandler().post(() -> {
            if (mSppSocket == socket) sppEnded(device, wasConnected);
        });
    }

    /** wasConnected null: the socket could not be made. */
    private void sppEnded(BluetoothDevice device, Boolean wasConnected) {
        // Boolean.TRUE.equals maps both null and false to status 2.
        mSppSocket = null;
        mSppDevice = null;
        mSppConnecting = null;
        onSppStatus(device, Boolean.TRUE.equals(wasConnected) ? 0 : 2);
    }

    /** Drops the socket without a status callback. */
    private void closeSpp() {
        // The field is cleared before close, so the reader thread's end-of-link post finds a
        // different socket and sends nothing.
        BluetoothSocket socket = mSppSocket;
        mSppSocket = null;
        mSppDevice = null;
        mSppConnecting = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Closes the socket; onSppStatus 0 (or 2 while connecting) follows. */
    public boolean disconnectSPPDevice(BluetoothDevice device) {
        // Either the connected device or the connecting one is accepted.
        BluetoothSocket socket = mSppSocket;
        if (socket == null || !(BluetoothUtil.deviceEquals(mSppDevice, device) || BluetoothUtil.deviceEquals(mSppConnecting, device))) {
            return false;
        }
        // Closing makes the reader thread's connect or read throw; that thread then reports 2 or 0
        // through sppEnded.
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    public boolean writeDataToSppDevice(BluetoothDevice device, byte[] data) {
        BluetoothSocket socket = mSppSocket;
        // Only the connected device is accepted, not one still connecting.
        if (socket == null || data == null || !BluetoothUtil.deviceEquals(mSppDevice, device)) return false;
        try {
            OutputStream out = socket.getOutputStream();
            // Writes run on the caller's thread. The lock on the socket keeps packets from two
            // callers from interleaving.
            synchronized (socket) {
                out.write(data);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            JL_Log.w(TAG, "-writeDataToSppDevice- " + e);
            return false;
        }
    }

    public BluetoothDevice getConnectedSPPDevice() {
        return mSppDevice;
    }

    public BluetoothDevice getSppConnectingDevice() {
        return mSppConnecting;
    }

    public void setConnectingSppDevice(BluetoothDevice device) {
        mSppConnecting = device;
    }

    public boolean isSppConnecting() {
        return mSppConnecting != null;
    }

    // ---- pairing ----
    /** null for a null, empty or invalid address. */
    public BluetoothDevice getRemoteDevice(String address) {
        // Checked first because getRemoteDevice throws on an invalid address.
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address) || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return mBluetoothAdapter.getRemoteDevice(address);
    }

    public List<BluetoothDevice> getPairedDevices() {
        // A new list, so callers may change it; null when there is no adapter.
        return mBluetoothAdapter == null ? null : new ArrayList<>(mBluetoothAdapter.getBondedDevices());
    }

    public boolean isPaired(BluetoothDevice device) {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean tryToPair(BluetoothDevice device) {
        // createBond only starts pairing; the outcome arrives as a bond-state broadcast in
        // onBondStatus.
        return device != null && device.createBond();
    }

    /** removeBond (hidden); BOND_NONE must follow within 10 s, else onError 3/12291 with the address. */
    public boolean tryToUnPair(final BluetoothDevice device) {
        if (device == null) return false;
        try {
            // removeBond is not public API, so it is found by reflection. Any failure, including a
            // null or non-Boolean result, returns false.
            if (!(Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device)) return false;
        } catch (Exception e) {
            JL_Log.w(TAG, "-tryToUnPair- " + e);
            return false;
        }
        Runnable timeout = () -> {
            // The timeout removes its own entry before reporting, so a later BOND_NONE finds
            // nothing to cancel.
            mUnPairTimeouts.remove(device.getAddress());
            onError(new BaseError(3, 12291, device.getAddress()));
        };
        // A repeated unpair of the same address replaces the entry and cancels the older timeout,
        // so at most one error fires per address.
        Runnable old = mUnPairTimeouts.put(device.getAddress(), timeout);
        if (old != null) CommonUtil.getMainHandler().removeCallbacks(old);
        CommonUtil.getMainHandler().postDelayed(timeout, 10000);
        return true;
    }

    // ---- classic profiles (A2DP, HFP) ----
    private void requestProfileProxies() {
        if (mBluetoothAdapter == null) return;
        try {
            // Proxies are requested only when missing, so repeated adapter-on events do not stack
            // requests.
            if (mA2dp == null) mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
            if (mHfp == null) mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        } catch (RuntimeException e) {
            JL_Log.w(TAG, "-requestProfileProxies- " + e);
        }
    }

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Proxies are stored per profile, and onServiceDisconnected clears them so queries
            // fall back to disconnected.
            if (profile == BluetoothProfile.A2DP) mA2dp = proxy;
            if (profile == BluetoothProfile.HEADSET) mHfp = proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) mA2dp = null;
            if (profile == BluetoothProfile.HEADSET) mHfp = null;
        }
    };

    private static int profileState(BluetoothProfile proxy, BluetoothDevice device) {
        // Without a proxy or device, the state reads as STATE_DISCONNECTED.
        return proxy == null || device == null ? BluetoothProfile.STATE_DISCONNECTED : proxy.getConnectionState(device);
    }

    /** connect/disconnect of a profile proxy are hidden; true if done or already in that state. */
    private static boolean profileAction(BluetoothProfile proxy, BluetoothDevice device, String action, int doneState) {
        // Without a proxy the action cannot run, so false is returned.
        if (proxy == null) return false;
        int state = proxy.getConnectionState(device);
        // Example: for connect, STATE_CONNECTING also counts as done, so no second connect is
        // issued; for disconnect, STATE_DISCONNECTING counts as done.
        if (state == doneState || state == (doneState == BluetoothProfile.STATE_CONNECTED
                ? BluetoothProfile.STATE_CONNECTING : BluetoothProfile.STATE_DISCONNECTING)) return true;
        try {
            // getClass() finds the method on the proxy's runtime class. A missing method or a bad
            // result ends in false through the catch.
            return (Boolean) proxy.getClass().getMethod(action, BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean connectByProfiles(BluetoothDevice device) {
        if (device == null) return false;
        // Both profiles are tried even if A2DP fails, and true requires both to be done or
        // started.
        boolean a2dp = profileAction(mA2dp, device, "connect", BluetoothProfile.STATE_CONNECTED);
        boolean hfp = profileAction(mHfp, device, "connect", BluetoothProfile.STATE_CONNECTED);
        return a2dp && hfp;
    }

    public boolean disconnectByProfiles(BluetoothDevice device) {
        if (device == null) return false;
        // Both profiles are tried, and true means at least one is disconnecting or disconnected.
        boolean a2dp = profileAction(mA2dp, device, "disconnect", BluetoothProfile.STATE_DISCONNECTED);
        boolean hfp = profileAction(mHfp, device, "disconnect", BluetoothProfile.STATE_DISCONNECTED);
        return a2dp || hfp;
    }

    /** 2 if A2DP or HFP is connected, 0 if both are disconnected, else 1 (in between). */
    public int isConnectedByProfile(BluetoothDevice device) {
        // Example: A2DP connecting and HFP disconnected gives 1; HFP connected alone gives 2.
        int a2dp = isConnectedByA2dp(device);
        int hfp = isConnectedByHfp(device);
        if (a2dp == BluetoothProfile.STATE_CONNECTED || hfp == BluetoothProfile.STATE_CONNECTED) return 2;
        return a2dp == BluetoothProfile.STATE_DISCONNECTED && hfp == BluetoothProfile.STATE_DISCONNECTED ? 0 : 1;
    }

    public int isConnectedByA2dp(BluetoothDevice device) {
        return profileState(mA2dp, device);
    }

    public int isConnectedByHfp(BluetoothDevice device) {
        return profileState(mHfp, device);
    }

    public boolean deviceHasA2dp(BluetoothDevice device) {
        // Relies on the device's cached service UUIDs, so it returns false until those are known.
        return hasUuid(device, "0000110b");
    }

    public boolean deviceHasHfp(BluetoothDevice device) {
        return hasUuid(device, "0000111e") || hasUuid(device, "00001108");
    }

    private static boolean hasUuid(BluetoothDevice device, String prefix) {
        // Compares the lowercase UUID text with the prefix, so matching works on the first 8 hex
        // digits.
        ParcelUuid[] uuids = device == null ? null : device.getUuids();
        if (uuids == null) return false;
        for (ParcelUuid uuid : uuids) {
            if (uuid.toString().toLowerCase().startsWith(prefix)) return true;
        }
        return false;
    }

    /** The classic device of a BLE device (through the address map); a classic device itself. */
    public BluetoothDevice getCacheEdrDevice(BluetoothDevice device) {
        // Null and non-BLE devices come back as they are. A BLE device with no mapped address, or
        // an invalid one, yields null through getRemoteDevice.
        if (device == null || !BluetoothUtil.isBleDevice(device, mBluetoothOption)) return device;
        return getRemoteDevice(DeviceAddrManager.getInstance().getDeviceAddr(device.getAddress()));
    }

    public BluetoothDevice getLastDevice() {
        return mLastDevice;
    }

    public void setLastDevice(BluetoothDevice device) {
        mLastDevice = device;
    }

    private boolean hasBle() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Adapter state broadcasts carry no device, so that case is handled before the null
            // check.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Only the final ON and OFF states are passed on; the transitional states are
                // ignored.
                if (state == BluetoothAdapter.STATE_ON) {
                    // Proxies may have been lost while the adapter was off, so they are requested
                    // again before listeners hear of it.
                    requestProfileProxies();
                    onAdapterStatus(true, hasBle());
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    onAdapterStatus(false, hasBle());
                }
            } else if (device == null) {
                JL_Log.w(TAG, "-onReceive- no device : " + action);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                onBondStatus(device, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                onBtDeviceConnectStatus(device, 1);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                onBtDeviceConnectStatus(device, 0);
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                Parcelable[] extra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                // Arrays.copyOf with ParcelUuid[].class converts the Parcelable array element by
                // element.
                ParcelUuid[] uuids = extra == null ? null : Arrays.copyOf(extra, extra.length, ParcelUuid[].class);
                onDeviceUuidsDiscovery(device, uuids);
            } else {
                // The remaining actions are the two profile-state broadcasts, which share
                // EXTRA_STATE; a missing state reads as disconnected.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) onA2dpStatus(device, state);
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) onHfpStatus(device, state);
            }
        }
    };
}

// Stand-in speaker for the host: its radio side on Robolectric's Bluetooth shadows (advertising, GATT, A2DP/HFP, auth, framing).
package com.jieli.host;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

class SpeakerLink {
    // copied from the app's GATT contract (BluetoothConstant)
    static final UUID UUID_SERVICE = UUID.fromString("4a4c0000-7365-6e73-6f72-000000000000");
    static final UUID UUID_WRITE = UUID.fromString("4a4c0001-7365-6e73-6f72-000000000000");
    static final UUID UUID_NOTIFICATION = UUID.fromString("4a4c0002-7365-6e73-6f72-000000000000");
    static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String SCAN_FILTER = "JLAISDK";
    private static final byte[] AUTH_OK = {0x02, 0x70, 0x61, 0x73, 0x73};

    private final StandInSpeaker speaker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothDevice ble, edr;
    private ScanResult advert;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCh;
    private int mtu = 23;
    private int authStep; // 0 wait R1, 1 wait "pass", 2 wait E(R2), 3 authenticated
    private byte[] r1, r2;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    boolean on, wrongAuth;

    SpeakerLink(StandInSpeaker speaker) {
        this.speaker = speaker;
    }

    void powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ble = adapter.getRemoteDevice(StandInSpeaker.BLE_MAC);
        edr = adapter.getRemoteDevice(StandInSpeaker.EDR_MAC);
        shadowOf(ble).setName(StandInSpeaker.NAME);
        shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(edr).setName(StandInSpeaker.NAME);
        shadowOf(edr).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(ble).setGattConnectionInterceptor(this::onGattConnection);
        connectClassic(adapter);
        on = true;
        // advertising: flags, complete name, manufacturer data carrying the app's filter bytes
        byte[] name = StandInSpeaker.NAME.getBytes();
        byte[] filter = SCAN_FILTER.getBytes();
        byte[] adv = StandInSpeaker.cat(new byte[]{2, 1, 6, (byte) (name.length + 1), 9}, name,
                new byte[]{(byte) (filter.length + 3), (byte) 0xFF, (byte) 0xD6, 0x05}, filter);
        // The RSSI is fixed at -50 here, while a real device's signal strength changes from scan
        // to scan.
        advert = new ScanResult(ble, ScanRecord.parseFromBytes(adv), -50, System.nanoTime());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert);
    }

    void powerOff() {
        on = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<?> results = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        // Unlike a real speaker being switched off, this one's A2DP and HFP links stay reported as
        // connected.
        results.remove(advert); // A2DP/HFP are left as the host reports them (its proxies outlive a test)
        if (gatt != null) {
            final BluetoothGatt g = gatt;
            gatt = null;
            main.post(() -> shadowOf(g).notifyDisconnection(StandInSpeaker.BLE_MAC));
        }
    }

    boolean isConnected() {
        return gatt != null;
    }

    /** The EDR side connected on the host's A2DP and HFP proxies (made here if the host has none). */
    private void connectClassic(BluetoothAdapter adapter) {
        for (int profile : new int[]{BluetoothProfile.A2DP, BluetoothProfile.HEADSET}) {
            if (!shadowOf(adapter).hasActiveProfileProxy(profile)) {
                shadowOf(adapter).setProfileProxy(profile, profile == BluetoothProfile.A2DP
                        ? Shadow.newInstanceOf(BluetoothA2dp.class) : Shadow.newInstanceOf(BluetoothHeadset.class));
            }
            adapter.getProfileProxy(null, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int p, BluetoothProfile proxy) {
                    if (proxy instanceof BluetoothA2dp) shadowOf((BluetoothA2dp) proxy).addDevice(edr, BluetoothProfile.STATE_CONNECTED);
                    if (proxy instanceof BluetoothHeadset) shadowOf((BluetoothHeadset) proxy).addDevice(edr, BluetoothProfile.STATE_CONNECTED);
                }

                @Override
                public void onServiceDisconnected(int p) {
                }
            }, profile);
        }
    }

    private void onGattConnection(BluetoothGatt g) {
        if (!on) return; // out of range: the phone's connect runs into its timeout
        final ShadowBluetoothGatt sg = shadowOf(g);
        gatt = g;
        app = sg.getGattCallback();
        mtu = 23;
        authStep = 0;
        rx.reset();
        BluetoothGattService service = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCh = new BluetoothGattCharacteristic(UUID_NOTIFICATION, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCh.addDescriptor(new BluetoothGattDescriptor(UUID_CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCh);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(notifyCh);
        sg.setGattCallback(new Wrapper());
        main.post(() -> sg.notifyConnection(StandInSpeaker.BLE_MAC));
    }

    /** Forwards every GATT event to the app's callback; sees the phone's writes, MTU and disconnects. */
    private class Wrapper extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
            app.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] data = c.getValue();
            if (g == gatt && on && UUID_WRITE.equals(c.getUuid()) && data != null) receive(data.clone());
            app.onCharacteristicWrite(g, c, status);
        }
    }

    private void receive(byte[] data) {
        switch (authStep) {
            case 0: // the phone's challenge R1 (resent until answered)
                r1 = data;
                byte[] answer = AuthTransform.encrypt(AuthTransform.DEFAULT_KEY, r1);
                if (wrongAuth) answer[answer.length - 1] ^= 0x55;
                authStep = 1;
                notifyRaw(answer);
                return;
            case 1:
                if (Arrays.equals(data, r1)) {
                    authStep = 0;
                    receive(data);
                } else if (Arrays.equals(data, AUTH_OK)) {
                    r2 = AuthTransform.randomChallenge();
                    authStep = 2;
                    notifyRaw(r2);
                }
                return;
            case 2:
                if (Arrays.equals(data, AuthTransform.encrypt(AuthTransform.DEFAULT_KEY, r2))) {
                    authStep = 3;
                    notifyRaw(AUTH_OK);
                } else {
                    authStep = 0; // refused: the phone is not answered
                }
                return;
            default:
                rx.write(data, 0, data.length);
                parseFrames();
        }
    }

    /** Frame: FE DC BA | flags | opcode | len u16 | sn | [status] | payload | EF (len from sn to before EF). */
    private void parseFrames() {
        byte[] b = rx.toByteArray();
        int off = 0;
        while (b.length - off >= 8) {
            if ((b[off] & 0xff) != 0xFE || (b[off + 1] & 0xff) != 0xDC || (b[off + 2] & 0xff) != 0xBA) {
                off++;
                continue;
            }
            int total = 8 + (((b[off + 5] & 0xff) << 8) | (b[off + 6] & 0xff));
            if (b.length - off < total) break;
            if ((b[off + total - 1] & 0xff) != 0xEF) {
                off++;
                continue;
            }
            int flags = b[off + 3] & 0xff;
            if ((flags & 0x80) == 0) { // the phone's replies to our pushes need nothing
                speaker.onCommand(flags, b[off + 4] & 0xff, b[off + 7] & 0xff,
                        Arrays.copyOfRange(b, off + 8, off + total - 1));
            }
            off += total;
        }
        rx.reset();
        rx.write(b, off, b.length - off);
    }

    static byte[] frame(int flags, int op, int sn, int status, byte[] payload) {
        int len = 1 + (status >= 0 ? 1 : 0) + payload.length;
        byte[] head = status >= 0
                ? new byte[]{(byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) flags, (byte) op, (byte) (len >> 8), (byte) len, (byte) sn, (byte) status}
                : new byte[]{(byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) flags, (byte) op, (byte) (len >> 8), (byte) len, (byte) sn};
        return StandInSpeaker.cat(head, payload, new byte[]{(byte) 0xEF});
    }

    void send(byte[] frame) {
        if (authStep == 3) notifyRaw(frame);
    }

    /** Notifies the phone later on the main looper, in MTU - 3 chunks. */
    private void notifyRaw(final byte[] data) {
        final BluetoothGatt g = gatt;
        if (g == null) return;
        main.post(() -> {
            if (g != gatt) return;
            int block = mtu - 3;
            for (int i = 0; i < data.length; i += block) {
                notifyCh.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + block)));
                app.onCharacteristicChanged(g, notifyCh);
            }
        });
    }
}

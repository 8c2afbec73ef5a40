package com.jieli.host;

import android.bluetooth.BluetoothDevice;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

// What the tests of the connected screens share: the user's way to the speaker.
public final class SpeakerTests {
    private SpeakerTests() {
    }

    /** Scans with the app's BluetoothClient and connects to the first speaker found. */
    public static void connectFirstFound() {
        final List<BluetoothDevice> found = new ArrayList<>();
        BluetoothEventCallbackImpl scan = new BluetoothEventCallbackImpl() {
            @Override
            public void onDiscovery(BluetoothDevice device) {
                found.add(device);
            }
        };
        BluetoothClient.getInstance().registerEventListener(scan);
        BluetoothClient.getInstance().startScan();
        // Up to 20 rounds of 100 ms looper time (2 s), stopping once a device is found.
        for (int i = 0; i < 20 && found.isEmpty(); i++) idle(100);
        // Unregistered before connecting, so later discoveries no longer add to the list.
        BluetoothClient.getInstance().unregisterEventListener(scan);
        // If nothing was found in that time, get(0) throws IndexOutOfBoundsException.
        BluetoothClient.getInstance().connectToDevice(found.get(0));
        // 3000 ms of looper time for the connection and the exchanges that follow it.
        idle(3000);
    }

    public static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

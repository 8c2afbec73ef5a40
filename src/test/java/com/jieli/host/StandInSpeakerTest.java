/*
 * Exercises the app's BluetoothClient singleton against a StandInSpeaker that setUp powers on and
 * tearDown powers off, while a listener on the client records each connection status and each
 * discovered device. Most tests go through connect(): it scans, waits for one discovery, connects
 * to it and advances the main looper by three seconds. They then check the client's DeviceInfo and
 * the recorded statuses, or what the speaker received through getCommands and its getters. The
 * device-screen test instead drives the real activities and reads the list rows, toasts and status
 * icons.
 */
package com.jieli.host;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.ac692x_case.common.bluetooth.DeviceInfo;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.CommandBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import renteto.jieli.com.jingbode.ContainerActivity;
import renteto.jieli.com.jingbode.MainActivity;
import renteto.jieli.com.jingbode.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Scan, connection and command replies through the app's own BluetoothClient, against the stand-in speaker.
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class StandInSpeakerTest {
    /**
     * A new speaker for each test, since JUnit creates a fresh test instance per test method.
     */
    private final StandInSpeaker speaker = new StandInSpeaker();
    /**
     * Statuses in arrival order; the tests read 1 after a successful connection, 2 after a failed
     * authentication and 0 after a disconnect.
     */
    private final List<Integer> connection = new ArrayList<>();
    private final List<BluetoothDevice> found = new ArrayList<>();
    /**
     * getInstance returns the same client across tests, so the listener must be unregistered in
     * tearDown or it would keep recording into an old test's lists.
     */
    private BluetoothClient client;
    private final BluetoothEventCallbackImpl events = new BluetoothEventCallbackImpl() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            connection.add(status);
        }

        @Override
        public void onDiscovery(BluetoothDevice device) {
            found.add(device);
        }
    };

    @Before
    public void setUp() {
        speaker.powerOn();
        client = BluetoothClient.getInstance();
        client.registerEventListener(events);
    }

    @After
    public void tearDown() {
        // The speaker powers off and the looper runs 500 ms before the listener is removed, so
        // events caused by the power-off are delivered first.
        speaker.powerOff();
        idle(500);
        client.unregisterEventListener(events);
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Makes up to 100 rounds of 20 ms real sleep plus 100 ms of looper time. The scan runs on a
     * thread, so looper time alone cannot let it progress. The closing check demands exactly count
     * devices, so an extra discovery fails too.
     */
    private void awaitFound(int count) {
        for (int i = 0; i < 100 && found.size() < count; i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L); // real time for the screen's scan thread
            idle(100);
        }
        assertEquals(count, found.size());
    }

    private void connect() {
        client.startScan();
        awaitFound(1);
        client.connectToDevice(found.get(0));
        idle(3000);
    }

    @Test
    public void deviceScreenScansConnectsAndDisconnects() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.ibtn_home_device).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The Intent captured from the click is launched by hand, because the test runner records
        // started activities without creating them.
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        awaitFound(1); // the screen starts its scan on a thread
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_searching_tip).getVisibility());
        RecyclerView list = activity.findViewById(R.id.rc_device_list);
        assertEquals(StandInSpeaker.NAME, ((TextView) row(list).findViewById(R.id.tv_device_name)).getText().toString());
        // Refresh scans again, so the same speaker is reported a second time, yet the list still
        // holds one row: duplicates are not added.
        activity.findViewById(R.id.tv_device_list_refresh).performClick();
        awaitFound(2);
        assertEquals(1, list.getAdapter().getItemCount());

        // A click on a disconnected row opens the "connet_to_ble" fragment; after 3 s the fragment
        // is gone, the success toast shows and the icon is the selected one.
        row(list).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("connet_to_ble"));
        idle(3000);
        assertEquals(activity.getString(R.string.bt_connect_successed), ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("connet_to_ble"));
        assertEquals(R.mipmap.ic_device_sel, statusIcon(list));

        // A click on the row of the connected speaker disconnects it.
        row(list).performClick();
        idle(1000);
        assertEquals(activity.getString(R.string.bt_connect_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_device_normal, statusIcon(list));
        activity.findViewById(R.id.tv_device_list_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Forces a measure and layout at a fixed size so the RecyclerView creates its child views,
     * then returns the first row.
     */
    private static View row(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0);
    }

    private static int statusIcon(RecyclerView list) {
        ImageView icon = row(list).findViewById(R.id.iv_device_status);
        // Compares icons by the resource id the drawable was created from, read through its
        // shadow.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startingAgainReconnectsToTheLastSpeaker() {
        connect();
        RuntimeEnvironment.getApplication().onCreate(); // a new process: fresh singletons, fastConnect
        idle(3000);
        assertTrue(BluetoothClient.getInstance().isConnected());
        assertEquals(StandInSpeaker.BLE_MAC, BluetoothClient.getInstance().getConnectedDevice().getAddress());
    }

    @Test
    public void connectFillsDeviceInfoThenSyncsTimeAndAlarms() {
        connect();
        assertEquals(StandInSpeaker.BLE_MAC, found.get(0).getAddress());
        // Status 1 must appear among the recorded statuses; statuses from the power-on or the scan
        // may come before it.
        assertTrue(connection.contains(1));
        DeviceInfo info = client.getDeviceInfo();
        assertEquals(10, info.getVolume());
        assertEquals(32, info.getMaxVolume());
        assertEquals(80, info.getBattery());
        assertEquals(0x1F, info.getFunctionMask());
        assertNotNull(speaker.getSyncedTime());
        assertEquals("Wake", info.getAlarmListInfo().getAlarmBeans().get(0).getName());
    }

    @Test
    public void disconnectReportsZero() {
        connect();
        client.disconnectDevice();
        idle(1000);
        // Only the last status counts, since statuses from the connection come earlier in the
        // list.
        assertEquals(0, (int) connection.get(connection.size() - 1));
        assertTrue(!speaker.isConnected());
    }

    @Test
    public void wrongAuthFailsWithTwoAndNothingElse() {
        speaker.setAnswerAuthWrongly(true);
        connect();
        // A wrong authentication answer gives status 2, never 1, and the speaker records no
        // commands at all afterwards.
        assertTrue(connection.contains(2));
        assertTrue(!connection.contains(1));
        assertTrue(speaker.getCommands().isEmpty());
    }

    @Test
    public void deviceInfoFollowsTheSpeakersOwnChanges() {
        connect();
        // The speaker changes its own state; within 500 ms the client's DeviceInfo follows,
        // without the test sending any request.
        speaker.setVolume(20);
        speaker.setBattery(55);
        idle(500);
        assertEquals(20, client.getDeviceInfo().getVolume());
        assertEquals(55, client.getDeviceInfo().getBattery());
    }

    @Test
    public void smallMtuAsksForTargetInfoOnce() {
        // The MTU is set before connect. Afterwards the count is of recorded commands whose first
        // byte is 0x01, which this test treats as target-info requests.
        client.getJLBtManager().getBluetoothOption().setMtu(20);
        connect();
        int asks = 0;
        for (byte[] c : speaker.getCommands()) if (c[0] == 0x01) asks++;
        assertEquals(1, asks);
        assertTrue(connection.contains(1));
    }

    @Test
    public void busyAnswerIsRetried() {
        connect();
        final List<Integer> status = new ArrayList<>();
        // Only the first set-volume gets a busy answer. The callback still fires just once, with
        // status 0, and the speaker records two 0x08 commands: the first try and one resend.
        speaker.answerBusyOnce();
        client.sendCommandAsync(CommandBuilder.buildSetVolumeCmd(5), new Callback(status));
        idle(2000);
        assertEquals(1, status.size());
        assertEquals(0, (int) status.get(0));
        assertEquals(5, speaker.getVolume());
        int sets = 0;
        for (byte[] c : speaker.getCommands()) if (c[0] == 0x08) sets++;
        assertEquals(2, sets);
    }

    @Test
    public void silenceEndsInOnErrCode() {
        connect();
        final List<Integer> status = new ArrayList<>();
        // With the speaker silent, the command never gets a reply; within 3 s the callback gets
        // exactly one onErrCode, recorded as -1.
        speaker.setSilent(true);
        client.sendCommandAsync(CommandBuilder.buildSetVolumeCmd(5), new Callback(status));
        idle(3000);
        assertEquals(1, status.size());
        assertEquals(-1, (int) status.get(0));
    }

    /** Records each reply's status, -1 for onErrCode. */
    private static class Callback implements CommandCallback {
        /**
         * Shared with the test that built this Callback, which reads it after idling.
         */
        private final List<Integer> status;

        Callback(List<Integer> status) {
            this.status = status;
        }

        @Override
        public void onCommandResponse(CommandBase cmd) {
            status.add(cmd.getStatus());
        }

        @Override
        public void onErrCode(BaseError error) {
            status.add(-1);
        }
    }
}

// Stand-in for the host phone's system side: MainApplication started in a fresh process on a phone with A2DP/HFP services and a bindable player service.
package com.jieli.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.tool.DataHandler;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.tool.DeviceReConnectManager;
import com.jieli.bluetooth.tool.DeviceStatusManager;
import com.jieli.bluetooth.tool.VoiceManager;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import renteto.jieli.com.jingbode.MainApplication;

import static org.robolectric.Shadows.shadowOf;

public class HostApp extends MainApplication {
    // Robolectric keeps one class loader for all tests: a new process has none of these singletons yet
    private static final Class<?>[] SINGLETONS = {BluetoothClient.class, JL_BluetoothManager.class,
            DataHandler.class, DeviceStatusManager.class, DeviceAddrManager.class, DeviceReConnectManager.class,
            VoiceManager.class, PlayControlImpl.class, JL_MediaPlayerServiceManager.class, JL_MediaPlayer.class,
            com.jieli.filebrowse.FileBrowseManager.class};

    // an ended process's objects are never finalized here: BluetoothOperationImpl.finalize clears the shared main handler
    private static final List<Object> ENDED_PROCESSES = new ArrayList<>();

    @Override
    public void onCreate() {
        try {
            for (Class<?> c : SINGLETONS) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == c && Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        if (f.get(null) != null) ENDED_PROCESSES.add(f.get(null));
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric has no profile services and binds services to a null binder unless told
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // the system's profile services outlive an app process
        if (!adapter.hasActiveProfileProxy(BluetoothProfile.A2DP)) {
            adapter.setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
            adapter.setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        }
        JL_MediaPlayerService service = Robolectric.buildService(JL_MediaPlayerService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, JL_MediaPlayerService.class), service.onBind(null));
        super.onCreate();
    }
}

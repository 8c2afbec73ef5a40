// Stand-in for loading the maker's native auth library: nothing to load on the host (Robolectric shadow).
package com.jieli.host;

import com.jieli.bluetooth.impl.BluetoothBleConnect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothBleConnect.class)
public class ShadowBluetoothBleConnect {

    @Implementation
    protected static void loadLibrariesOnce(BluetoothBleConnect.LibraryLoader loader) {
    }
}

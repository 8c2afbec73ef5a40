// Stand-in for the maker's native auth library behind BluetoothOperationImpl's natives (Robolectric shadow), using AuthTransform.
package com.jieli.host;

import com.jieli.bluetooth.impl.BluetoothOperationImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothOperationImpl.class)
public class ShadowBluetoothOperationImpl extends ShadowBluetoothBleConnect {
    private byte[] key = AuthTransform.DEFAULT_KEY;

    @Implementation
    protected boolean nativeInit() {
        key = AuthTransform.DEFAULT_KEY;
        return true;
    }

    @Implementation
    protected byte[] getRandomAuthData() {
        return AuthTransform.randomChallenge();
    }

    @Implementation
    protected byte[] getEncryptedAuthData(byte[] authString) {
        return AuthTransform.encrypt(key, authString);
    }

    @Implementation
    protected int setLinkKey(byte[] linkKey) {
        if (linkKey == null || linkKey.length == 0) return -1;
        key = linkKey.clone();
        return 0;
    }
}

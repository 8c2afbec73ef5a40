package com.jieli.bluetooth.constant;

import java.util.UUID;

/**
 * 蓝牙常量: the vendor GATT service and its characteristics (the speaker serves the same).
 */
public class BluetoothConstant {
    /**
     * The write and notification UUIDs below differ from this one only in the last digit of the
     * first group; the CCCD and SPP ones are standard Bluetooth UUIDs.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("4a4c0000-7365-6e73-6f72-000000000000");
    /** phone -> device (write) */
    public static final UUID UUID_WRITE = UUID.fromString("4a4c0001-7365-6e73-6f72-000000000000");
    /** device -> phone (notify) */
    public static final UUID UUID_NOTIFICATION = UUID.fromString("4a4c0002-7365-6e73-6f72-000000000000");
    /** Client characteristic configuration descriptor */
    public static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Serial port profile */
    public static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
}

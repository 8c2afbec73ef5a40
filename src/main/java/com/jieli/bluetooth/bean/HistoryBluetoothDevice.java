/*
 * Record of a previously used device (name, type, address, chip type) that can be passed between
 * Android components as a Parcelable. Equality looks only at the address, so two records with the
 * same address but different names compare equal. writeToParcel and the Parcel constructor must
 * handle the fields in the same order: name, type, address, chipType. toString renders the record
 * as JSON through Gson.
 */
package com.jieli.bluetooth.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;

/**
 * 历史设备
 */
public class HistoryBluetoothDevice implements Parcelable {

    private String name;
    private int type;
    private String address;
    private int chipType;

    public HistoryBluetoothDevice() {
    }

    @Override
    public boolean equals(Object obj) {
        // Only the address is compared: a null argument, a null address on the other record, or a
        // null address on this one all give false.
        HistoryBluetoothDevice history = (HistoryBluetoothDevice) obj;
        return history != null && history.getAddress() != null && history.getAddress().equals(this.address);
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public int getChipType() {
        return chipType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setChipType(int chipType) {
        this.chipType = chipType;
    }

    @Override
    public String toString() {
        // A new Gson instance is built on every call, and Gson leaves out null fields, so a record
        // without a name prints no name key.
        return new GsonBuilder().create().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, or values land
        // in the wrong fields.
        dest.writeString(this.name);
        dest.writeInt(this.type);
        dest.writeString(this.address);
        dest.writeInt(this.chipType);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; if one side is reordered without the other,
     * name and address are swapped, or the ints are.
     */
    protected HistoryBluetoothDevice(Parcel in) {
        this.name = in.readString();
        this.type = in.readInt();
        this.address = in.readString();
        this.chipType = in.readInt();
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<HistoryBluetoothDevice> CREATOR = new Parcelable.Creator<HistoryBluetoothDevice>() {
        @Override
        public HistoryBluetoothDevice createFromParcel(Parcel source) {
            return new HistoryBluetoothDevice(source);
        }

        @Override
        public HistoryBluetoothDevice[] newArray(int size) {
            return new HistoryBluetoothDevice[size];
        }
    };
}

/*
 * A type-tagged attribute whose getData serialises it as a length byte, a type byte, then the
 * payload.
 */
package com.jieli.bluetooth.bean.base;

import java.util.Arrays;

public class AttrBean {
    private byte type;
    private byte[] attrData;

    public byte[] getAttrData() {
        return attrData;
    }

    public byte[] getData() {
        // The length byte counts the type byte plus the payload, e.g. a 3-byte attrData gives a
        // 5-byte array with data[0] = 4. It is cut to one byte, so a 255-byte payload wraps to 0.
        // attrData must be set first.
        byte[] data = new byte[attrData.length + 2];
        data[0] = (byte) (data.length - 1);
        data[1] = type;
        System.arraycopy(attrData, 0, data, 2, attrData.length);
        return data;
    }

    public byte getType() {
        return type;
    }

    public void setAttrData(byte[] attrData) {
        this.attrData = attrData;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "AttrBean{" +
                "type=" + type +
                ", attrData=" + Arrays.toString(attrData) +
                '}';
    }
}

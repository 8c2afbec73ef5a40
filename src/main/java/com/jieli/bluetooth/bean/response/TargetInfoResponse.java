/*
 * Decodes the target-info reply from fixed offsets: single bytes at 0 through 9, two 6-byte
 * addresses at 10 and 16, then three length-prefixed strings starting at 22. Every field is final
 * and set in the constructor, which also stores the raw bytes through setRawData. If the array is
 * shorter than its offsets or length bytes call for, the array access or the String constructor
 * throws and no object is made.
 */
package com.jieli.bluetooth.bean.response;

import com.jieli.bluetooth.bean.base.CommonResponse;

/**
 * 设备信息, parsed from the GetTargetInfo reply (layout in ParseHelper).
 */
public class TargetInfoResponse extends CommonResponse {
    private final int volume, maxVol, quantity, functionMask, platform, sdkType;
    private final int mandatoryUpgradeFlag, edrProfile, edrStatus;
    /**
     * Kept as a signed byte, unlike the other single bytes, which are masked to 0..255.
     */
    private final byte curFunction;
    private final String edrAddr, bleAddr, versionName, protocolVersion, license;

    public TargetInfoResponse(byte[] data) {
        // The raw bytes are stored first, so getRawData returns the whole reply, including any
        // bytes past the license.
        setRawData(data);
        volume = data[0] & 0xff;
        maxVol = data[1] & 0xff;
        quantity = data[2] & 0xff;
        functionMask = data[3] & 0xff;
        curFunction = data[4];
        platform = data[5] & 0xff;
        sdkType = data[6] & 0xff;
        mandatoryUpgradeFlag = data[7] & 0xff;
        edrProfile = data[8] & 0xff;
        edrStatus = data[9] & 0xff;
        edrAddr = mac(data, 10);
        bleAddr = mac(data, 16);
        // Example: a length byte of 5 at index 22 puts versionName in bytes 23 to 27 and moves i
        // to 28, where the protocolVersion length sits.
        int i = 22;
        // The String(byte[], int, int) constructor decodes with the platform default charset.
        versionName = new String(data, i + 1, data[i] & 0xff);
        i += 1 + (data[i] & 0xff);
        protocolVersion = new String(data, i + 1, data[i] & 0xff);
        i += 1 + (data[i] & 0xff);
        // The license is the last field read; no bytes after it are examined.
        license = new String(data, i + 1, data[i] & 0xff);
    }

    /**
     * Formats the six bytes from off as two uppercase hex digits each, joined by colons, for 17
     * characters. The & 0xff keeps a negative byte from printing sign-extended.
     */
    private static String mac(byte[] data, int off) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", data[off + i] & 0xff));
        }
        return sb.toString();
    }

    public int getVolume() {
        return volume;
    }

    public int getMaxVol() {
        return maxVol;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public int getPlatform() {
        return platform;
    }

    public String getLicense() {
        return license;
    }

    public int getFunctionMask() {
        return functionMask;
    }

    public int getSdkType() {
        return sdkType;
    }

    public byte getCurFunction() {
        return curFunction;
    }

    public int getMandatoryUpgradeFlag() {
        return mandatoryUpgradeFlag;
    }

    public String getEdrAddr() {
        return edrAddr;
    }

    public String getBleAddr() {
        return bleAddr;
    }

    public int getEdrProfile() {
        return edrProfile;
    }

    public int getEdrStatus() {
        return edrStatus;
    }

    @Override
    public String toString() {
        return "TargetInfoResponse{volume=" + volume + ", maxVol=" + maxVol + ", quantity=" + quantity +
                ", functionMask=" + functionMask + ", curFunction=" + curFunction + ", platform=" + platform +
                ", sdkType=" + sdkType + ", mandatoryUpgradeFlag=" + mandatoryUpgradeFlag +
                ", edrProfile=" + edrProfile + ", edrStatus=" + edrStatus + ", edrAddr=" + edrAddr +
                ", bleAddr=" + bleAddr + ", versionName=" + versionName +
                ", protocolVersion=" + protocolVersion + ", license=" + license + '}';
    }
}

/*
 * Maps an error sub code to an English message. The switch uses subCode alone, and code appears
 * only in the fallback text.
 */
package com.jieli.bluetooth.constant;

/**
 * 错误码: subCode = (code << 12) | n
 */
public class ErrorCode {

    public static String code2Msg(int code, int subCode) {
        // Example: 12291 is 3 << 12 = 12288 plus 3. This is the pairing-timeout case that
        // tryToUnPair raises as BaseError(3, 12291).
        switch (subCode) {
            case 255: return "cancel waiting for update progress.";
            case 4102: return "un-pair device failed.";
            case 4104: return "Connect edr failed.";
            case 4113: return "removeHistoryDevice failed.";
            case 8193: return "discoverBLEDeviceServices is failed.";
            case 8196: return "no cache classic bluetooth device.";
            case 8197: return "classic bluetooth is connected.";
            case 8198: return "bound device failed.";
            case 12290: return "send cmd failed.";
            case 12291: return "pairing callback timeout.";
            case 12292: return "response is error.";
            case 12294: return "spp write failed.";
            case 20481: return "auth device failed.";
            default: return "unknown error, code : " + code + ", subCode : " + subCode;
        }
    }
}

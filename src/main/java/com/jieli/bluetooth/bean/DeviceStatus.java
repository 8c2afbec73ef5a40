/*
 * Holds the state the SDK keeps for one device: whether it passed auth, the result of the auth
 * step, whether it entered low-power mode, and the last target info reply. It is a plain mutable
 * holder with no checks, so callers may set the fields in any order.
 */
package com.jieli.bluetooth.bean;

import com.jieli.bluetooth.bean.response.TargetInfoResponse;

/**
 * 设备状态: auth, auth step result, low-power mode and the target info of one device.
 */
public class DeviceStatus {
    /**
     * All three flags start false until a setter changes them.
     */
    private boolean isAuth;
    private boolean authProgressResult;
    private boolean enterLowPowerMode;
    /**
     * Null until a target info reply is stored with setTargetInfo.
     */
    private TargetInfoResponse targetInfo;

    public boolean isAuth() {
        return isAuth;
    }

    public void setAuth(boolean auth) {
        isAuth = auth;
    }

    public boolean isAuthProgressResult() {
        return authProgressResult;
    }

    public void setAuthProgressResult(boolean authProgressResult) {
        this.authProgressResult = authProgressResult;
    }

    public boolean isEnterLowPowerMode() {
        return enterLowPowerMode;
    }

    public void setEnterLowPowerMode(boolean enterLowPowerMode) {
        this.enterLowPowerMode = enterLowPowerMode;
    }

    public TargetInfoResponse getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(TargetInfoResponse targetInfo) {
        this.targetInfo = targetInfo;
    }

    @Override
    public String toString() {
        return "DeviceStatus{isAuth=" + isAuth + ", authProgressResult=" + authProgressResult
                + ", enterLowPowerMode=" + enterLowPowerMode + ", targetInfo=" + targetInfo + '}';
    }
}

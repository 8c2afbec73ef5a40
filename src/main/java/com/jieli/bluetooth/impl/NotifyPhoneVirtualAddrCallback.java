/*
 * Logs the reply, or the error, for the phone virtual-address notice; neither outcome changes any
 * state or retries.
 */
package com.jieli.bluetooth.impl;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.JL_Log;

/**
 * 通知设备手机虚拟地址回调
 */
class NotifyPhoneVirtualAddrCallback implements CommandCallback {
    /**
     * Both callbacks read impl.TAG, so impl has to be set before a response or error arrives.
     */
    BluetoothOperationImpl impl;


    @Override
    public void onCommandResponse(CommandBase cmd) {
        JL_Log.w(impl.TAG, "-notifyPhoneVirtualAddr- onCommandResponse : " + cmd);
    }

    @Override
    public void onErrCode(BaseError error) {
        JL_Log.w(impl.TAG, "-notifyPhoneVirtualAddr- onErrCode : " + error);
    }
}

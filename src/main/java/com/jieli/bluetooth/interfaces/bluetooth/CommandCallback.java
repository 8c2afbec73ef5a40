/*
 * Reply callback for one sent command: it receives the answered command itself, or a BaseError on
 * failure.
 */
package com.jieli.bluetooth.interfaces.bluetooth;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;

/**
 * 命令回复回调
 */
public interface CommandCallback {
    void onCommandResponse(CommandBase cmd);

    void onErrCode(BaseError error);
}

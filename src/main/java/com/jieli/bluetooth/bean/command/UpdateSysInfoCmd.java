/*
 * Command 0x09 carries only a parameter, the function group and attribute list pushed by the
 * device, and declares no response type.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;

/**
 * 设备推送的属性变化 (opcode 0x09, device to phone).
 */
public class UpdateSysInfoCmd extends CommandWithParam<UpdateSysInfoParam> {

    public UpdateSysInfoCmd(UpdateSysInfoParam param) {
        super(0x09, "UpdateSysInfoCmd", param);
    }
}

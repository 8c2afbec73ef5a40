/*
 * Command 0x07 sends a GetSysInfoParam, which holds a function byte and an attribute mask, and
 * expects a SysInfoResponse.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.parameter.GetSysInfoParam;
import com.jieli.bluetooth.bean.response.SysInfoResponse;

/**
 * 获取系统信息 (opcode 0x07).
 */
public class GetSysInfoCmd extends CommandWithParamAndResponse<GetSysInfoParam, SysInfoResponse> {

    public GetSysInfoCmd(GetSysInfoParam param) {
        super(0x07, "GetSysInfoCmd", param);
    }
}

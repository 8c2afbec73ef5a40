/*
 * Command 0x01 sends a GetTargetInfoParam field mask and expects a TargetInfoResponse, which is
 * decoded from fixed byte offsets.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.parameter.GetTargetInfoParam;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;

/**
 * 获取设备信息 (opcode 0x01).
 */
public class GetTargetInfoCmd extends CommandWithParamAndResponse<GetTargetInfoParam, TargetInfoResponse> {

    public GetTargetInfoCmd(GetTargetInfoParam param) {
        super(0x01, "GetTargetInfoCmd", param);
    }
}

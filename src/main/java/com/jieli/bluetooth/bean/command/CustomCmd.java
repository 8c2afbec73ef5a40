/*
 * Declares the custom command with opcode 0xFF. It sends a CustomParam and expects a
 * CustomResponse, and uses a fixed name for logs.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.bean.response.CustomResponse;

/**
 * 自定义命令 (opcode 0xFF), both directions.
 */
public class CustomCmd extends CommandWithParamAndResponse<CustomParam, CustomResponse> {

    public CustomCmd(CustomParam param) {
        super(0xFF, "CustomCmd", param);
    }
}

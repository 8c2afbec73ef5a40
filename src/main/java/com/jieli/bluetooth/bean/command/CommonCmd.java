package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;

/**
 * 通用命令: an opcode with optional param bytes; the reply bytes are the response's raw data.
 */
public class CommonCmd extends CommandWithParamAndResponse<BaseParameter, CommonResponse> {

    /**
     * param may be null for opcodes that send no param bytes, as the 0x03 and 0x04 commands do.
     */
    public CommonCmd(int opCode, String name, BaseParameter param) {
        super(opCode, name, param);
    }
}

/*
 * A reply that adds an extended opcode to the raw bytes kept by BaseResponse.
 */
package com.jieli.bluetooth.bean.base;

import java.util.Arrays;

/**
 * 通用命令响应
 */
public class CommonResponse extends BaseResponse {
    /**
     * 扩展指令操作码. >0有效
     */
    private int xmOpCode;

    public int getXmOpCode() {
        return xmOpCode;
    }

    public void setXmOpCode(int xmOpCode) {
        this.xmOpCode = xmOpCode;
    }

    @Override
    public String toString() {
        return "CommonResponse{" +
                "rawData=" + Arrays.toString(getRawData()) +
                "xmOpCode=" + xmOpCode +
                '}';
    }
}

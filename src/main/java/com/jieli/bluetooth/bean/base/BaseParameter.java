/*
 * The parameter payload of a command, with an optional extended opcode that getParamData places
 * before the bytes.
 */
package com.jieli.bluetooth.bean.base;

import java.util.Arrays;

/**
 * 基本命令的参数
 */
public class BaseParameter {
    /**
     * 扩展指令操作码. >0有效
     */
    private int xmOpCode;

    /**
     * 参数数据内容
     */
    private byte[] paramData;

    public byte[] getParamData() {
        // Gives null when paramData is unset, even if xmOpCode is set. With xmOpCode > 0 a new
        // array one byte longer is built with the opcode first, e.g. xmOpCode 3 and {1, 2} give
        // {3, 1, 2}. Otherwise the result is a plain copy. Only the low 8 bits of xmOpCode are
        // kept.
        byte[] data = null;
        if (paramData != null) {
            int len = paramData.length;
            data = new byte[(xmOpCode > 0 ? len + 1 : len)];
            int index = 0;
            if (xmOpCode > 0) {
                byte[] sub = new byte[]{(byte) xmOpCode};
                System.arraycopy(sub, 0, data, 0, sub.length);
                index = sub.length;
            }
            System.arraycopy(paramData, 0, data, index, paramData.length);
        }
        return data;
    }

    public int getXmOpCode() {
        return xmOpCode;
    }

    public void setParamData(byte[] paramData) {
        this.paramData = paramData;
    }

    public void setXmOpCode(int xmOpCode) {
        this.xmOpCode = xmOpCode;
    }

    @Override
    public String toString() {
        return "BaseParameter{" +
                "xmOpCode=" + xmOpCode +
                ", paramData=" + Arrays.toString(paramData) +
                '}';
    }
}

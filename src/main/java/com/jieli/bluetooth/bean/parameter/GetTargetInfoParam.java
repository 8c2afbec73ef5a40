package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * 获取设备信息参数: the field mask as 4 bytes big-endian (-1 = all fields).
 */
public class GetTargetInfoParam extends BaseParameter {

    public GetTargetInfoParam(int mask) {
        // Example: mask -1 gives FF FF FF FF; mask 0x0102 gives 00 00 01 02.
        setParamData(new byte[]{(byte) (mask >> 24), (byte) (mask >> 16), (byte) (mask >> 8), (byte) mask});
    }
}

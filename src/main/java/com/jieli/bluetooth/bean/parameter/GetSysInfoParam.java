package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * 获取系统信息参数: function (1 music, 2 RTC, 3 AUX, 4 FM, -1 public) and the attribute type
 * mask (bit n = type n) as 4 bytes big-endian.
 */
public class GetSysInfoParam extends BaseParameter {

    public GetSysInfoParam(byte function, int mask) {
        // Example: function 1, mask 0x00000006 (types 1 and 2) gives bytes 01 00 00 00 06;
        // function -1 goes out as FF.
        setParamData(new byte[]{function, (byte) (mask >> 24), (byte) (mask >> 16), (byte) (mask >> 8), (byte) mask});
    }
}

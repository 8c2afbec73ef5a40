/*
 * Reply to a system info request: the function group byte and the attributes reported for it, both
 * set once. Unlike TargetInfoResponse it does no parsing, because its constructor takes values
 * that were already split apart.
 */
package com.jieli.bluetooth.bean.response;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.CommonResponse;

import java.util.List;

/**
 * 系统信息回复: function group and its attributes.
 */
public class SysInfoResponse extends CommonResponse {
    private final byte function;
    /**
     * The list is kept by reference, so later changes to it by the caller show here.
     */
    private final List<AttrBean> attrs;

    public SysInfoResponse(byte function, List<AttrBean> attrs) {
        this.function = function;
        this.attrs = attrs;
    }

    public byte getFunction() {
        return function;
    }

    public List<AttrBean> getAttrs() {
        return attrs;
    }

    @Override
    public String toString() {
        return "SysInfoResponse{function=" + function + ", attrs=" + attrs + '}';
    }
}

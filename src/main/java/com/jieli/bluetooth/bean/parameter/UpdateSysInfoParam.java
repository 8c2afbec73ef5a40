/*
 * Holds one attribute update pushed by the device: the function group byte and that group's
 * attribute list, both fixed at construction. Unlike the other parameters it sets no param bytes,
 * so it only carries values that were already decoded.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseParameter;

import java.util.List;

/**
 * 设备推送的属性变化: function group and its attributes.
 */
public class UpdateSysInfoParam extends BaseParameter {
    private final byte function;
    /**
     * Stored as given; the caller's list is shared, not copied.
     */
    private final List<AttrBean> attrBeanList;

    public UpdateSysInfoParam(byte function, List<AttrBean> attrBeanList) {
        this.function = function;
        this.attrBeanList = attrBeanList;
    }

    public byte getFunction() {
        return function;
    }

    public List<AttrBean> getAttrBeanList() {
        return attrBeanList;
    }

    @Override
    public String toString() {
        return "UpdateSysInfoParam{function=" + function + ", attrs=" + attrBeanList + '}';
    }
}

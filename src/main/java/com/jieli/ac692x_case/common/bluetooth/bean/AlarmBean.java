/*
 * Models one device alarm (index, name, hour, minute, repeat byte, bell, on/off flag and a
 * reserved string), turns its repeat byte into a readable label, and packs one or more alarms into
 * an AttrBean of type 0x01. In the repeat byte, bit 0 is tested on its own, and bits 1 to 7 map in
 * order to the seven day labels in descs.
 */
package com.jieli.ac692x_case.common.bluetooth.bean;

import com.jieli.bluetooth.bean.base.AttrBean;

import java.util.ArrayList;
import java.util.List;

public class AlarmBean {
    private byte index;
    private String name;
    private byte hour;
    private byte min;
    private byte repeatMode;
    private String bell;
    private boolean open;
    private String reserved;


    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }


    public void setBell(String bell) {
        this.bell = bell;
    }

    public String getBell() {
        return bell;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMin() {
        return min;
    }

    public void setMin(byte min) {
        this.min = min;
    }

    public void setRepeatMode(byte repeatMode) {
        this.repeatMode = repeatMode;
    }

    public byte getRepeatMode() {
        return repeatMode;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public String getReserved() {
        return reserved;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte getIndex() {
        return index;
    }

    /**
     * Builds a new bean with every field copied; the Strings are shared, which Java's immutable
     * Strings make harmless.
     */
    public AlarmBean copy() {
        AlarmBean alarmBean = new AlarmBean();
        alarmBean.setIndex(getIndex());
        alarmBean.setHour(getHour());
        alarmBean.setMin(getMin());
        alarmBean.setName(getName());
        alarmBean.setRepeatMode(getRepeatMode());
        alarmBean.setBell(getBell());
        alarmBean.setReserved(getReserved());
        alarmBean.setOpen(isOpen());
        return alarmBean;
    }


    @Override
    public String toString() {
        return "AlarmBean{" +
                "index=" + index +
                ", name='" + name + '\'' +
                ", hour=" + hour +
                ", min=" + min +
                ", repeatMode=" + repeatMode +
                ", bell='" + bell + '\'' +
                ", open='" + open + '\'' +
                ", reserved='" + reserved + '\'' +
                '}';
    }


    public static String getRepeatDesc(AlarmBean alarmBean) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xFF reads the byte as 0–255; without it, 0xFE would sign-extend to -2 and
        // never match the check below.
        int repeatMode = alarmBean.getRepeatMode() & 0xFF;
        String[] descs = new String[]{"一", "二", "三", "四", "五", "六", "日"};
        // Checks run in order: 0 gives an empty label, then any value with bit 0 set gives the
        // once label, then exactly 0xFE gives the all label; only the values that remain list
        // days.
        if (repeatMode == 0x00) {
            builder.append("");
        } else if ((repeatMode & 0x01) == 0x01) {
            builder.append("单次");
        } else if (repeatMode == 0xFE) {
            builder.append("全部");
        } else {
            builder.append("周");
            // Each set bit i from 1 to 7 appends descs[i - 1] and a space; for 0x06 (bits 1 and 2)
            // the builder holds "周一 二 ", which the trim and replace turn into "周一、二".
            for (int i = 1; i < 8; i++) {
                if (((repeatMode >> i) & 0x01) == 0x01) {
                    builder.append(descs[i - 1]);
                    builder.append(" ");
                }
            }
        }
        return builder.toString().trim().replace(" ", "、");
    }

    /**
     * Uses the same bit layout as getRepeatDesc but different cases: 0 means once, bit 0 set means
     * every day, and exactly 0x3E (bits 1 to 5) gives the Monday-to-Friday label. 0xFE is not
     * special here, so it lists all seven days.
     */
    public static String getRepeatDescsModify(AlarmBean alarmBean) {
        StringBuilder builder = new StringBuilder();
        int repeatMode = alarmBean.getRepeatMode() & 0xFF;
        String[] descs = new String[]{"一", "二", "三", "四", "五", "六", "日"};
        if (repeatMode == 0x00) {
            builder.append("单次");
        } else if ((repeatMode & 0x01) == 0x01) {
            builder.append("每天");
        } else if (repeatMode == 0x3E) {
            builder.append("周一到周五");
        } else {
            builder.append("周");
            for (int i = 1; i < 8; i++) {
                if (((repeatMode >> i) & 0x01) == 0x01) {
                    builder.append(descs[i - 1]);
                    builder.append(" ");
                }
            }
        }
        return builder.toString().trim().replace(" ", "、");
    }

    public static AttrBean toAttrbean(AlarmBean alarmBean, boolean indexOnly) {
        List<AlarmBean> list = new ArrayList<>();
        list.add(alarmBean);
        return toAttrbean(list, indexOnly);
    }

    public static AttrBean toAttrbean(List<AlarmBean> lists, boolean indexOnly) {
        AttrBean attrBean = new AttrBean();
        attrBean.setType((byte) 0x01);
        byte[] attrData;
        int index = 2;
        if (indexOnly) {
            //1 byte flag, 1 byte count, then one index byte per alarm
            attrData = new byte[2 + lists.size()];
            attrData[0] = (byte) 0x01;
            // The count is cast to a byte, so a list of more than 255 alarms wraps around.
            attrData[1] = (byte) lists.size();
            for (AlarmBean item : lists) {
                attrData[index] = item.getIndex();
                index++;
            }
        } else {
            // Records vary in length because of the name, so bytes are gathered in a list first
            // and copied into an array of the final size afterwards.
            List<Byte> bytes = new ArrayList<>();

            for (AlarmBean item : lists) {
                bytes.add(item.getIndex());
                bytes.add((byte) (item.isOpen() ? 0x01 : 0x00));
                bytes.add(item.getRepeatMode());
                bytes.add(item.getHour());
                bytes.add(item.getMin());
                // Uses the platform default charset, and a null name throws NullPointerException.
                // Each record is index, on/off (1 or 0), repeat, hour, minute, name length, then
                // the name bytes; for index 2, on, repeat 0x3E, 7:30 and name "ab", the whole
                // array is 00 01 02 01 3E 07 1E 02 61 62.
                byte[] name = item.getName().getBytes();
                // The length takes one byte, so a name longer than 255 bytes has its length stored
                // modulo 256.
                bytes.add((byte) name.length);
                for (int i = 0; i < name.length; i++) {
                    bytes.add(name[i]);
                }
            }
            attrData = new byte[2 + bytes.size()];
            attrData[0] = (byte) 0x00;
            attrData[1] = (byte) lists.size();
            for (int i = 0; i < bytes.size(); i++) {
                attrData[2 + i] = bytes.get(i);
            }

        }

        attrBean.setAttrData(attrData);
        return attrBean;
    }
}

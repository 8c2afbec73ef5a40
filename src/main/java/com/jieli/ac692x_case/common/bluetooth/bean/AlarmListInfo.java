/*
 * Holds the speaker's alarms as a list of AlarmBean that stays null until set; toString prints
 * that list through the list's own toString.
 */
package com.jieli.ac692x_case.common.bluetooth.bean;

import java.util.List;

/**
 * The speaker's alarms as one list.
 */
public class AlarmListInfo {
    private List<AlarmBean> alarmBeans;

    public List<AlarmBean> getAlarmBeans() {
        return alarmBeans;
    }

    public void setAlarmBeans(List<AlarmBean> alarmBeans) {
        this.alarmBeans = alarmBeans;
    }

    @Override
    public String toString() {
        // Prints null when no list was set.
        return "AlarmListInfo{alarmBeans=" + alarmBeans + '}';
    }
}

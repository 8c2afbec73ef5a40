package com.jieli.ac692x_case.common.bluetooth.bean;

/**
 * Battery level reported by the speaker.
 */
public class BatteryInfo {
    /**
     * Fixed at construction: there is no setter to change it.
     */
    private int battery;

    public BatteryInfo(int battery) {
        this.battery = battery;
    }

    public int getBattery() {
        return battery;
    }
}

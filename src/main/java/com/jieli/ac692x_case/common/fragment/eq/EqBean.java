package com.jieli.ac692x_case.common.fragment.eq;

/**
 * One EQ preset cell: its name, mode byte (the list position) and icon (0 = none).
 */
public class EqBean {
    private String name;
    /**
     * Compared with EqModeAdapter's selectMode; -1 marks the add entry there.
     */
    private int mode;
    /**
     * A drawable resource id; 0 means no icon.
     */
    private int src;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSrc() {
        return src;
    }

    public void setSrc(int src) {
        this.src = src;
    }
}

/*
 * Immutable holder of one format string, fixed by the constructor and only read afterwards.
 */
package com.jieli.ac692x_case.common.bluetooth.bean;

/**
 * File suffixes the speaker plays.
 */
public class FileFormatInfo {
    private String format;

    public FileFormatInfo(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}

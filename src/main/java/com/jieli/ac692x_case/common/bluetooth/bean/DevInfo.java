package com.jieli.ac692x_case.common.bluetooth.bean;

/**
 * Device info event payload; no fields are read yet.
 */
public class DevInfo {
}

/*
 * Command 0x02 carries the one-byte transport choice in a NotifyCommunicationWayParam; the reply
 * is a CommonResponse.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.parameter.NotifyCommunicationWayParam;

/**
 * 通知设备通讯方式 (opcode 0x02).
 */
public class NotifyCommunicationWayCmd extends CommonCmd {

    public NotifyCommunicationWayCmd(NotifyCommunicationWayParam param) {
        super(0x02, "NotifyCommunicationWayCmd", param);
    }
}

/*
 * Factory for the command objects sent to the speaker. Every builder goes through one of two
 * private helpers. cmd wraps an opcode, a log name and optional payload bytes into a CommonCmd,
 * and sysInfo wraps a function selector and an attribute bitmask into a GetSysInfoCmd. Multi-byte
 * fields are written big-endian, either by hand shifts or through ByteBuffer's default byte order.
 * The builders keep no state.
 */
package com.jieli.bluetooth.utils;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.CommonCmd;
import com.jieli.bluetooth.bean.command.GetSysInfoCmd;
import com.jieli.bluetooth.bean.parameter.GetSysInfoParam;
import com.jieli.filebrowse.bean.PathData;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;

/**
 * Builds the app's commands; opcodes and payloads are listed in ParseHelper.
 */
public class CommandBuilder {
    private static final byte FUN_MUSIC = 1;
    private static final byte FUN_RTC = 2;
    private static final byte FUN_AUX = 3;
    private static final byte FUN_FM = 4;
    private static final byte FUN_PUBLIC = -1;

    /**
     * With no payload bytes the parameter stays null, so a command without arguments carries no
     * parameter object at all rather than an empty one.
     */
    private static CommandBase cmd(int opCode, String name, byte... data) {
        BaseParameter param = null;
        if (data.length > 0) {
            param = new BaseParameter();
            param.setParamData(data);
        }
        return new CommonCmd(opCode, name, param);
    }

    /**
     * function picks the module (music, RTC, AUX, FM or the public set) and mask picks which of
     * its attributes are requested.
     */
    private static GetSysInfoCmd sysInfo(byte function, int mask) {
        return new GetSysInfoCmd(new GetSysInfoParam(function, mask));
    }

    // ---- system info (0x07) ----

    public static GetSysInfoCmd buildGetAlarmCmd() {
        return sysInfo(FUN_RTC, 1 << 1);
    }

    public static GetSysInfoCmd buildGetFmSysInfoCmd(byte mask) {
        // The & 0xff turns a negative byte into its unsigned value: (byte) 0x80 becomes 128
        // instead of -128.
        return sysInfo(FUN_FM, mask & 0xff);
    }

    public static GetSysInfoCmd buildGetPublicSysInfoCmd() {
        // Asks for bits 0, 1, 4, 5 and 6 in one query: 1 + 2 + 16 + 32 + 64 = 115 (0x73).
        return sysInfo(FUN_PUBLIC, 1 | 1 << 1 | 1 << 4 | 1 << 5 | 1 << 6);
    }

    public static GetSysInfoCmd buildGetBrowseFileTypeCmd() {
        // Bit 5 alone, which is also one of the bits in the combined public query.
        return sysInfo(FUN_PUBLIC, 1 << 5);
    }

    public static GetSysInfoCmd buildGetMusicSysInfoCmd(int mask) {
        return sysInfo(FUN_MUSIC, mask);
    }

    public static GetSysInfoCmd buildGetMusicStatusInfoCmd() {
        return sysInfo(FUN_MUSIC, 1);
    }

    public static GetSysInfoCmd buildGetAuxPlayStatueCmd() {
        return sysInfo(FUN_AUX, 1);
    }

    public static GetSysInfoCmd buildGetEqValueCmd() {
        // Bit 4 alone, also part of the combined public query.
        return sysInfo(FUN_PUBLIC, 1 << 4);
    }

    // ---- settings, time and alarms ----

    public static CommandBase buildSyncTimeCmd() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // The year goes high byte first, then low byte. Calendar.MONTH is zero-based, so March (2)
        // is sent as 3. The remaining fields fit in one byte each.
        return cmd(0x05, "SyncTimeCmd", (byte) (year >> 8), (byte) year, (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND));
    }

    public static CommandBase buildSetVolumeCmd(int volume) {
        return cmd(0x08, "SetVolumeCmd", (byte) volume);
    }

    public static CommandBase buildSetEqValueCmd(byte mode, byte[] values) {
        // The payload is the mode byte followed by every band value in order, so its length is
        // values.length + 1.
        byte[] data = new byte[1 + values.length];
        data[0] = mode;
        System.arraycopy(values, 0, data, 1, values.length);
        return cmd(0x0A, "SetEqValueCmd", data);
    }

    public static CommandBase buildSetAlarmCmd(AttrBean alarm) {
        // Set and delete send the same attribute bytes from the alarm; only the opcode differs.
        return cmd(0x0B, "SetAlarmCmd", alarm.getAttrData());
    }

    public static CommandBase buildDelAlarmCmd(AttrBean alarm) {
        return cmd(0x0C, "DelAlarmCmd", alarm.getAttrData());
    }

    public static CommandBase buildStopAlarmCmd() {
        return cmd(0x0D, "StopAlarmCmd");
    }

    // ---- device music ----

    public static CommandBase buildPlayOrPauseCmd() {
        return cmd(0x10, "PlayOrPauseCmd");
    }

    public static CommandBase buildPlayPrevCmd() {
        return cmd(0x11, "PlayPrevCmd");
    }

    public static CommandBase buildPlayNextCmd() {
        return cmd(0x12, "PlayNextCmd");
    }

    public static CommandBase buildNextPlaymodeCmd() {
        return cmd(0x13, "NextPlaymodeCmd");
    }

    public static CommandBase buildSendPathDataCmd(PathData pathData) {
        List<Integer> path = pathData.getPath();
        // Size is 8 fixed bytes (1 read count, 2 start index, 4 device handle, 1 path length) plus
        // 4 bytes per cluster. A two-level path therefore needs 16 bytes.
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * path.size()).put(pathData.getReadNum())
                .putShort(pathData.getStartIndex()).putInt(pathData.getDevHandler()).put((byte) path.size());
        // Clusters follow in path order and fill the buffer exactly, so array() returns no spare
        // bytes.
        for (int cluster : path) b.putInt(cluster);
        return cmd(0x50, "SendPathDataCmd", b.array());
    }

    public static CommandBase buildPlayFileCmd(int devHandler, int cluster) {
        // Device handle, then cluster, 4 bytes each.
        return cmd(0x54, "PlayFileCmd", ByteBuffer.allocate(8).putInt(devHandler).putInt(cluster).array());
    }

    public static CommandBase buildPhoneCallCmd(String number) {
        // getBytes() uses the platform default charset; each digit encodes as one byte.
        return cmd(0x18, "PhoneCallCmd", number.getBytes());
    }

    // ---- restore family ----

    public static CommandBase buildRestoreCmd() {
        return cmd(0x20, "RestoreCmd");
    }

    public static CommandBase buildRestoreModeCmd() {
        return cmd(0x21, "RestoreModeCmd");
    }

    public static CommandBase buildRestorePlayPrevCmd() {
        return cmd(0x22, "RestorePlayPrevCmd");
    }

    public static CommandBase buildRestorePlayNextCmd() {
        return cmd(0x23, "RestorePlayNextCmd");
    }

    public static CommandBase buildRestorePlayCmd() {
        return cmd(0x24, "RestorePlayCmd");
    }

    public static CommandBase buildRestorePauseCmd() {
        return cmd(0x25, "RestorePauseCmd");
    }

    // ---- AUX and FM ----

    public static CommandBase buildSwitchAuxModeCmd() {
        // Both mode switches use opcode 0x06 and send the function selector as their single
        // payload byte: 3 for AUX here, 4 for FM below.
        return cmd(0x06, "SwitchAuxModeCmd", FUN_AUX);
    }

    public static CommandBase buildAuxPlayOrPauseCmd() {
        return cmd(0x30, "AuxPlayOrPauseCmd");
    }

    public static CommandBase buildSwitchFMModeCmd() {
        return cmd(0x06, "SwitchFMModeCmd", FUN_FM);
    }

    public static CommandBase buildFmPlayOrPauseCmd() {
        return cmd(0x40, "FmPlayOrPauseCmd");
    }

    public static CommandBase buildFmPrevFreqCmd() {
        return cmd(0x41, "FmPrevFreqCmd");
    }

    public static CommandBase buildFmNextFreqCmd() {
        return cmd(0x42, "FmNextFreqCmd");
    }

    public static CommandBase buildFmPrevChannelCmd() {
        return cmd(0x43, "FmPrevChannelCmd");
    }

    public static CommandBase buildFmNextChannelCmd() {
        return cmd(0x44, "FmNextChannelCmd");
    }

    public static CommandBase buildFmSelChannelCmd(byte index) {
        return cmd(0x45, "FmSelChannelCmd", index);
    }

    /** mhz e.g. 101.5, sent in 0.1 MHz. */
    public static CommandBase buildFmSelectFreqCmd(float mhz) {
        // Rounding avoids float error in mhz * 10. For example, 101.5 becomes 1015 and is sent as
        // bytes 0x03, 0xF7.
        int freq = Math.round(mhz * 10);
        return cmd(0x46, "FmSelectFreqCmd", (byte) (freq >> 8), (byte) freq);
    }

    public static CommandBase buildFmScanCmd(byte mode) {
        return cmd(0x47, "FmScanCmd", mode);
    }
}

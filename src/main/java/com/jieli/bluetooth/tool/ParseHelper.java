package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.CommandWithParam;
import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.command.CommonCmd;
import com.jieli.bluetooth.bean.command.CustomCmd;
import com.jieli.bluetooth.bean.command.GetSysInfoCmd;
import com.jieli.bluetooth.bean.command.GetTargetInfoCmd;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;
import com.jieli.bluetooth.bean.response.CustomResponse;
import com.jieli.bluetooth.bean.response.SysInfoResponse;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.SDCardBean;
import com.jieli.filebrowse.interfaces.OnFileBrowseCallback;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frame codec of the command link (after auth; the auth bytes are raw, not framed).
 * <pre>
 * Frame: FE DC BA | flags | opcode | len(u16 BE) | sn | [status] | payload | EF
 *   flags bit7 = response frame; bits 0-1 = type (1 param, 2 param+reply, 3 reply only).
 *   len = byte count from sn up to, not including, EF. status only in response frames.
 *   Multi-byte numbers are big-endian. A frame longer than the max communication MTU
 *   (default 4096, setMaxCommunicationMtu) is neither sent nor accepted.
 *   Chunks are appended to a buffer; bytes before FE DC BA are dropped, and a header whose
 *   frame does not end in EF is skipped one byte at a time.
 * Phone commands: the device answers every one with a response frame of the same opcode and sn:
 *   status 0 ok, 3 busy (the app resends after 500 ms), other = failed (unknown opcode: 1).
 *   Reply payload is empty unless given below.
 * Device commands: type 2 = reply expected (the phone answers with a response frame of that
 *   opcode and sn), type 1 = no reply. 0x09 is sent as type 1; 0xFF as type 2.
 *
 * op   name (CommandBuilder)          payload                        reply payload
 * 0x01 GetTargetInfo                  mask u32 (-1 = all)            target info, below
 * 0x02 NotifyCommunicationWay         way (0 BLE, 1 SPP)
 * 0x03 DisconnectClassicBluetooth     -
 * 0x04 NotifyClassicBluetoothWakeUp   -
 * 0x05 SyncTime                       year u16, month 1-12, day, hour, min, sec (phone local time)
 * 0x06 SwitchFunction (Aux/FM mode)   function (3 AUX, 4 FM)
 * 0x07 GetSysInfo                     function, type mask u32        function, attrs
 * 0x08 SetVolume                      volume 0..maxVol
 * 0x09 UpdateSysInfo (device->phone)  function, attrs
 * 0x0A SetEq                          mode, 10 band values (6 + zeros = reset)
 * 0x0B SetAlarm                       0x00, count, (index, open, repeat, hour, min, nameLen, name)...
 * 0x0C DeleteAlarm                    0x01, count, index...
 * 0x0D StopAlarm                      -   (stop the ringing alarm)
 * 0x10/0x11/0x12 Music PlayOrPause/Prev/Next (device storage music)
 * 0x13 Music NextPlaymode             -   (cycle the play mode)
 * 0x18 PhoneCall                      number, ASCII
 * 0x20 Restore, 0x21 RestoreMode (switch mode), 0x22 RestorePlayPrev, 0x23 RestorePlayNext,
 *      0x24 RestorePlay, 0x25 RestorePause: all without payload
 * 0x30 AuxPlayOrPause                 -
 * 0x40 FmPlayOrPause, 0x41 FmPrevFreq, 0x42 FmNextFreq, 0x43 FmPrevChannel, 0x44 FmNextChannel: -
 * 0x45 FmSelChannel                   channel index
 * 0x46 FmSelectFreq                   frequency in 0.1 MHz, u16
 * 0x47 FmScan                         0 full scan, 1 forward, 2 backward, 3 stop
 * 0x50 SendPathData (file browse)     readNum, startIndex u16 (1-based), devHandler u32, depth,
 *                                     cluster u32 x depth (the folders from the root; 0 = the root)
 *      the entries follow as one 0x51 frame; a medium that is not online: status 1
 * 0x51 FileEntries (device->phone)    end (1 = the folder has no more), count,
 *                                     (isFile, cluster u32, devIndex, nameLen, name UTF-8)...
 * 0x52 StorageOnline (device->phone)  count, (index, type, devHandler u32, nameLen, name UTF-8)...;
 *      index 0 USB, 1/2 SD, 4 line-in; type 0 SD, 3 line-in, other USB. Pushed after
 *      GetTargetInfo and whenever it changes
 * 0x53 Busy (device->phone)           busy (1 busy, e.g. starting a file; 0 free)
 * 0x54 PlayFile                       devHandler u32, cluster u32 (switches to function 1)
 *      0x51-0x53 are type 1 and go to BluetoothOption.getFileBrowse(), not to onDeviceCommand.
 * 0xFF Custom (both ways)             [CMD_VOL 0x11 | CMD_MIC 0x12, CMD_READ 1 | CMD_WRITE 2 | CMD_UPDATE 3, values...]
 *      phone read/write: reply any bytes; device pushes [CMD_x, CMD_UPDATE, values...] as type 2:
 *      vol: bass, treble, then at least 1 more byte (the app needs 5+); mic: vol, echo, bass, treble.
 *
 * Target info: volume, maxVol, battery, functionMask (1 BT, 2 music, 4 RTC, 8 AUX, 0x10 FM),
 *   curFunction (1 music, 3 AUX, 4 FM, 22 low power), platform, sdkType, mandatoryUpgradeFlag,
 *   edrProfile (bit7 forces SPP), edrStatus (1 = classic side on), edrAddr (6), bleAddr (6),
 *   then versionName, protocolVersion, license, each as length u8 + ASCII.
 * attrs: TLV list [len, type, data...], len = 1 + data length. By function (type: data):
 *   1 music: 0 status [playing bit0, cur sec u32, total sec u32, play mode, dev index (the
 *     app reads the last byte as MusicStatusInfo.currentDev)]; 1 name [cluster u32,
 *     encoding (1 GBK, else UTF-16LE), name]; 2 play mode [mode]
 *   2 RTC: 1 alarm list [count, (index, open, repeat, hour, min, nameLen, name)...];
 *     pushes only: 2 ringing [bit n = alarm index n]; 3 ringing stopped []
 *   3 AUX: 0 [playing]
 *   4 FM: 0 [playing, channel, freq u16 (0.1 MHz), mode]; 1 [count, (index, freq u16)...]
 *   0xFF public: 0 battery [level]; 1 volume [vol]; 4 EQ [mode, 10 values];
 *     5 file formats [ASCII]; 6 current function [function]
 *   GetSysInfo masks: alarm fn 2 0x02; public 0x73; file formats 0x20; EQ 0x10; music status
 *   fn 1 0x01; AUX fn 3 0x01; music info and FM: the caller's mask.
 * </pre>
 */
public final class ParseHelper {
    private static final byte[] MAGIC = {(byte) 0xFE, (byte) 0xDC, (byte) 0xBA};
    private static final byte END = (byte) 0xEF;
    /**
     * HEAD is the magic (3 bytes) plus flags, opcode and len (2 bytes). sn is counted in len.
     * Frame size is HEAD + len + 1 for EF.
     */
    private static final int HEAD = 7;
    /**
     * volatile so a new limit is seen by the threads that encode and parse.
     */
    private static volatile int maxMtu = 4096;

    private ParseHelper() {
    }

    /**
     * Applies to both encode and frameLength. Frames longer than the new limit are then neither
     * sent nor accepted.
     */
    public static void setMaxCommunicationMtu(int mtu) {
        maxMtu = mtu;
    }

    /** Command frame of cmd, or null if too long. */
    public static byte[] encodeCommand(CommandBase cmd) {
        return encode(cmd, false);
    }

    /** Response frame of cmd (its opcode, sn, status and param data), or null if too long. */
    public static byte[] encodeResponse(CommandBase cmd) {
        return encode(cmd, true);
    }

    private static byte[] encode(CommandBase cmd, boolean response) {
        byte[] payload = paramData(cmd);
        // len counts sn, the status byte for a response, and the payload. For example, a command
        // with a 4-byte payload has len 5 and a 7 + 5 + 1 = 13 byte frame.
        int len = (response ? 2 : 1) + payload.length;
        if (HEAD + len + 1 > maxMtu) return null;
        byte[] f = new byte[HEAD + len + 1];
        System.arraycopy(MAGIC, 0, f, 0, MAGIC.length);
        // Only the two low bits of type are kept. Bit 7 marks a response.
        f[3] = (byte) ((response ? 0x80 : 0) | (cmd.getType() & 0x03));
        // Opcode and sn are truncated to one byte.
        f[4] = (byte) cmd.getId();
        // len is big-endian, high byte first.
        f[5] = (byte) (len >> 8);
        f[6] = (byte) len;
        f[7] = (byte) cmd.getOpCodeSn();
        int i = 8;
        if (response) f[i++] = (byte) cmd.getStatus();
        System.arraycopy(payload, 0, f, i, payload.length);
        f[f.length - 1] = END;
        return f;
    }

    private static byte[] paramData(CommandBase cmd) {
        BaseParameter p = null;
        if (cmd instanceof CommandWithParamAndResponse) {
            p = ((CommandWithParamAndResponse<?, ?>) cmd).getParam();
        } else if (cmd instanceof CommandWithParam) {
            p = ((CommandWithParam<?>) cmd).getParam();
        }
        // No parameter or no data gives an empty payload.
        byte[] data = p == null ? null : p.getParamData();
        return data == null ? new byte[0] : data;
    }

    /** Size of the frame at buf[off..end): 0 = need more bytes, -1 = no frame starts at off. */
    public static int frameLength(byte[] buf, int off, int end) {
        // Checks only the magic bytes present, so FE or FE DC at the end of the buffer waits for
        // more bytes instead of being dropped.
        for (int i = 0; i < MAGIC.length && off + i < end; i++) {
            if (buf[off + i] != MAGIC[i]) return -1;
        }
        // The full header is needed to read len.
        if (end - off < HEAD) return 0;
        int len = ((buf[off + 5] & 0xff) << 8) | (buf[off + 6] & 0xff);
        int total = HEAD + len + 1;
        // len must cover sn, plus the status byte for a response. An oversized len is rejected so
        // a corrupt length cannot make the buffer wait forever.
        if (len < (isResponse(buf, off) ? 2 : 1) || total > maxMtu) return -1;
        if (end - off < total) return 0;
        // A wrong end byte means this is not a frame, and the caller skips one byte.
        return buf[off + total - 1] == END ? total : -1;
    }

    private static boolean isResponse(byte[] buf, int off) {
        return (buf[off + 3] & 0x80) != 0;
    }

    public static boolean isResponse(byte[] frame) {
        return isResponse(frame, 0);
    }

    public static int getOpCode(byte[] frame) {
        return frame[4] & 0xff;
    }

    public static int getOpCodeSn(byte[] frame) {
        return frame[7] & 0xff;
    }

    /** Fills status and, on status 0, the typed response of the request cmd. */
    public static void parseResponse(byte[] frame, CommandBase cmd) {
        // The status byte follows sn at offset 8. frameLength guarantees it exists. The payload
        // runs from 9 to just before EF.
        cmd.setStatus(frame[8] & 0xff);
        // A non-zero status leaves no response object, so the caller sees only the status.
        if (cmd.getStatus() != 0) return;
        byte[] p = Arrays.copyOfRange(frame, 9, frame.length - 1);
        if (cmd instanceof GetTargetInfoCmd) {
            ((GetTargetInfoCmd) cmd).setResponse(new TargetInfoResponse(p));
        } else if (cmd instanceof GetSysInfoCmd) {
            ((GetSysInfoCmd) cmd).setResponse(new SysInfoResponse(p[0], parseAttrs(p, 1)));
        } else if (cmd instanceof CustomCmd) {
            CustomResponse r = new CustomResponse();
            r.setRawData(p);
            ((CustomCmd) cmd).setResponse(r);
        } else if (cmd instanceof CommonCmd) {
            // Commands of other classes get only the status.
            CommonResponse r = new CommonResponse();
            r.setRawData(p);
            ((CommonCmd) cmd).setResponse(r);
        }
    }

    /** A device-originated command: 0x09 UpdateSysInfoCmd, 0xFF CustomCmd, others CommonCmd. */
    public static CommandBase parseCommand(byte[] frame) {
        int op = getOpCode(frame);
        // Command frames have no status byte, so the payload starts right after sn.
        byte[] p = Arrays.copyOfRange(frame, 8, frame.length - 1);
        CommandBase cmd;
        if (op == 0x09) {
            // An empty payload or bad attributes throw, and DataHandler then drops the frame.
            cmd = new UpdateSysInfoCmd(new UpdateSysInfoParam(p[0], parseAttrs(p, 1)));
        } else if (op == 0xFF) {
            CustomParam param = new CustomParam();
            param.setData(p);
            cmd = new CustomCmd(param);
        } else {
            BaseParameter param = new BaseParameter();
            param.setParamData(p);
            cmd = new CommonCmd(op, "DeviceCmd", param);
        }
        // The type is kept so a reply can be sent for type 2.
        cmd.setType(frame[3] & 0x03);
        cmd.setOpCodeSn(getOpCodeSn(frame));
        return cmd;
    }

    /** TLV attributes [len, type, data...] from off to the end of p. */
    public static List<AttrBean> parseAttrs(byte[] p, int off) {
        List<AttrBean> list = new ArrayList<>();
        while (off < p.length) {
            int len = p[off] & 0xff;
            // len counts the type byte, so 0 or a length past the end throws and the whole list is
            // rejected. For example, [3, 1, a, b] gives type 1, data [a, b], and the next
            // attribute starts 4 bytes on.
            if (len < 1 || off + 1 + len > p.length) throw new IllegalArgumentException("bad attr at " + off);
            AttrBean bean = new AttrBean();
            bean.setType(p[off + 1]);
            bean.setAttrData(Arrays.copyOfRange(p, off + 2, off + 1 + len));
            list.add(bean);
            off += 1 + len;
        }
        return list;
    }

    /** True for the device's file-browse frames (0x51 entries, 0x52 storage online, 0x53 busy). */
    public static boolean isFileBrowse(byte[] frame) {
        int op = getOpCode(frame);
        // Response frames with these opcodes are matched to pending commands instead.
        return !isResponse(frame) && op >= 0x51 && op <= 0x53;
    }

    /** Hands a file-browse frame to cb. */
    public static void dispatchFileBrowse(byte[] frame, OnFileBrowseCallback cb) {
        // The view covers the bytes after sn up to, but not including, EF. Reading past it throws
        // BufferUnderflowException, which DataHandler catches.
        ByteBuffer b = ByteBuffer.wrap(frame, 8, frame.length - 9);
        int op = getOpCode(frame);
        if (op == 0x53) {
            cb.onBusy(b.get() != 0);
            return;
        }
        // Only 0x51 has the end byte. The && order reads it only for 0x51, so 0x52 starts at
        // count.
        boolean end = op == 0x51 && b.get() == 1;
        int count = b.get() & 0xff;
        List<FileStruct> files = new ArrayList<>();
        List<SDCardBean> devs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (op == 0x51) {
                boolean isFile = b.get() != 0;
                int cluster = b.getInt();
                byte devIndex = b.get();
                // The FileStruct arguments are isFile, name, devIndex, cluster, not the wire
                // order.
                files.add(new FileStruct(isFile, string(b), devIndex, cluster));
            } else {
                SDCardBean dev = new SDCardBean();
                dev.setIndex(b.get());
                dev.setType(b.get());
                dev.setDevHandler(b.getInt());
                dev.setName(string(b));
                devs.add(dev);
            }
        }
        if (op == 0x51) {
            cb.onFileEntries(files, end);
        } else {
            cb.onOnlineDevChange(devs);
        }
    }

    private static String string(ByteBuffer b) {
        // The name length is one unsigned byte, so a name is at most 255 bytes.
        byte[] s = new byte[b.get() & 0xff];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }
}

// Stand-in speaker for the host: a Bluetooth speaker in range of the Robolectric phone; its state and command handlers.
package com.jieli.host;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Talks to the app only over Bluetooth (SpeakerLink); the wire format is the one in the app's
 * ParseHelper header. Starts in function 1 (music on its USB disk and SD card: SpeakerStorage).
 */
public class StandInSpeaker {
    public static final String NAME = "JL Speaker";
    public static final String BLE_MAC = "C0:DE:5A:00:00:01";
    public static final String EDR_MAC = "C0:DE:5A:00:00:02";
    static final int FN_MUSIC = 1, FN_RTC = 2, FN_AUX = 3, FN_FM = 4, FN_PUBLIC = 0xFF;
    static final int FM_MIN = 875, FM_MAX = 1080;
    private static final int[] STATIONS = {881, 915, 971, 1011, 1057};
    private static final byte[][] EQ_PRESETS = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 3, 1, 0, -1, -1, 0, 2, 3, 4}, {-1, 1, 3, 4, 3, 1, 0, -1, -1, -1},
            {4, 3, 2, 1, 0, 0, 1, 2, 3, 4}, {3, 2, 1, 2, -1, -1, 0, 1, 2, 3}, {-1, 0, 1, 2, 3, 2, 1, 0, -1, -2}};
    private static final byte[] EMPTY = {};

    private final SpeakerLink link = new SpeakerLink(this);
    private final SpeakerStorage storage = new SpeakerStorage(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> pending = new ArrayList<>();
    private final List<byte[]> commands = new ArrayList<>();
    private int sn;
    private boolean silent, busyOnce;

    private int volume = 10, maxVol = 32, battery = 80, function = FN_MUSIC;
    private String syncedTime;
    private boolean auxPlaying, fmPlaying, scanAll;
    private int scanDir, scanPos;
    private int eqMode;
    private byte[] eq = EQ_PRESETS[0].clone();
    private final byte[] customEq = new byte[10];
    private int fmFreq = 1011;
    private final List<Integer> channels = new ArrayList<>();
    private int bass = 16, treble = 16;
    private final int[] mic = {16, 8, 16, 16}; // vol, echo, bass, treble
    private final TreeMap<Integer, byte[]> alarms = new TreeMap<>(); // index -> [index, open, repeat, hour, min, nameLen, name]
    private int ringing;

    public StandInSpeaker() {
        byte[] name = "Wake".getBytes();
        alarms.put(0, cat(new byte[]{0, 1, 0x1F, 7, 30, (byte) name.length}, name));
    }

    /** Advertises and accepts connections. */
    public StandInSpeaker powerOn() {
        link.powerOn();
        return this;
    }

    /** Drops the link (the phone sees STATE_DISCONNECTED) and stops advertising. */
    public void powerOff() {
        main.removeCallbacks(scanStep);
        storage.stop();
        link.powerOff();
    }

    public boolean isConnected() {
        return link.isConnected();
    }

    public void setAnswerAuthWrongly(boolean wrong) {
        link.wrongAuth = wrong;
    }

    /** Silent: commands are received but never answered. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The next command is answered with status 3 (busy). */
    public void answerBusyOnce() {
        busyOnce = true;
    }

    // ---- the speaker's own buttons ----

    public void setVolume(int v) {
        volume = Math.max(0, Math.min(maxVol, v));
        push(FN_PUBLIC, attr(1, volume));
        flush();
    }

    public void setBattery(int level) {
        battery = level;
        push(FN_PUBLIC, attr(0, battery));
        flush();
    }

    public void ringAlarm(int index) {
        ringing |= 1 << index;
        push(FN_RTC, attr(2, ringing));
        flush();
    }

    // ---- what a test reads ----

    public int getVolume() {
        return volume;
    }

    public int getMaxVolume() {
        return maxVol;
    }

    public int getBattery() {
        return battery;
    }

    public int getFunction() {
        return function;
    }

    public int getEqMode() {
        return eqMode;
    }

    public byte[] getEqValues() {
        return eq.clone();
    }

    /** FM frequency in 0.1 MHz. */
    public int getFmFreq() {
        return fmFreq;
    }

    public boolean isFmPlaying() {
        return fmPlaying;
    }

    public List<Integer> getFmChannels() {
        return new ArrayList<>(channels);
    }

    public boolean isAuxPlaying() {
        return auxPlaying;
    }

    public boolean isMusicPlaying() {
        return storage.isPlaying();
    }

    public SpeakerStorage getStorage() {
        return storage;
    }

    public int getBass() {
        return bass;
    }

    public int getTreble() {
        return treble;
    }

    /** Mic vol, echo, bass, treble. */
    public int[] getMicValues() {
        return mic.clone();
    }

    /** "yyyy-MM-dd HH:mm:ss" from the last SyncTime, or null. */
    public String getSyncedTime() {
        return syncedTime;
    }

    public int getAlarmCount() {
        return alarms.size();
    }

    /** The phone's commands received so far, each as [opcode, payload...]. */
    public List<byte[]> getCommands() {
        return new ArrayList<>(commands);
    }

    /** Payload of the last command with this opcode, or null. */
    public byte[] lastCommand(int op) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            byte[] c = commands.get(i);
            if ((c[0] & 0xff) == op) return java.util.Arrays.copyOfRange(c, 1, c.length);
        }
        return null;
    }

    // ---- commands ----

    void onCommand(int flags, int op, int cmdSn, byte[] p) {
        commands.add(cat(new byte[]{(byte) op}, p));
        if (silent) return;
        byte[] reply;
        int status = 0;
        if (busyOnce) {
            busyOnce = false;
            reply = EMPTY;
            status = 3;
        } else {
            try {
                reply = handle(op, p);
            } catch (RuntimeException e) { // short or bad payload
                reply = null;
            }
            if (reply == null) {
                pending.clear();
                reply = EMPTY;
                status = 1;
            }
        }
        link.send(SpeakerLink.frame(0x80 | (flags & 3), op, cmdSn, status, reply));
        flush();
    }

    private byte[] handle(int op, byte[] p) {
        switch (op) {
            case 0x01:
                storage.pushOnline();
                return targetInfo();
            case 0x02: // NotifyCommunicationWay: BLE stays the command link
            case 0x03: // DisconnectClassic: nothing to drop, the phone keeps A2DP/HFP
            case 0x18: // PhoneCall
            case 0x20: case 0x21: case 0x22: case 0x23: case 0x24: case 0x25: // Restore*
                return EMPTY;
            case 0x05:
                syncedTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                        ((p[0] & 0xff) << 8) | (p[1] & 0xff), p[2], p[3], p[4], p[5], p[6]);
                return EMPTY;
            case 0x06:
                return switchFunction(p[0] & 0xff) ? EMPTY : null;
            case 0x07: {
                int fn = p[0] & 0xff;
                byte[] attrs = sysInfo(fn, ((p[1] & 0xff) << 24) | ((p[2] & 0xff) << 16) | ((p[3] & 0xff) << 8) | (p[4] & 0xff));
                return attrs == null ? null : cat(new byte[]{p[0]}, attrs);
            }
            case 0x08:
                volume = Math.min(maxVol, p[0] & 0xff);
                push(FN_PUBLIC, attr(1, volume));
                return EMPTY;
            case 0x0A:
                return setEq(p) ? EMPTY : null;
            case 0x0B: // 0x00, count, alarm records
                for (int i = 2, n = 0; n < p[1]; n++) {
                    int len = 6 + p[i + 5];
                    alarms.put((int) p[i], java.util.Arrays.copyOfRange(p, i, i + len));
                    i += len;
                }
                push(FN_RTC, attr(1, alarmList()));
                return EMPTY;
            case 0x0C: // 0x01, count, indexes
                for (int n = 0; n < p[1]; n++) alarms.remove((int) p[2 + n]);
                push(FN_RTC, attr(1, alarmList()));
                return EMPTY;
            case 0x0D:
                if (ringing != 0) push(FN_RTC, attr(3));
                ringing = 0;
                return EMPTY;
            case 0x10: case 0x11: case 0x12: case 0x13: // music
            case 0x50: case 0x54: // path request, play file
                return storage.handle(op, p);
            case 0x30:
                if (function != FN_AUX) return null;
                auxPlaying = !auxPlaying;
                push(FN_AUX, attr(0, auxPlaying ? 1 : 0));
                return EMPTY;
            case 0xFF:
                return custom(p);
            default:
                return op >= 0x40 && op <= 0x47 ? fm(op, p) : null;
        }
    }

    private byte[] targetInfo() {
        return cat(new byte[]{(byte) volume, (byte) maxVol, (byte) battery, 0x1F, (byte) function,
                        0 /* platform */, 0 /* sdkType */, 0 /* mandatoryUpgradeFlag */, 0x03 /* edrProfile: A2DP, HFP */,
                        1 /* edrStatus: classic side on */},
                mac(EDR_MAC), mac(BLE_MAC), str("V1.0.0"), str("1.0"), str("JL-SPK-0001"));
    }

    private byte[] sysInfo(int fn, int mask) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fn == FN_PUBLIC) {
            if ((mask & 1) != 0) add(out, attr(0, battery));
            if ((mask & 2) != 0) add(out, attr(1, volume));
            if ((mask & 0x10) != 0) add(out, eqAttr());
            if ((mask & 0x20) != 0) add(out, attr(5, "mp3,wma,wav,flac,ape".getBytes()));
            if ((mask & 0x40) != 0) add(out, attr(6, function));
        } else if (fn == FN_MUSIC) {
            add(out, storage.musicAttrs(mask));
        } else if (fn == FN_RTC) {
            if ((mask & 2) != 0) add(out, attr(1, alarmList()));
        } else if (fn == FN_AUX) {
            if ((mask & 1) != 0) add(out, attr(0, auxPlaying ? 1 : 0));
        } else if (fn == FN_FM) {
            if ((mask & 1) != 0) add(out, fmStatus());
            if ((mask & 2) != 0) add(out, fmChannels());
        } else {
            return null;
        }
        return out.toByteArray();
    }

    boolean switchFunction(int fn) {
        if (fn != FN_MUSIC && fn != FN_AUX && fn != FN_FM) return false;
        main.removeCallbacks(scanStep);
        function = fn;
        storage.pause();
        auxPlaying = fn == FN_AUX;
        fmPlaying = fn == FN_FM;
        push(FN_PUBLIC, attr(6, fn));
        if (fn == FN_AUX) push(FN_AUX, attr(0, 1));
        if (fn == FN_FM) push(FN_FM, cat(fmStatus(), fmChannels()));
        if (fn == FN_MUSIC) push(FN_MUSIC, musicStatus());
        return true;
    }

    private boolean setEq(byte[] p) {
        int mode = p[0];
        if (mode < 0 || mode > 6 || p.length < 11) return false;
        eqMode = mode;
        if (mode < 6) {
            eq = EQ_PRESETS[mode].clone(); // presets come with 127s from the app
        } else {
            // a band sent as 127 keeps the stored custom value
            for (int i = 0; i < 10; i++) if (p[1 + i] != 127) customEq[i] = (byte) Math.max(-8, Math.min(8, p[1 + i]));
            eq = customEq.clone();
        }
        push(FN_PUBLIC, eqAttr());
        return true;
    }

    private byte[] fm(int op, byte[] p) {
        if (function != FN_FM) return null;
        if (op == 0x40) {
            fmPlaying = !fmPlaying;
        } else if (op == 0x41 || op == 0x42) {
            tune(Math.max(FM_MIN, Math.min(FM_MAX, fmFreq + (op == 0x42 ? 1 : -1))));
        } else if (op == 0x43 || op == 0x44) {
            if (channels.isEmpty()) return EMPTY;
            // the nearest channel above (next) or below (prev) the frequency, wrapping round
            int n = channels.size(), to = channels.get(op == 0x44 ? 0 : n - 1);
            for (int i = 0; i < n; i++) {
                int c = channels.get(op == 0x44 ? i : n - 1 - i);
                if (op == 0x44 ? c > fmFreq : c < fmFreq) {
                    to = c;
                    break;
                }
            }
            tune(to);
        } else if (op == 0x45) {
            int index = p[0] & 0xff; // 1-based, as in the channel list
            if (index < 1 || index > channels.size()) return null;
            tune(channels.get(index - 1));
        } else if (op == 0x46) {
            int f = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
            if (f < FM_MIN || f > FM_MAX) return null;
            tune(f);
        } else { // 0x47 scan: 0 all, 1 forward, 2 backward, 3 stop
            int mode = p[0];
            if (mode < 0 || mode > 3) return null;
            main.removeCallbacks(scanStep);
            fmPlaying = mode == 3;
            if (mode == 0) {
                channels.clear();
                push(FN_FM, fmChannels());
            }
            if (mode != 3) {
                scanDir = mode == 2 ? -1 : 1;
                scanPos = mode == 0 ? FM_MIN - 1 : fmFreq;
                scanAll = mode == 0;
                main.postDelayed(scanStep, 300);
            }
        }
        if (op != 0x47) main.removeCallbacks(scanStep);
        push(FN_FM, fmStatus());
        return EMPTY;
    }

    private void tune(int freq) {
        fmFreq = freq;
        fmPlaying = true;
    }

    /** One scan step: on to the next station in the scan direction. */
    private final Runnable scanStep = new Runnable() {
        @Override
        public void run() {
            int next = -1;
            for (int s : STATIONS) {
                if (scanDir > 0 ? s > scanPos && (next < 0 || s < next) : s < scanPos && s > next) next = s;
            }
            if (next < 0) {
                if (scanAll && !channels.isEmpty()) fmFreq = channels.get(0);
                fmPlaying = true;
            } else {
                fmFreq = scanPos = next;
                if (!channels.contains(next)) {
                    channels.add(next);
                    Collections.sort(channels);
                    push(FN_FM, fmChannels());
                }
                if (scanAll) {
                    main.postDelayed(this, 300);
                } else {
                    fmPlaying = true;
                }
            }
            push(FN_FM, fmStatus());
            flush();
        }
    };

    private byte[] custom(byte[] p) {
        int dev = p[0], cmd = p[1];
        if (dev != 0x11 && dev != 0x12) return null;
        if (cmd == 0x02) {
            if (dev == 0x11) {
                bass = p[2];
                treble = p[3];
            } else {
                for (int i = 0; i < 4; i++) mic[i] = p[2 + i];
            }
        } else if (cmd != 0x01) {
            return null;
        }
        // update push, type 2 (the phone replies): vol bass, treble, reserved; mic vol, echo, bass, treble
        byte[] values = dev == 0x11 ? new byte[]{(byte) bass, (byte) treble, 0}
                : new byte[]{(byte) mic[0], (byte) mic[1], (byte) mic[2], (byte) mic[3]};
        pending.add(SpeakerLink.frame(2, 0xFF, nextSn(), -1, cat(new byte[]{(byte) dev, 0x03}, values)));
        return EMPTY;
    }

    // ---- attributes ----

    private byte[] musicStatus() {
        return storage.statusAttr();
    }

    private byte[] eqAttr() {
        return attr(4, cat(new byte[]{(byte) eqMode}, eq));
    }

    private byte[] fmStatus() {
        int channel = channels.indexOf(fmFreq) + 1;
        return attr(0, new byte[]{(byte) (fmPlaying ? 1 : 0), (byte) channel, (byte) (fmFreq >> 8), (byte) fmFreq, 0});
    }

    private byte[] fmChannels() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(channels.size());
        for (int i = 0; i < channels.size(); i++) add(out, new byte[]{(byte) (i + 1), (byte) (channels.get(i) >> 8), (byte) (int) channels.get(i)});
        return attr(1, out.toByteArray());
    }

    private byte[] alarmList() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(alarms.size());
        for (byte[] a : alarms.values()) add(out, a);
        return out.toByteArray();
    }

    /** A 0x09 attribute push (type 1, no reply), sent by flush() after any reply. */
    void push(int fn, byte[] attrs) {
        send(0x09, cat(new byte[]{(byte) fn}, attrs));
    }

    /** A device frame of type 1 (no reply), sent by flush(). */
    void send(int op, byte[] payload) {
        pending.add(SpeakerLink.frame(1, op, nextSn(), -1, payload));
    }

    void flush() {
        for (byte[] f : pending) link.send(f);
        pending.clear();
    }

    private int nextSn() {
        sn = (sn + 1) & 0xff;
        return sn;
    }

    static byte[] attr(int type, int value) {
        return attr(type, new byte[]{(byte) value});
    }

    static byte[] attr(int type, byte... data) {
        return cat(new byte[]{(byte) (data.length + 1), (byte) type}, data);
    }

    private static byte[] str(String s) {
        return cat(new byte[]{(byte) s.length()}, s.getBytes());
    }

    private static byte[] mac(String mac) {
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        return b;
    }

    private static void add(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : parts) add(out, b);
        return out.toByteArray();
    }
}

/*
 * Sends commands as framed bytes and waits for their replies, and reassembles device bytes into
 * frames that it routes. sendCommand tags a command with the next sn, stores it as pending and
 * starts its timeout. addRecvData appends a chunk to the leftover buffer, cuts out whole frames
 * under the lock and then handles them outside it. A response frame settles the pending command
 * whose sn and opcode match, file-browse frames go to the option's file-browse callback, and every
 * other frame becomes a device command for the manager. Reply, send failure and timeout each
 * settle a command only if take still finds it pending; release clears the map, so none of them
 * fires afterwards.
 */
package com.jieli.bluetooth.tool;

import android.os.Handler;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.DataInfo;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothManager;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.filebrowse.interfaces.OnFileBrowseCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends commands as frames (ParseHelper), reassembles received chunks, matches replies to
 * pending commands by sn and hands device commands to the manager. Callbacks run on the main thread.
 */
public class DataHandler {
    private static final String TAG = "DataHandler";
    /**
     * Shared instance; getInstance replaces its manager whenever a non-null one is passed, so the
     * last non-null manager serves all callers.
     */
    private static DataHandler instance;

    private IBluetoothManager mManager;
    /**
     * Bytes left after the last complete frame, kept for the next chunk; release empties it.
     */
    private byte[] mBuffer = new byte[0];
    /**
     * Commands awaiting a reply, keyed by sn; an sn fits in one byte, so at most 256 are
     * outstanding.
     */
    private final Map<Integer, Pending> mPending = new HashMap<>();
    private int mNextSn;

    public static synchronized DataHandler getInstance(IBluetoothManager manager) {
        if (instance == null) instance = new DataHandler();
        if (manager != null) instance.mManager = manager;
        return instance;
    }

    private static Handler handler() {
        return CommonUtil.getMainHandler();
    }

    public void sendCommand(CommandBase cmd, int timeoutMs, CommandCallback callback) {
        Pending p = new Pending(cmd, callback);
        Pending old;
        synchronized (this) {
            p.sn = mNextSn;
            // Wraps within one byte, so 0 follows 255. If the command sent 256 sends ago is still
            // waiting under this sn, put displaces it and it is failed below.
            mNextSn = (mNextSn + 1) & 0xff;
            cmd.setOpCodeSn(p.sn);
            old = mPending.put(p.sn, p);
        }
        if (old != null) fail(old, "sn reused, no response.");
        // The timeout is armed before the write, so a failed write must cancel it, which
        // deliverError does.
        handler().postDelayed(p, timeoutMs);
        byte[] frame = ParseHelper.encodeCommand(cmd);
        if (frame == null || !mManager.writeDataToDevice(frame)) {
            // take guards against the timeout or a reply having already settled p.
            if (take(p)) fail(p, "send cmd failed.");
        }
    }

    public void sendResponse(CommandBase cmd) {
        byte[] frame = ParseHelper.encodeResponse(cmd);
        if (frame == null || !mManager.writeDataToDevice(frame)) {
            JL_Log.w(TAG, "-sendResponse- failed : " + cmd);
        }
    }

    public void addRecvData(DataInfo info) {
        if (info == null || info.getRecvData() == null) return;
        List<byte[]> frames = new ArrayList<>();
        synchronized (this) {
            byte[] data = info.getRecvData();
            byte[] buf = Arrays.copyOf(mBuffer, mBuffer.length + data.length);
            System.arraycopy(data, 0, buf, mBuffer.length, data.length);
            int off = 0;
            while (off < buf.length) {
                int n = ParseHelper.frameLength(buf, off, buf.length);
                // A result of 0 means the frame at off is incomplete; stop here and keep
                // everything from off onward.
                if (n == 0) break;
                if (n < 0) {
                    // Not a valid frame start: drop one byte and retry. For example, two stray
                    // bytes before FE DC BA cost two steps.
                    off++;
                } else {
                    frames.add(Arrays.copyOfRange(buf, off, off + n));
                    off += n;
                }
            }
            // Keeps only the unconsumed tail. For example, with 20 bytes in and one 12-byte frame
            // cut out, 8 bytes remain.
            mBuffer = Arrays.copyOfRange(buf, off, buf.length);
        }
        for (byte[] frame : frames) {
            // Handled outside the lock, so parsing and posting do not hold it.
            handleFrame(frame);
        }
    }

    private void handleFrame(byte[] frame) {
        if (ParseHelper.isResponse(frame)) {
            Pending p = findPending(frame);
            // No match, or the command already timed out: such a late reply is only logged.
            if (p == null || !take(p)) {
                JL_Log.w(TAG, "-handleFrame- no pending command for opcode " + ParseHelper.getOpCode(frame)
                        + ", sn " + ParseHelper.getOpCodeSn(frame));
                return;
            }
            handler().removeCallbacks(p);
            try {
                // Parsing fills the request command itself; with a nonzero status the payload is
                // left unparsed.
                ParseHelper.parseResponse(frame, p.cmd);
            } catch (RuntimeException e) {
                JL_Log.w(TAG, "-handleFrame- bad response : " + e);
                deliverError(p, new BaseError(3, 12292, "response is error."));
                return;
            }
            // Parsing runs on the receiving thread, and delivery happens on the main thread.
            handler().post(() -> {
                if (p.callback != null) p.callback.onCommandResponse(p.cmd);
            });
        } else if (ParseHelper.isFileBrowse(frame)) {
            handler().post(() -> {
                OnFileBrowseCallback cb = fileBrowse();
                try {
                    // Unlike other frames, file-browse frames are parsed on the main thread, so a
                    // malformed one is only logged there.
                    if (cb != null) ParseHelper.dispatchFileBrowse(frame, cb);
                } catch (RuntimeException e) {
                    JL_Log.w(TAG, "-handleFrame- bad file browse frame : " + e);
                }
            });
        } else {
            CommandBase cmd;
            try {
                cmd = ParseHelper.parseCommand(frame);
            } catch (RuntimeException e) {
                JL_Log.w(TAG, "-handleFrame- bad device command : " + e);
                return;
            }
            // Read once, so the posted task uses the manager current when the frame arrived.
            IBluetoothManager manager = mManager;
            handler().post(() -> manager.onDeviceCommand(cmd));
        }
    }

    private synchronized Pending findPending(byte[] frame) {
        Pending p = mPending.get(ParseHelper.getOpCodeSn(frame));
        // The opcode must match too, so a reply carrying this sn but another opcode is not taken
        // as this command's reply.
        return p != null && p.cmd.getId() == ParseHelper.getOpCode(frame) ? p : null;
    }

    /** Fails every pending command and drops buffered bytes; the instance stays usable. */
    public void release() {
        List<Pending> list;
        synchronized (this) {
            list = new ArrayList<>(mPending.values());
            mPending.clear();
            mBuffer = new byte[0];
        }
        for (Pending p : list) {
            fail(p, "connection released.");
        }
        OnFileBrowseCallback cb = fileBrowse();
        // Tells the file browser that no storage is online.
        if (cb != null) handler().post(() -> cb.onOnlineDevChange(new ArrayList<>()));
    }

    private OnFileBrowseCallback fileBrowse() {
        BluetoothOption option = mManager == null ? null : mManager.getBluetoothOption();
        return option == null ? null : option.getFileBrowse();
    }

    /** Removes p from the pending map; false if it was already answered, failed or timed out. */
    private synchronized boolean take(Pending p) {
        // Identity check, so a newer command holding the same sn is left alone.
        if (mPending.get(p.sn) != p) return false;
        mPending.remove(p.sn);
        return true;
    }

    private void fail(Pending p, String message) {
        deliverError(p, new BaseError(3, 12290, message));
    }

    private void deliverError(Pending p, BaseError error) {
        handler().removeCallbacks(p);
        // The error carries the command's opcode so the caller can tell which command failed.
        error.setOpCode(p.cmd.getId());
        handler().post(() -> {
            if (p.callback != null) p.callback.onErrCode(error);
        });
    }

    /**
     * One entry per sent command; it is also the timeout task posted on the main handler.
     */
    private class Pending implements Runnable {
        final CommandBase cmd;
        final CommandCallback callback;
        int sn;

        Pending(CommandBase cmd, CommandCallback callback) {
            this.cmd = cmd;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Runs timeoutMs after sending and fails the command only if nothing settled it first.
            if (take(this)) fail(this, "wait for response timeout.");
        }
    }
}

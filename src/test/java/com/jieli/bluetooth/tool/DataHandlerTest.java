/*
 * Drives DataHandler through a proxied IBluetoothManager that records each outgoing frame and each
 * command the handler passes up, then feeds it byte streams cut into small chunks and checks what
 * comes out. setUp builds the proxy, gets the handler from getInstance and calls release before
 * every test. Tests either call sendCommand with the shared callback, or call feed, which idles
 * the main looper so posted work runs before the assertions. The reply, bytes and concat helpers
 * build frames with ParseHelper, so no test encodes wire bytes by hand.
 */
package com.jieli.bluetooth.tool;

import android.os.Looper;

import com.jieli.bluetooth.bean.DataInfo;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.CommonCmd;
import com.jieli.bluetooth.bean.command.CustomCmd;
import com.jieli.bluetooth.bean.command.GetSysInfoCmd;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothManager;
import com.jieli.bluetooth.utils.CommandBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Frame reassembly across MTU-sized chunks, sn matching and timeouts. */
@RunWith(RobolectricTestRunner.class)
public class DataHandlerTest {
    /**
     * Byte arrays passed to writeDataToDevice, in call order; responsesMatchBySn counts them to
     * see that both commands went out before any reply.
     */
    private final List<byte[]> written = new ArrayList<>();
    /**
     * Commands the handler hands to onDeviceCommand, meaning commands parsed out of received data
     * rather than replies to sendCommand.
     */
    private final List<CommandBase> deviceCmds = new ArrayList<>();
    /**
     * Callback outcomes in arrival order, mixing CommandBase from onCommandResponse and BaseError
     * from onErrCode, so one list shows both the order of replies and whether an error came
     * instead.
     */
    private final List<Object> results = new ArrayList<>();
    private DataHandler handler;

    /**
     * Shared by every sendCommand call in these tests; whichever path the handler takes, the
     * outcome lands in results.
     */
    private final CommandCallback callback = new CommandCallback() {
        @Override
        public void onCommandResponse(CommandBase cmd) {
            results.add(cmd);
        }

        @Override
        public void onErrCode(BaseError error) {
            results.add(error);
        }
    };

    @Before
    public void setUp() {
        // writeDataToDevice records its argument and returns the result of List.add, which is
        // true; onDeviceCommand records the command; any other call gets null.
        IBluetoothManager mgr = (IBluetoothManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IBluetoothManager.class}, (proxy, m, args) -> {
                    if (m.getName().equals("writeDataToDevice")) return written.add((byte[]) args[0]);
                    if (m.getName().equals("onDeviceCommand")) deviceCmds.add((CommandBase) args[0]);
                    return null;
                });
        // The handler comes from getInstance, so release is called right away and each test begins
        // from the state release leaves.
        handler = DataHandler.getInstance(mgr);
        handler.release();
    }

    /** A device response frame for opcode/sn with the given payload. */
    private static byte[] reply(int op, int sn, int status, int... payload) {
        // The opcode and payload are wrapped in a CommonCmd, and "reply" is only a label. The sn
        // and status set here travel in the encoded response, and the tests read them back through
        // getOpCodeSn matching and getStatus.
        CommonCmd cmd = new CommonCmd(op, "reply", bytes(payload));
        cmd.setOpCodeSn(sn);
        cmd.setStatus(status);
        return ParseHelper.encodeResponse(cmd);
    }

    /** Feeds data in chunks of size bytes, as notifications split at the MTU. */
    private void feed(byte[] data, int size) {
        // Cuts data into consecutive slices of size bytes, with the last slice possibly shorter.
        // For example, 10 bytes at size 4 give slices 0-3, 4-7 and 8-9, each added as its own
        // DataInfo.
        for (int i = 0; i < data.length; i += size) {
            DataInfo info = new DataInfo();
            info.setType(1);
            info.setRecvData(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
            handler.addRecvData(info);
        }
        // The looper is idled once, after every chunk has been added, so work the handler posts to
        // the main thread runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceCommandsAreReassembledFromChunks() {
        // 600 bytes whose values are i cast to byte, so they wrap after 255. The payload spans
        // about 30 chunks of 20 bytes and can only pass if the frame is reassembled in order.
        byte[] big = new byte[600];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        CustomParam param = new CustomParam();
        param.setData(big);
        CustomCmd custom = new CustomCmd(param);
        custom.setOpCodeSn(7);
        // function -1, attrs: battery 80, volume 12
        byte[] update = ParseHelper.encodeCommand(new CommonCmd(0x09, "u", bytes(-1, 2, 0, 80, 2, 1, 12)));
        // Three leading bytes that belong to no frame come first, and the two frames follow back
        // to back. feed cuts at 20-byte boundaries that ignore frame edges, so one chunk can end
        // one frame and start the next.
        byte[] stream = concat(new byte[]{1, 2, (byte) 0xFE}, ParseHelper.encodeCommand(custom), update);
        feed(stream, 20);

        // Exactly two commands: the leading bytes produce none, and the large CustomCmd arrives
        // once and whole.
        assertEquals(2, deviceCmds.size());
        CustomCmd got = (CustomCmd) deviceCmds.get(0);
        assertEquals(2, got.getType());
        assertEquals(7, got.getOpCodeSn());
        assertArrayEquals(big, got.getParam().getData());
        UpdateSysInfoCmd up = (UpdateSysInfoCmd) deviceCmds.get(1);
        assertEquals(-1, up.getParam().getFunction());
        assertEquals(2, up.getParam().getAttrBeanList().size());
        assertEquals(12, up.getParam().getAttrBeanList().get(1).getAttrData()[0]);
    }

    @Test
    public void responsesMatchBySn() {
        // Both are GetSysInfoCmd, and both replies below use opcode 0x07, so only the sn can tell
        // them apart.
        GetSysInfoCmd alarm = CommandBuilder.buildGetAlarmCmd();
        GetSysInfoCmd eq = CommandBuilder.buildGetEqValueCmd();
        handler.sendCommand(alarm, 2000, callback);
        handler.sendCommand(eq, 2000, callback);
        assertEquals(2, written.size());
        // second answered first, in 5-byte chunks
        feed(concat(reply(0x07, eq.getOpCodeSn(), 3), reply(0x07, alarm.getOpCodeSn(), 0, 2, 2, 1, 0)), 5);

        // The order follows the replies (eq, then alarm), not the sends, and each reply lands on
        // its own command object. The eq reply's status 3 still comes through onCommandResponse,
        // not onErrCode.
        assertEquals(Arrays.asList(eq, alarm), results);
        assertEquals(3, eq.getStatus());
        assertEquals(0, alarm.getStatus());
        assertEquals(2, alarm.getResponse().getFunction());
        assertEquals(1, alarm.getResponse().getAttrs().get(0).getType());
    }

    @Test
    public void timeoutGivesErrCode() {
        CommandBase cmd = CommandBuilder.buildSetVolumeCmd(5);
        handler.sendCommand(cmd, 2000, callback);
        // 2100 ms is 100 ms past the 2000 ms timeout given to sendCommand, so the timeout has
        // fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, results.size());
        // This is the subcode the handler reports for a command that timed out.
        assertEquals(12290, ((BaseError) results.get(0)).getSubCode());
        // a late reply is dropped
        feed(reply(0x08, cmd.getOpCodeSn(), 0), 64);
        // Still one result: once the command has timed out, a reply with its sn reaches neither
        // callback method.
        assertEquals(1, results.size());
    }

    /**
     * Each int is narrowed to a byte, so -1 becomes 0xFF, and the array is set as the parameter
     * data.
     */
    private static BaseParameter bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        BaseParameter p = new BaseParameter();
        p.setParamData(b);
        return p;
    }

    /**
     * Grows the array with copyOf for each part and copies the part in at the old end; with no
     * parts the result is an empty array.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int n = out.length;
            out = Arrays.copyOf(out, n + part.length);
            System.arraycopy(part, 0, out, n, part.length);
        }
        return out;
    }
}

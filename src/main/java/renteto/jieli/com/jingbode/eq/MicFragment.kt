/*
 * Shows four rotary knobs for the microphone settings (volume, echo, bass, treble) and keeps them
 * in step with the connected device through custom Bluetooth frames. A read frame (CMD_MIC,
 * CMD_READ) is sent on connection and whenever the page becomes visible. A CMD_MIC/CMD_UPDATE
 * frame that reaches onDeviceCommand is copied into both the fields and the knobs. Turning any
 * knob stores its value and writes all four fields back in one CMD_WRITE frame, so the fields are
 * the state shared between incoming updates and outgoing writes.
 */
package renteto.jieli.com.jingbode.eq

import renteto.jieli.com.jingbode.CMD_MIC
import renteto.jieli.com.jingbode.CMD_READ
import renteto.jieli.com.jingbode.CMD_UPDATE
import renteto.jieli.com.jingbode.CMD_WRITE
import renteto.jieli.com.jingbode.MainApplication
import renteto.jieli.com.jingbode.R
import renteto.jieli.com.jingbode.widget.RotatingView

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.command.CustomCmd
import com.jieli.bluetooth.bean.parameter.CustomParam
import com.jieli.component.Logcat

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MicFragment : Fragment() {


    /**
     * These are the last known values of the four knobs. sendValue writes all four in every frame,
     * so each field must hold the device's current value, not only the one being changed. They
     * start at 0 until the first update frame arrives.
     */
    private var vol = 0// 音量
    private var echo = 0//混响
    private var bass = 0//（重低音），
    private var treble = 0//（高音）

    companion object {
        @JvmStatic
        fun newInstance() =
            MicFragment()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mic, container, false)
    }


    /**
     * The listener is registered with the shared BluetoothClient in onActivityCreated and removed
     * in onDestroyView. Its handlers use view!!, so it is tied to the lifetime of the fragment's
     * view.
     */
    private val bluetoothEventCallbackImpl: BluetoothEventCallbackImpl = object : BluetoothEventCallbackImpl() {
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            super.onConnection(device, status)
            // The read is sent with a null callback, so the knobs change only when a
            // CMD_MIC/CMD_UPDATE frame later reaches onDeviceCommand.
            readValue()
        }

        override fun onDeviceCommand(device: BluetoothDevice?, cmd: CommandBase?) {
            super.onDeviceCommand(device, cmd)
            if (null != cmd) {
                // Only commands with id 0xff are cast to CustomCmd; every other id falls through
                // untouched.
                if (cmd.id == 0xff) {
                    val cmdData: CustomCmd = cmd as CustomCmd
                    val param = cmdData.param
                    if (param != null) {
                        // The frame needs at least six bytes: command, subcommand and four values.
                        // For example, [CMD_MIC, CMD_UPDATE, 20, 5, 10, 12] sets vol 20, echo 5,
                        // bass 10 and treble 12, and turns each knob to match.
                        if (param.data.size > 5) {
                            if (param.data[0] == CMD_MIC) {
                                if (param.data[1] == CMD_UPDATE) {
                                    // The fields are stored as well as shown. Otherwise the next
                                    // sendValue would overwrite the device's other three settings
                                    // with stale zeros.
                                    vol = param.data[2].toInt(); echo = param.data[3].toInt()
                                    bass = param.data[4].toInt(); treble = param.data[5].toInt()
                                    view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_vol).setTemp(param.data[2].toInt())
                                    view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_echo).setTemp(param.data[3].toInt())
                                    view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_bass).setTemp(param.data[4].toInt())
                                    view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_trebal).setTemp(param.data[5].toInt())
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val bluetoothClient = BluetoothClient.getInstance()
        bluetoothClient.registerEventListener(bluetoothEventCallbackImpl)

        // Each knob is set up with the three-argument setTemp, using 0, 31, 0 here and 0, 32, 0
        // for the volume knob.
        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_echo).setTemp(0, 31, 0)//混响

        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_vol).setTemp(0, 32, 0)//音量

        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_bass).setTemp(0, 31, 0)//重低音

        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_trebal).setTemp(0, 31, 0)//高音


        // Every knob listener follows the same pattern: store the value in its field, then send
        // the whole four-value frame. One turn therefore sends one CMD_WRITE frame.
        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_trebal).setOnTempChangeListener(object : RotatingView.OnTempChangeListener {
            override fun change(view: RotatingView?, temp: Int) {
                treble = temp
                sendValue()
            }
        })

        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_bass).setOnTempChangeListener(object : RotatingView.OnTempChangeListener {
            override fun change(view: RotatingView?, temp: Int) {
                bass = temp
                sendValue()
            }
        })

        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_vol).setOnTempChangeListener(object : RotatingView.OnTempChangeListener {
            override fun change(view: RotatingView?, temp: Int) {
                vol = temp
                sendValue()
            }
        })

        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_echo).setOnTempChangeListener(object : RotatingView.OnTempChangeListener {
            override fun change(view: RotatingView?, temp: Int) {
                echo = temp
                sendValue()
            }
        })

        // Bass, echo and treble get setBan(true); the volume knob is the only one left without it.
        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_bass).setBan(true)
        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_echo).setBan(true)
        view!!.findViewById<RotatingView>(R.id.rotation_eq_mic_trebal).setBan(true)
    }

    override fun onDestroyView() {
        // This unregisters the listener registered in onActivityCreated. It happens before
        // super.onDestroyView, so handlers that dereference view are detached before the view goes
        // away.
        BluetoothClient.getInstance().unregisterEventListener(bluetoothEventCallbackImpl)
        super.onDestroyView()
    }

    private fun readValue() {
        Logcat.e("sen", "read-->mic info")
        // The read passes false to checkConnected, while sendValue passes true. The read frame
        // carries only the two command bytes.
        MainApplication.getInstance().checkConnected(false, object : MainApplication.ConnectedCheck {
            override fun success() {
                val customParam = CustomParam()
                customParam.data = byteArrayOf(CMD_MIC, CMD_READ)
                val cmd = CustomCmd(customParam)

                BluetoothClient.getInstance().sendCommandAsync(cmd, null)
            }
        })
    }

    private fun sendValue() {
        MainApplication.getInstance().checkConnected(true, object : MainApplication.ConnectedCheck {
            override fun success() {
                val customParam = CustomParam()
                // The six-byte write frame uses the same order as the update frame parsed in
                // onDeviceCommand: vol, echo, bass, treble. toByte keeps only the low eight bits
                // of each Int.
                customParam.data = byteArrayOf(CMD_MIC, CMD_WRITE, vol.toByte(), echo.toByte(), bass.toByte(), treble.toByte())

                val cmd = CustomCmd(customParam)

                BluetoothClient.getInstance().sendCommandAsync(cmd, null)
            }
        })
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The device is re-read each time this page becomes visible, so values changed elsewhere
        // are picked up. Hiding the page sends nothing.
        if (isVisibleToUser) {
            readValue()
        }


    }

}

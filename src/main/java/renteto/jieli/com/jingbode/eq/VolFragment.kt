/*
 * Drives the main EQ page: a volume knob handled through the library's volume API, and bass and
 * treble knobs synced through CMD_VOL custom frames. The volume knob is refreshed from
 * BluetoothClient's deviceInfo on connection and on each volume-change event. Bass and treble are
 * requested with a CMD_READ frame, filled in from CMD_UPDATE frames in onDeviceCommand, and
 * written back with CMD_WRITE when turned. updateAuxState ties the bass and treble ban state to
 * the device's function mode. That state is rechecked on connection, on mode change, on page
 * visibility and once in onActivityCreated.
 */
package renteto.jieli.com.jingbode.eq

import renteto.jieli.com.jingbode.CMD_READ
import renteto.jieli.com.jingbode.CMD_UPDATE
import renteto.jieli.com.jingbode.CMD_VOL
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
import com.jieli.ac692x_case.common.bluetooth.bean.VolumeInfo
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.command.CustomCmd
import com.jieli.bluetooth.bean.parameter.CustomParam
import com.jieli.component.Logcat

class VolFragment : Fragment() {

    /**
     * These cache bass and treble. sendValue writes both in every frame, so the one not being
     * turned must still hold the device's value, which onDeviceCommand keeps current.
     */
    private var treble = 0//（高音）

    private var bass = 0//（重低音），


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vol, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            VolFragment()
    }


    /**
     * The listener lives from onActivityCreated to onDestroyView. A new connection refreshes all
     * three kinds of state: the volume knob, the bass/treble read and the line-in ban.
     */
    private val bluetoothEventCallbackImpl: BluetoothEventCallbackImpl = object : BluetoothEventCallbackImpl() {
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            super.onConnection(device, status)
            updateVolState()
            readValue(false)
            updateAuxState()
        }

        // The VolumeInfo argument is not read. updateVolState takes max and current volume from
        // BluetoothClient's deviceInfo instead.
        override fun onVolumeChange(volume: VolumeInfo?) {
            super.onVolumeChange(volume)

            updateVolState()
        }

        override fun onDeviceCommand(device: BluetoothDevice?, cmd: CommandBase?) {
            super.onDeviceCommand(device, cmd)
            if (null != cmd) {
                // Only id 0xff commands are treated as custom frames and cast to CustomCmd.
                if (cmd.id == 0xff) {
                    val cmdData: CustomCmd = cmd as CustomCmd
                    val param = cmdData.param
                    if (param != null) {
                        // The frame must have at least five bytes, though only bytes 2 and 3 are
                        // read. For example, [CMD_VOL, CMD_UPDATE, 8, 20, 0] gives bass 8 and
                        // treble 20, and turns both knobs.
                        if (param.data.size > 4) {
                            if (param.data[0] == CMD_VOL) {
                                if (param.data[1] == CMD_UPDATE) {
                                    bass = param.data[2].toInt()
                                    treble = param.data[3].toInt()
                                    view!!.findViewById<RotatingView>(R.id.rotation_eq_bass).setTemp(param.data[2].toInt())
                                    view!!.findViewById<RotatingView>(R.id.rotation_eq_treble).setTemp(param.data[3].toInt())
                                }
                            }
                        }
                    }
                }
            }
        }

        // A mode change can enter or leave line-in, so the bass and treble ban state is
        // recomputed.
        override fun onDeviceFunChange(deviceFun: Byte) {
            super.onDeviceFunChange(deviceFun)
            updateAuxState()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val bluetoothClient = BluetoothClient.getInstance()
        bluetoothClient.registerEventListener(bluetoothEventCallbackImpl)

        // updateVolState touches the knob only while connected. When disconnected, the volume knob
        // stays unset here until onConnection or a volume event calls it again.
        updateVolState();
        updateAuxState()

        // Bass and treble get the fixed arguments 0, 31, 0. The volume knob's arguments come only
        // from updateVolState, based on the device's maxVolume.
        view!!.findViewById<RotatingView>(R.id.rotation_eq_bass).setTemp(0, 31, 0)//重低音

        view!!.findViewById<RotatingView>(R.id.rotation_eq_treble).setTemp(0, 31, 0)//高音


        // Volume is not part of sendValue's frame. Each change goes straight to adjustVolume with
        // the raw knob value.
        view!!.findViewById<RotatingView>(R.id.rotation_eq_volume).setOnTempChangeListener(object : RotatingView.OnTempChangeListener {
            override fun change(view: RotatingView?, temp: Int) {
                MainApplication.getInstance().checkConnected(true, object : MainApplication.ConnectedCheck {
                    override fun success() {
                        BluetoothClient.getInstance().adjustVolume(temp)
                    }
                })
            }
        })



        // Each bass or treble turn stores the new value and sends a four-byte frame that carries
        // both bass and treble.
        view!!.findViewById<RotatingView>(R.id.rotation_eq_bass).setOnTempChangeListener(object : RotatingView.OnTempChangeListener {
            override fun change(view: RotatingView?, temp: Int) {
                bass = temp
                sendValue()
            }
        })

        view!!.findViewById<RotatingView>(R.id.rotation_eq_treble).setOnTempChangeListener(object : RotatingView.OnTempChangeListener {
            override fun change(view: RotatingView?, temp: Int) {
                treble = temp
                sendValue()
            }
        })

        Logcat.e("sen", "onActivityCreated-->")

    }

    override fun onDestroyView() {
        // The listener is removed before super.onDestroyView because its handlers, through
        // onDeviceCommand and updateVolState, use view!!.
        BluetoothClient.getInstance().unregisterEventListener(bluetoothEventCallbackImpl)
        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // This can run before onActivityCreated. In that case updateAuxState does nothing, and
            // checkConnected decides whether the read frame is sent at all.
            updateAuxState()
            Logcat.e("sen", "read-->vol info")
            readValue(false)
        }


    }

    /**
     * When deviceFun is 0x03 (line-in), bass and treble are banned, and any other mode unbans
     * them. With no device info, or before the view exists (onActivityCreated then calls this
     * again), the current ban state is left as it was.
     */
    private fun updateAuxState() {//3：linein模式

        val bluetoothClient = BluetoothClient.getInstance()
        val deviceInfo = bluetoothClient.getDeviceInfo()
        if (deviceInfo != null && view != null) {
            Logcat.e("sen", "linein state-->" + deviceInfo.deviceFun)
            if (deviceInfo.deviceFun.toInt() == 0x03) {//linein
                view!!.findViewById<RotatingView>(R.id.rotation_eq_treble).setBan(true)
                view!!.findViewById<RotatingView>(R.id.rotation_eq_bass).setBan(true)
            } else {
                view!!.findViewById<RotatingView>(R.id.rotation_eq_treble).setBan(false)
                view!!.findViewById<RotatingView>(R.id.rotation_eq_bass).setBan(false)
            }
        }
    }

    /**
     * showFailedToast is passed to checkConnected. Background reads pass false.
     */
    private fun readValue(showFailedToast: Boolean) {
        MainApplication.getInstance().checkConnected(showFailedToast, object : MainApplication.ConnectedCheck {
            override fun success() {
                val customParam = CustomParam()
                customParam.data = byteArrayOf(CMD_VOL, CMD_READ)
                val cmd = CustomCmd(customParam)

                BluetoothClient.getInstance().sendCommandAsync(cmd, null)
            }
        })
    }

    private fun sendValue() {
        MainApplication.getInstance().checkConnected(true, object : MainApplication.ConnectedCheck {
            override fun success() {
                val customParam = CustomParam()
                // The write frame is [CMD_VOL, CMD_WRITE, bass, treble], mirroring the update
                // frame's byte order. For example, bass 8 and treble 20 sends [CMD_VOL, CMD_WRITE,
                // 8, 20].
                customParam.data = byteArrayOf(CMD_VOL, CMD_WRITE, bass.toByte(), treble.toByte())

                val cmd = CustomCmd(customParam)

                BluetoothClient.getInstance().sendCommandAsync(cmd, null)
            }
        })
    }

    /**
     * When connected, this calls setTemp(0, maxVolume, volume) from deviceInfo; for example,
     * maxVolume 30 and volume 12 give setTemp(0, 30, 12). When disconnected it does nothing. It
     * needs the view, because it uses view!!.
     */
    private fun updateVolState() {
        if (BluetoothClient.getInstance().isConnected) {
            val volumeView = view!!.findViewById<RotatingView>(R.id.rotation_eq_volume)
            volumeView.setTemp(
                0,
                BluetoothClient.getInstance().deviceInfo.maxVolume, BluetoothClient.getInstance().deviceInfo.volume
            )
        }
    }

}

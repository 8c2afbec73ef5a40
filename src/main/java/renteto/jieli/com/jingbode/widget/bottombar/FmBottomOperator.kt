/*
 * FM counterpart of the bar's button operator. Next, previous and play/pause each build a device
 * FM command and send it over Bluetooth asynchronously with a null callback, so no result comes
 * back here.
 */
package renteto.jieli.com.jingbode.widget.bottombar

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.utils.CommandBuilder

class FmBottomOperator : BottomOperator {
    override fun next() {
        sendCmdToDevice(CommandBuilder.buildFmNextChannelCmd())
    }

    override fun last() {
        sendCmdToDevice(CommandBuilder.buildFmPrevChannelCmd())
    }

    override fun center() {
        sendCmdToDevice(CommandBuilder.buildFmPlayOrPauseCmd())
    }

     fun sendCmdToDevice(cmd : CommandBase) {
         BluetoothClient.getInstance().sendCommandAsync(cmd, null)
     }
}

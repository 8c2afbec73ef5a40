/*
 * Home screen fragment whose image buttons send the user to other screens or switch the device's
 * input mode. Most buttons build an Intent for ContainerActivity that carries a layout id to
 * inflate and a title. The USB and SD buttons also carry a device position, and they first need a
 * Bluetooth link and a matching entry in FileBrowseManager's online device list. The line-in
 * button sends a switch command instead and, on success, updates the local play mode. All
 * listeners are attached in onActivityCreated, which runs after onCreateView has inflated the
 * layout.
 */
package renteto.jieli.com.jingbode.home

import renteto.jieli.com.jingbode.ContainerActivity
import renteto.jieli.com.jingbode.MainApplication
import renteto.jieli.com.jingbode.R
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.jieli.ac692x_case.common.bluetooth.BluetoothClient
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback
import com.jieli.bluetooth.utils.CommandBuilder
import com.jieli.component.Logcat
import com.jieli.component.utils.ToastUtil
import com.jieli.filebrowse.FileBrowseManager
import com.jieli.filebrowse.bean.SDCardBean

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class HomeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager;
        // attaching it here as well would add it to the container twice.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * The view!! calls below rely on onCreateView having returned a non-null view before this
     * callback runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<ImageButton>(R.id.ibtn_home_device)
            .setOnClickListener {
                val intent = Intent(activity, ContainerActivity::class.java)
                intent.putExtra("KEY_INFLATE_VIEW_ID", R.layout.view_stub_fragment_device_list)
                intent.putExtra("KEY_COMMON_ACTIVITY_TITLE", getString(R.string.bt_connect))
                // Only this button sets KEY_COMMON_ACTIVITY_SHOW_TOPVIEW; the other buttons leave
                // that extra unset.
                intent.putExtra("KEY_COMMON_ACTIVITY_SHOW_TOPVIEW", false)
                activity?.startActivity(intent)
            }
        view!!.findViewById<ImageButton>(R.id.ibtn_home_bt)
            .setOnClickListener {
                val intent = Intent(activity, ContainerActivity::class.java)
                intent.putExtra("KEY_INFLATE_VIEW_ID", R.layout.view_stub_fragment_bt)
                intent.putExtra("KEY_COMMON_ACTIVITY_TITLE", getString(R.string.btmate_bar_local))
                activity?.startActivity(intent)
            }
        view!!.findViewById<ImageButton>(R.id.ibtn_home_usb)
            .setOnClickListener {
                // The connection check comes first, so no screen opens and the device list is not
                // read while there is no Bluetooth link.
                if(!BluetoothClient.getInstance().isConnected){
                    ToastUtil.showToastShort(getString(R.string.bt_not_connect_device))
                    return@setOnClickListener
                }
                var opened = false
                if(FileBrowseManager.getInstance().onlineDev.size>0){
                    // The scan stops at the first entry whose index field is 0. device_tag gets
                    // the list position i, not that field: for the list [entry with index 1, entry
                    // with index 0], position 1 is sent.
                    for (i in 0..FileBrowseManager.getInstance().onlineDev.size-1){
                        if(FileBrowseManager.getInstance().onlineDev.get(i).index==0){
                            val intent = Intent(activity, ContainerActivity::class.java)
                            intent.putExtra("KEY_INFLATE_VIEW_ID", R.layout.view_stub_fragment_usb)
                            intent.putExtra("KEY_COMMON_ACTIVITY_TITLE", FileBrowseManager.getInstance().onlineDev.get(i).name)
                            intent.putExtra("device_tag", i)
                            activity?.startActivity(intent)
                            opened=true
                            break
                        }
                    }
                }
                // opened stays false when onlineDev is empty or holds no matching entry; both cases
                // show the same prompt.
                if(!opened){
                    ToastUtil.showToastShort("请插入设备")
                }
            }
        view!!.findViewById<ImageButton>(R.id.ibtn_home_sd)
            .setOnClickListener {
                if(!BluetoothClient.getInstance().isConnected){
                    ToastUtil.showToastShort(getString(R.string.bt_not_connect_device))
                    return@setOnClickListener
                }
                var opened = false
                if(FileBrowseManager.getInstance().onlineDev.size>0){
                    for (i in 0..FileBrowseManager.getInstance().onlineDev.size-1){
                        // Logs each entry as the scan visits it, including entries that do not
                        // match.
                        Logcat.e("sen","-----size-------"+FileBrowseManager.getInstance().onlineDev.get(i).toString())
                        // Index values 1 and 2 both count as the SD device, and the first one in
                        // list order wins. Both open the same layout as the USB button and differ
                        // only in title and position.
                        if (FileBrowseManager.getInstance().onlineDev.get(i).index==1 || FileBrowseManager.getInstance().onlineDev.get(i).index==2) {
                            val intent = Intent(activity, ContainerActivity::class.java)
                            intent.putExtra("KEY_INFLATE_VIEW_ID", R.layout.view_stub_fragment_usb)
                            intent.putExtra(
                                "KEY_COMMON_ACTIVITY_TITLE",
                                FileBrowseManager.getInstance().onlineDev.get(i).name
                            )
                            intent.putExtra("device_tag", i)
                            activity?.startActivity(intent)
                            opened=true
                            break
                        }
                    }
                }
                if(!opened){
                    ToastUtil.showToastShort("请插入设备")
                }
            }
        view!!.findViewById<ImageButton>(R.id.ibtn_home_linein)
            .setOnClickListener {
                // The mode-switch code is passed as a lambda to checkConnected instead of testing
                // isConnected here, as the USB and SD buttons do.
                MainApplication.getInstance().checkConnected(true) {
                    // No command is sent when deviceFun already equals 3, the same value that
                    // updateMode records after a successful switch, so pressing the button again
                    // does nothing.
                    if (BluetoothClient.getInstance().deviceInfo.deviceFun != 3.toByte()) {
                        BluetoothClient.getInstance().sendCommandAsync(
                            CommandBuilder.buildSwitchAuxModeCmd(),
                            object : CommandCallback {
                                override fun onCommandResponse(cmd: CommandBase) {
                                    // Only status 0 updates the local mode. After any other
                                    // status, or a call to onErrCode, the local play state is left
                                    // as it was.
                                    if (cmd.status == 0) {
                                        PlayControlImpl.getInstance()
                                            .updateMode(3.toByte())
                                    }
                                }

                                override fun onErrCode(error: BaseError) {

                                }
                            }
                        )
                    }
                }
            }
    }


    companion object {

        @JvmStatic
        fun newInstance(

        ) =
            HomeFragment().apply {

            }
    }
}

/*
 * Shows nearby Bluetooth devices in a list and lets the user connect to a device, or disconnect
 * from it, by tapping it. Once the activity is created, the fragment builds the list, registers a
 * callback with the shared BluetoothClient and starts a scan on a new thread. After that the
 * callback drives the UI. When a scan starts, the list is cleared except for the connected device.
 * Discovery and connection events add devices, and the connection status shows or hides a progress
 * dialog. The callback is unregistered in onDestroyView.
 */
package com.jieli.ac692x_case.common.fragment.devicelist

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.jieli.ac692x_case.common.R
import com.jieli.ac692x_case.common.bluetooth.BluetoothClient
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl
import com.jieli.bluetooth.utils.BluetoothUtil
import com.jieli.component.base.Jl_BaseFragment
import com.jieli.jl_dialog.Jl_Dialog
import java.util.ArrayList

/**
 * desc: The fragment to show the device list.
 */
class DeviceFragment : Jl_BaseFragment() {

    /**
     * Created in init and filled only through the callback's discovery, connection and scan-start
     * handlers.
     */
    var adapter: DeviceListAdapter? = null
    /**
     * Built on first use and then reused, so the dialog is never created twice.
     */
    var mNotifyDialog: Jl_Dialog? = null

    companion object {
        fun newInstance(): DeviceFragment = DeviceFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        BluetoothClient.getInstance().registerEventListener(callback)
        // The first scan starts on a new thread, while the refresh button starts later scans on
        // the click thread.
        Thread {
            BluetoothClient.getInstance().startScan()
        }.start()
    }

    fun init() {
        adapter = DeviceListAdapter(ArrayList())
        requireView().findViewById<RecyclerView>(R.id.rc_device_list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rc_device_list).layoutManager = LinearLayoutManager(activity)
        resources.getColor(R.color.rc_decoration)
        adapter?.setOnItemClickListener { _, _, position ->
            val connectedDevice = BluetoothClient.getInstance().getConnectedDevice()
            val device = adapter?.getItem(position)
            // Tapping the device that is already connected disconnects it, and tapping any other
            // device starts a connection to it.
            if (connectedDevice != null && BluetoothUtil.deviceEquals(connectedDevice, device)) {
                BluetoothClient.getInstance().disconnectDevice()
            } else {
                connectionToDevice(device)
            }
        }
        requireView().findViewById<ImageButton>(R.id.tv_device_list_refresh).setOnClickListener {
            // If Bluetooth is off, this turns it on instead of scanning, and onAdapterStatus then
            // starts the scan once the adapter reports enabled with BLE.
            if (BluetoothClient.getInstance().isBluetoothEnabled()) {
                BluetoothClient.getInstance().startScan()
            } else {
                BluetoothClient.getInstance().openOrCloseBluetooth(true)
            }
        }
        requireView().findViewById<ImageButton>(R.id.tv_device_list_back).setOnClickListener {
            activity?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onActivityCreated, so the callback stops touching views
        // after they are gone.
        BluetoothClient.getInstance().unregisterEventListener(callback)
    }

    var callback: BluetoothEventCallbackImpl = object : BluetoothEventCallbackImpl() {
        override fun onDiscoveryStatus(bBle: Boolean, bStart: Boolean) {
            super.onDiscoveryStatus(bBle, bStart)
            if (bStart) {
                adapter?.run {
                    // Clearing at scan start would also drop the connected device, so that device
                    // is added back first to keep it visible.
                    data.clear()
                    BluetoothClient.getInstance().getConnectedDevice()?.also { data.add(it) }
                    notifyDataSetChanged()
                }
            }
            requireView().findViewById<TextView>(R.id.tv_searching_tip).apply {
                // The tip shows only when a BLE scan starts, and it hides on any other status,
                // including a classic-Bluetooth scan start.
                visibility = if (bStart && bBle) View.VISIBLE else View.GONE
            }
        }

        override fun onAdapterStatus(bEnabled: Boolean, bHasBle: Boolean) {
            super.onAdapterStatus(bEnabled, bHasBle)
            if (bEnabled && bHasBle) {
                BluetoothClient.getInstance().startScan()
            } else {
                // If the adapter is enabled but has no BLE, nothing happens here.
                if (!bEnabled) {
                    requireView().findViewById<TextView>(R.id.tv_searching_tip).apply {
                        visibility = View.GONE
                    }
                }
            }
        }

        override fun onDiscovery(device: BluetoothDevice?) {
            super.onDiscovery(device)
            adapter?.addDevice(device)
        }

        override fun onConnection(device: BluetoothDevice?, status: Int) {
            super.onConnection(device, status)
            // Adds the device to the list, because a connected device may not have come from this
            // scan.
            onDiscovery(device)
            // Only status 3 shows the dialog, and every other status dismisses it.
            if (status == 3) {
                showConnectionDialog()
            } else {
                dismissConnectionDialog()
            }
        }
    }

    fun showConnectionDialog() {
        if (null == mNotifyDialog) {
            mNotifyDialog = Jl_Dialog.builder()
                .title(getString(R.string.tips))
                .content(getString(R.string.bt_connecting))
                .showProgressBar(true)
                .width(0.8f)
                .cancel(false)
                .build()
        }
        mNotifyDialog?.apply {
            // The isShow check stops a second show call while the dialog is already on screen.
            if (!isShow) {
                show(this@DeviceFragment.activity?.supportFragmentManager, "connet_to_ble")
            }
        }
    }

    fun dismissConnectionDialog() {
        mNotifyDialog?.apply {
            if (isShow) {
                dismiss()
            }
        }
    }

    fun connectionToDevice(device: BluetoothDevice?) {
        // The scan is stopped and the dialog shown before the connect call, and the dialog stays
        // up until onConnection reports a status other than 3.
        BluetoothClient.getInstance().stopScan()
        showConnectionDialog()
        BluetoothClient.getInstance().connectToDevice(device)
    }
}

/*
 * Binds each device's name and an icon, choosing the selected icon when the device's address
 * matches the client's connected device. Devices from the fragment's discovery events are added
 * without duplicates, and list refreshes are batched through the main handler.
 */
package com.jieli.ac692x_case.common.fragment.devicelist

import android.bluetooth.BluetoothDevice
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jieli.ac692x_case.common.R
import com.jieli.ac692x_case.common.bluetooth.BluetoothClient
import com.jieli.component.utils.HandlerManager

/**
 * desc: The adapter to show device list.
 */
class DeviceListAdapter(data: MutableList<BluetoothDevice?>?) : BaseQuickAdapter<BluetoothDevice, BaseViewHolder>(R.layout.item_device_list, data) {

    override fun convert(helper: BaseViewHolder?, item: BluetoothDevice?) {
        item?.also {
            helper?.setText(R.id.tv_device_name, it.name)
            helper?.getView<ImageView>(R.id.iv_device_status)
            helper?.setImageResource(R.id.iv_device_status, if (isConnectedDevice(it)) R.mipmap.ic_device_sel else R.mipmap.ic_device_normal)
        }
    }

    /**
     * The refresh is debounced. For example, three devices found 100 ms apart cause a single
     * refresh, 300 ms after the last one.
     */
    private var refreshTask = Runnable {
        notifyDataSetChanged()
    }

    fun addDevice(device: BluetoothDevice?) {
        data?.run {
            // The duplicate check uses the list's contains, and a refresh is still scheduled even
            // when the device is already present.
            if (!contains(device)) {
                add(device)
            }
            HandlerManager.getInstance().mainHandler.removeCallbacks(refreshTask)
            HandlerManager.getInstance().mainHandler.postDelayed(refreshTask, 300)
        }
    }

    fun isConnectedDevice(device: BluetoothDevice?): Boolean {
        // When there is no connection, the result is false for every device, so all items show the
        // normal icon.
        if (BluetoothClient.getInstance().isConnected()) {
            return BluetoothClient.getInstance().getConnectedDevice()!!.address.equals(device?.address)
        }
        return false
    }
}

/*
 * Shows each storage entry with its name and an icon chosen by type: 0 gets the SD icon, 3 the
 * line-in icon, and any other type the USB icon. The cache entry that DeviceListFragment appends
 * has type 1, so it gets the USB icon.
 */
package com.jieli.ac692x_case.common.music.device;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ac692x_case.common.R;
import com.jieli.filebrowse.bean.SDCardBean;

import java.util.ArrayList;

public class SDCardListAdapter extends BaseQuickAdapter<SDCardBean, BaseViewHolder> {

    public SDCardListAdapter() {
        super(R.layout.item_sdcard_list, new ArrayList<>());
    }

    @Override
    protected void convert(BaseViewHolder helper, SDCardBean item) {
        helper.setImageResource(R.id.iv_sdcard_list_icon, item.getType() == 0 ? R.mipmap.ic_defaut_sd : (item.getType()== 3?R.mipmap.ic_linein:R.mipmap.ic_default_usb));
        helper.setText(R.id.tv_sdcard_list_name, item.getName());
    }


}

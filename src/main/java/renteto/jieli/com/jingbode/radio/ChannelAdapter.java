/*
 * Binds the speaker's saved FM channels to item_radio_channel cells, writing each frequency with
 * one decimal.
 */
package renteto.jieli.com.jingbode.radio;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ac692x_case.common.bluetooth.bean.Channel;

import java.util.List;

import renteto.jieli.com.jingbode.R;

/**
 * The speaker's saved FM channels, one frequency per cell.
 */
public class ChannelAdapter extends BaseQuickAdapter<Channel, BaseViewHolder> {

    public ChannelAdapter(Context context, List<Channel> data) {
        super(R.layout.item_radio_channel, data);
        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, Channel item) {
        // String.format uses the default locale, so some locales show 101.5 as 101,5.
        helper.setText(R.id.tv_channel_freq, String.format("%.1f", item.getFreq()));
    }
}

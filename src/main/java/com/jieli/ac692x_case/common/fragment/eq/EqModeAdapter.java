/*
 * Binds EqBean items to grid cells and highlights the one whose mode equals selectMode; an item
 * with mode -1 shows an add icon instead of its name label.
 */
package com.jieli.ac692x_case.common.fragment.eq;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ac692x_case.common.R;

import java.util.List;

public class EqModeAdapter extends BaseQuickAdapter<EqBean, BaseViewHolder> {
    /**
     * Starts at -1, the same value that marks the add item, so before any setSelectMode call such
     * an item counts as selected.
     */
    private int selectMode = -1;

    public EqModeAdapter(@Nullable List<EqBean> data) {
        super(R.layout.item_eq_mode, data);
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
        // Rebinds every cell, since the old and new selected cells are not tracked separately.
        notifyDataSetChanged();
    }

    public int getSelectMode() {
        return selectMode;
    }

    @Override
    protected void convert(BaseViewHolder helper, EqBean item) {
        helper.getView(R.id.tv_eq_mode_name).setSelected((item.getMode() == selectMode));
        // A src of 0 means no icon: a recycled holder's previous image and highlight are cleared.
        if(item.getSrc()!=0){
            ((ImageView)helper.getView(R.id.iv_eq_icon)).setImageResource(item.getSrc());
            helper.getView(R.id.iv_eq_icon).setSelected(item.getMode() == selectMode);
        } else {
            ((ImageView)helper.getView(R.id.iv_eq_icon)).setImageDrawable(null);
            helper.getView(R.id.iv_eq_icon).setSelected(false);
        }
        helper.getView(R.id.iv_eq_mode_add).setVisibility(item.getMode() == -1 ? View.VISIBLE : View.GONE);
        helper.getView(R.id.tv_eq_mode_name).setVisibility(item.getMode() == -1 ? View.GONE : View.VISIBLE);

        helper.setText(R.id.tv_eq_mode_name,item.getName());
        // Both the label and the tag view get the name, even when the label is hidden for mode -1.
        helper.setText(R.id.view_eq_mode_tag,item.getName());
    }
}

/*
 * Shows the files and folders of the browsed folder and highlights the entry matching the stored
 * device index and cluster, but only while the play controller is in mode 1. setSelected stores
 * both values and redraws the whole list, so callers change the highlight through it rather than
 * per item.
 */
package com.jieli.ac692x_case.common.music.device;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ac692x_case.common.R;
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.filebrowse.bean.FileStruct;

import java.util.ArrayList;

public class FileListAdapter extends BaseQuickAdapter<FileStruct, BaseViewHolder> {



    /**
     * Together with selectedCluster, this identifies the highlighted file; both stay at 0 until
     * setSelected is first called.
     */
    private byte devIndex;
    private int selectedCluster;
    public byte getDevIndex() {
        return devIndex;
    }

    public void setSelected(byte devIndex,int selectedCluster) {
        this.devIndex = devIndex;
        this.selectedCluster = selectedCluster;
        notifyDataSetChanged();
    }

    public int getSelectedCluster() {
        return selectedCluster;
    }

    public FileListAdapter() {
        super(R.layout.item_file_list_item, new ArrayList<>());
    }

    @Override
    protected void convert(BaseViewHolder helper, FileStruct item) {
        if (helper == null || item == null) return;

        // Files get the file icon and folders the folder icon, based on isFile.
        helper.setImageResource(R.id.iv_file_type, item.isFile() ? R.mipmap.ic_file : R.mipmap.ic_folder);
        TextView tvfileName=helper.getView(R.id.tv_file_name);
        boolean selected = isSelected(item);
        tvfileName.setSelected(selected);
        // The selected state and the text colour come from the same flag, so the two never
        // disagree for a row.
        helper.setTextColor(R.id.tv_file_name, CommonUtil.getMainContext().getResources().getColor(selected? R.color.rc_item_com_text_selected : R.color.rc_item_com_text));
        helper.setText(R.id.tv_file_name, item.getName());
    }

    private boolean isSelected(FileStruct fileStruct) {
        if (fileStruct == null) return false;
        boolean isSelected = false;
        // All three conditions must hold: same cluster, same device index, and mode 1, which
        // FileListFragment sets when it plays a file. In any other mode no row is highlighted. For
        // example, cluster 12 on device 1 matches only while mode is 1.
        if(fileStruct.getCluster()==selectedCluster&&fileStruct.getDevIndex()==devIndex&&PlayControlImpl.getInstance().getMode()==1){
            isSelected =true;
        }
        return isSelected;
    }

}

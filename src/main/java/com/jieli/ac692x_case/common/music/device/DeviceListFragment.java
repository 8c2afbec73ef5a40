/*
 * Lists the storage devices that FileBrowseManager reports, adds a fixed cache-clearing entry at
 * the end, and routes taps on the list. A tap opens a device's file list, switches the device to
 * line-in mode or clears the cache. onCreateView builds the list and registers a file observer;
 * its only non-empty callback rebuilds the list when card status changes, and onDestroyView
 * removes it, so the two must stay paired. Creation and the observer both build the list contents
 * through getOnlineDev, so the filtering rules live in one place. onActivityCreated fills the
 * supported-format label, from cached device info or by an asynchronous query.
 */
package com.jieli.ac692x_case.common.music.device;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ac692x_case.common.R;
import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.GetSysInfoCmd;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.component.ui.CommonDecoration;
import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.SDCardBean;
import com.jieli.filebrowse.interfaces.FileObserver;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends Jl_BaseFragment implements BaseQuickAdapter.OnItemClickListener {



    RecyclerView rcDeviceList;
    TextView tvSupportFormat;
    private SDCardListAdapter mSdCardListAdapter;

    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        rcDeviceList = view.findViewById(R.id.rc_device_list);
        tvSupportFormat=view.findViewById(R.id.tv_support_format);
        rcDeviceList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The divider uses the rc_decoration colour with a size argument of 1, the same setup
        // FileListFragment uses for its file list.
        CommonDecoration commonDecoration = new CommonDecoration(inflater.getContext(), LinearLayoutManager.VERTICAL,
                inflater.getContext().getResources().getColor(R.color.rc_decoration), 1);
        rcDeviceList.addItemDecoration(commonDecoration);
        mSdCardListAdapter = new SDCardListAdapter();
        mSdCardListAdapter.setOnItemClickListener(this);
        // The data is set before the adapter is attached, so the first layout already shows the
        // current devices.
        mSdCardListAdapter.setNewData(getOnlineDev());
        rcDeviceList.setAdapter(mSdCardListAdapter);
        // Registered here and removed in onDestroyView; without the removal, status changes would
        // keep reaching this fragment after its view is gone.
        FileBrowseManager.getInstance().addFileObserver(fileObserver);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The device is queried only when it is connected and its cached format string is empty;
        // otherwise the cached value is formatted straight into the label.
        if(BluetoothClient.getInstance().isConnected() && TextUtils.isEmpty(BluetoothClient.getInstance().getDeviceInfo().getFormat())) {
            getFileSupportFormat();
        }else{
            tvSupportFormat.setText(String.format(getString(R.string.support_format),BluetoothClient.getInstance().getDeviceInfo().getFormat()));
        }
    }
    /**
     * Builds the list on each call. When aux is enabled, the manager's list is taken whole.
     * Otherwise, entries of type 3 are dropped; SDCardListAdapter draws those with the line-in
     * icon. A synthetic entry is then appended in both cases, so the list is never empty.
     */
    public List<SDCardBean> getOnlineDev() {
        List<SDCardBean> onlineDev=new ArrayList<>();
        if(BluetoothClient.getInstance().isAuxEnable()) {
            onlineDev=FileBrowseManager.getInstance().getOnlineDev();
        }else{
            for(SDCardBean sdCardBean:FileBrowseManager.getInstance().getOnlineDev()) {
                if(sdCardBean.getType()!=3) {
                    onlineDev.add(sdCardBean);
                }
            }
        }
        // Index 5 is the value onItemClick matches to clear the cache; type 1 makes
        // SDCardListAdapter draw the USB icon for this entry.
        SDCardBean sdCardBean=new SDCardBean();
        sdCardBean.setIndex(5);
        sdCardBean.setType(1);
        sdCardBean.setName(" 清理缓存");
        onlineDev.add(sdCardBean);
        return onlineDev;
    }


    private FileObserver fileObserver = new FileObserver() {
        @Override
        public void onFileReceiver(List<FileStruct> itemList) {

        }

        @Override
        public void onFileReadStop(boolean isEnd) {

        }

        @Override
        public void onFileReadStart() {

        }

        @Override
        public void onFileReadFailed(int status) {

        }

        @Override
        public void onSdCardStatusChange(List<SDCardBean> sdCardList) {
            // The adapter is null until onCreateView creates it, so status changes arriving
            // earlier are skipped.
            if (mSdCardListAdapter != null) {
                mSdCardListAdapter.setNewData(getOnlineDev());
            }
        }



        @Override
        public void OnFlayCallback(boolean bidirection) {

        }
    };


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        //选择加载哪种设备的文件列表
        if (mSdCardListAdapter.getData().get(position).getIndex() < 4) {
            changeFragment(R.id.file_browse_contain, FileListFragment.newInstance(mSdCardListAdapter.getItem(position)), FileListFragment.class.getSimpleName());
        }else if(mSdCardListAdapter.getData().get(position).getIndex()==4){//line_in
            handlerLineInClick();
        }else if(mSdCardListAdapter.getData().get(position).getIndex()==5) {
            FileBrowseManager.getInstance().cleanCache();
        }
    }
    /**
     * Does nothing when device info is missing or its function code is 3. Otherwise it sends the
     * switch-aux command, and only a zero status reply sets the play controller mode to 3. Errors
     * are ignored, so on failure the mode is left as it was.
     */
    private void handlerLineInClick(){
        if(BluetoothClient.getInstance().getDeviceInfo()==null) return;
        if(BluetoothClient.getInstance().getDeviceInfo().getDeviceFun()!=3) {
            BluetoothClient.getInstance().sendCommandAsync(CommandBuilder.buildSwitchAuxModeCmd(), new CommandCallback() {
                @Override
                public void onCommandResponse(CommandBase commandBase) {
                    if(commandBase.getStatus()==0) {
                        PlayControlImpl.getInstance().updateMode((byte) 3);
                    }
                }

                @Override
                public void onErrCode(BaseError baseError) {

                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        FileBrowseManager.getInstance().removeFileObserver(fileObserver);
        // Nulling the label lets the late reply in getFileSupportFormat see that the view is gone.
        tvSupportFormat = null;
        super.onDestroyView();
    }

    /**
     * On status 0, the bytes of the first attribute are turned into a String with the platform
     * default charset and shown in the label. An empty attribute list leaves the label untouched,
     * and error replies are ignored.
     */
    private void getFileSupportFormat(){
        BluetoothClient.getInstance().getFileFormat(new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase commandBase) {
                if(commandBase.getStatus()==0) {
                    List<AttrBean> attrs =((GetSysInfoCmd) commandBase).getResponse().getAttrs();
                    if (attrs.size() < 1) return;
                    AttrBean attrBean = attrs.get(0);
                    String supportFormat = new String(attrBean.getAttrData());
                    JL_Log.e("sen","support format:"+supportFormat);
                    // The view may already be gone when this asynchronous reply arrives: onDestroyView
                    // clears the field.
                    if (tvSupportFormat != null)
                        tvSupportFormat.setText(String.format(getString(R.string.support_format), supportFormat));
                }
            }

            @Override
            public void onErrCode(BaseError baseError) {

            }
        });
    }
}

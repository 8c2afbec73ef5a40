/*
 * Shows the contents of the current folder on one device, pulls more entries from
 * FileBrowseManager page by page, and plays or enters an entry when it is tapped. initView
 * registers the fragment as a file observer and seeds the adapter. Entries then arrive through
 * onFileReceiver, and the read stop and failed callbacks drive the adapter's load-more footer.
 * Bluetooth event and play controller listeners keep the highlighted file in step with the device.
 * onDestroyView removes the Bluetooth, play and file listeners along with any pending delayed
 * play.
 */
package com.jieli.ac692x_case.common.music.device;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ac692x_case.common.R;
import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicNameInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.MusicStatusInfo;
import com.jieli.ac692x_case.common.playcontroller.PlayControlCallback;
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.component.ui.CommonDecoration;
import com.jieli.component.utils.HandlerManager;
import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;
import com.jieli.filebrowse.bean.SDCardBean;
import com.jieli.filebrowse.interfaces.FileObserver;

import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends Jl_BaseFragment implements BaseQuickAdapter.OnItemClickListener,FileObserver, BaseQuickAdapter.RequestLoadMoreListener {
    private static final String tag = FileListFragment.class.getSimpleName();
    ImageView ivDeviceCurrent;
    TextView tvDeviceCurrent;
    RecyclerView rcFileList;
    private FileListAdapter fileListAdapter;
    /**
     * The device being browsed. newInstance sets it, but onCreate can replace it from the activity
     * intent.
     */
    private SDCardBean sdCardBean;
    private boolean needDelayPlay=false;
    /**
     * A single reusable task, so a new tap replaces a pending delayed play instead of queuing
     * another.
     */
    private DelayPlayTask delayPlayTask=new DelayPlayTask();

    public void setSdCardBean(SDCardBean sdCardBean) {
        this.sdCardBean = sdCardBean;
    }

    public static FileListFragment newInstance(SDCardBean sdCardBean) {
        FileListFragment fileListFragment = new FileListFragment();
        fileListFragment.setSdCardBean(sdCardBean);
        return fileListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the intent carries no non-negative "device_tag" extra, the host activity is finished.
        // Otherwise, the online device at that position replaces the one passed to newInstance.
        if (getActivity().getIntent() != null) {
            int devTag = getActivity().getIntent().getIntExtra("device_tag", -1);
            if (devTag < 0) {
                getActivity().finish();
                return;
            }
            sdCardBean = FileBrowseManager.getInstance().getOnlineDev().get(devTag);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        ivDeviceCurrent = view.findViewById(R.id.iv_device_current);
        tvDeviceCurrent = view.findViewById(R.id.tv_device_current);
        //获取组件引用
        rcFileList = view.findViewById(R.id.rc_file_list);
        initView();
        // Both listeners are registered with the view and unregistered in onDestroyView.
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
        BluetoothClient.getInstance().registerEventListener(bluetoothEventCallback);
        // Only when the brand is "oppo", ignoring case, does onItemClick defer the play call by
        // 100 ms after pausing a running player.
        if(android.os.Build.BRAND.equalsIgnoreCase("oppo")) {
            needDelayPlay=true;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        HandlerManager.getInstance().getMainHandler().removeCallbacks(delayPlayTask);
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback);
        BluetoothClient.getInstance().unregisterEventListener(bluetoothEventCallback);
        FileBrowseManager.getInstance().removeFileObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device's current index and cluster are re-read on every resume, and the list is
        // redrawn only when either differs from the adapter's stored selection.
        byte devIndex=BluetoothClient.getInstance().getDeviceInfo().getCurrentDevIndex();
        int cluster=BluetoothClient.getInstance().getDeviceInfo().getCluster();
        Logcat.d("Sen","======onresume=========devIndex="+devIndex+"\tcluster="+cluster);
        if(fileListAdapter.getDevIndex()!=devIndex||fileListAdapter.getSelectedCluster()!=cluster)
            fileListAdapter.setSelected(devIndex,cluster);
    }

    private void initView() {
       // The folder's path labels the header, and the children it already holds seed the list.
       Folder folder = FileBrowseManager.getInstance().getCurrentReadFile(sdCardBean);
        fileListAdapter = new FileListAdapter();
        fileListAdapter.setOnItemClickListener(this);
        rcFileList.setLayoutManager(new LinearLayoutManager(getContext()));
        rcFileList.setAdapter(fileListAdapter);
        CommonDecoration commonDecoration = new CommonDecoration(getContext(), LinearLayoutManager.VERTICAL,
                getContext().getResources().getColor(R.color.rc_decoration), 1);
        rcFileList.addItemDecoration(commonDecoration);
        tvDeviceCurrent.setText(folder.getPathString());
        // The observer is registered before any load is started below, so entries from that load
        // reach onFileReceiver.
        FileBrowseManager.getInstance().addFileObserver(this);
        fileListAdapter.setNewData(folder.getChildFileStructs());
        fileListAdapter.disableLoadMoreIfNotFullPage(rcFileList);
        fileListAdapter.setOnLoadMoreListener(this,rcFileList);
        // When the folder is already fully loaded, loadMoreEnd is both posted here and called
        // directly below; either way the footer ends in its finished state.
        if(folder.isLoadFinished(false)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fileListAdapter.loadMoreEnd();
                }
            });
        }
        if(fileListAdapter.getData().size()<1&&!folder.isLoadFinished(false)) {//当前没有数据且未导航完成，则主动触发导航列表
            onLoadMoreRequested();
        }else if(folder.isLoadFinished(false)){
            fileListAdapter.loadMoreEnd();
        }
        View.OnClickListener clickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked();
            }
        };
        tvDeviceCurrent.setOnClickListener(clickListener);
        ivDeviceCurrent.setOnClickListener(clickListener);
    }

    public void onViewClicked() {
        // Going back happens only while the header path contains "/". The list is cleared before
        // backBrowse so that the parent's entries, arriving through onFileReceiver, do not follow
        // the child's old ones.
        if (tvDeviceCurrent == null || tvDeviceCurrent.getText().toString().contains("/")) {
            fileListAdapter.setNewData(new ArrayList<>());
            FileBrowseManager.getInstance().backBrowse(sdCardBean);
            tvDeviceCurrent.setText(FileBrowseManager.getInstance().getCurrentReadFile(sdCardBean).getPathString());
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        FileStruct fileStruct = fileListAdapter.getItem(position);
        // Files are played and folders are entered.
        if (fileStruct.isFile()) {
            // A playing player is paused first. The device play then runs at once, or 100 ms later
            // through delayPlayTask when needDelayPlay is set. With no running player, no delay is
            // applied even on those devices.
            boolean needRestart=JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().isPlaying();
            if(needRestart) {
                Logcat.e("sen","-----pause------"+android.os.Build.BRAND);
                JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().pause();
            }
            if(needDelayPlay&&needRestart) {
                HandlerManager.getInstance().getMainHandler().removeCallbacks(delayPlayTask);
                delayPlayTask.setFileStruct(fileStruct);
                HandlerManager.getInstance().getMainHandler().postDelayed(delayPlayTask,100);
            }
            else {
                // The order is: request playback, set mode 1 (which enables highlighting in
                // FileListAdapter), store index and cluster in the device info, then highlight.
                // DelayPlayTask.run repeats the same steps, so a change to one must be made in
                // both.
                FileBrowseManager.getInstance().playFile(fileStruct, sdCardBean);
                PlayControlImpl.getInstance().updateMode((byte) 1);
                BluetoothClient.getInstance().getDeviceInfo().setCurrentDevIndex(fileStruct.getDevIndex());
                BluetoothClient.getInstance().getDeviceInfo().setCluster(fileStruct.getCluster());
                fileListAdapter.setSelected(fileStruct.getDevIndex(),fileStruct.getCluster());
            }
        } else {
            // The manager moves into the folder, and the list is cleared so the folder's entries,
            // delivered to onFileReceiver, start from empty. The header then shows the new path.
            FileBrowseManager.getInstance().appenBrowse(fileStruct, sdCardBean);
            fileListAdapter.setNewData(new ArrayList<>());
            tvDeviceCurrent.setText(FileBrowseManager.getInstance().getCurrentReadFile(sdCardBean).getPathString());
        }
    }
    @Override
    public void onLoadMoreRequested() {
        JL_Log.e("sen","--------onLoadMoreRequested-----");
       // Maps the manager's return code to the footer: 3 ends paging, 1 completes the page, 0
       // leaves the footer untouched, and any other value marks the load as failed. The null check
       // comes after loadMore, so the request is still made when no adapter exists yet.
       int state= FileBrowseManager.getInstance().loadMore(sdCardBean);
       if(fileListAdapter==null) return;
       if(state==3) {
           fileListAdapter.loadMoreEnd();
       }else if(state==1){
           fileListAdapter.loadMoreComplete();
       }else if(state!=0) {
           fileListAdapter.loadMoreFail();
       }
    }

    @Override
    public void onFileReceiver(List<FileStruct> itemList) {
        // Results may arrive off the main thread, so they are added on the main handler. The check
        // inside skips results that arrive after teardown, also once the fragment is detached.
        HandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(fileListAdapter!=null&&getActivity()!=null&&!getActivity().isDestroyed()) {
                    fileListAdapter.addData(itemList);
                }
            }
        });
    }

    @Override
    public void onFileReadStop(boolean isEnd) {
        JL_Log.e("sen","--------onFileReadStop-----"+isEnd);
        // With isEnd set, no more entries will come and paging ends; otherwise the page is
        // completed so scrolling can ask for more.
        if (isEnd) {
            fileListAdapter.loadMoreEnd();
        } else {
            fileListAdapter.loadMoreComplete();
        }
        dismissLoadDialog();
    }

    @Override
    public void onFileReadStart() {
        showLoadDialog();
    }

    @Override
    public void onFileReadFailed(int status) {
        // A failed read marks the load as failed and, like a stop, ends the loading indicator.
        fileListAdapter.loadMoreFail();
        dismissLoadDialog();
    }

    @Override
    public void onSdCardStatusChange(List<SDCardBean> sdCardList) {
        // Devices are compared by handler. If the browsed device is still in the new list, nothing
        // happens; if it is gone, the host activity is finished.
        for (SDCardBean sdCardBean : sdCardList) {
            if (sdCardBean.getDevHandler() == this.sdCardBean.getDevHandler()) return;
        }
        getActivity().finish();
    }

    @Override
    public void OnFlayCallback(boolean isBusy) {
        // Pauses a playing local player. When connected to a device with isStSdk set, it also
        // requests the device's music info without a callback.
        if(JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().isPlaying()) {
            JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().pause();
        }
        if(BluetoothClient.getInstance().isConnected()) {
            if (BluetoothClient.getInstance().getDeviceInfo().isStSdk()) {
                BluetoothClient.getInstance().getDeviceMusicInfo(null);
            }
        }
    }
    /**
     * A name change updates only the cluster, and a status change only the device index. Each
     * keeps the other half of the selection as the adapter already holds it.
     */
    private BluetoothEventCallbackImpl bluetoothEventCallback=new BluetoothEventCallbackImpl(){
        @Override
        public void onMusicNameChange(MusicNameInfo info) {
            super.onMusicNameChange(info);
            if(fileListAdapter!=null)
                fileListAdapter.setSelected(fileListAdapter.getDevIndex(),info.getCluster());
        }

        @Override
        public void onMusicStatusChange(MusicStatusInfo info) {
            super.onMusicStatusChange(info);
            if(fileListAdapter!=null)
            fileListAdapter.setSelected(info.getCurrentDev(),fileListAdapter.getSelectedCluster());
        }
    };
    /**
     * Mode changes redraw the list because FileListAdapter highlights a row only in mode 1.
     */
    private PlayControlCallback playControlCallback=new PlayControlCallback(){
        @Override
        public void onModeChange(int mode) {
            super.onModeChange(mode);
            if(fileListAdapter!=null)
                fileListAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Both dialog helpers only write a log line; no dialog is shown.
     */
    private void showLoadDialog() {
        JL_Log.e(tag, "-------------------showLoadDialog------------------");
    }

    private void dismissLoadDialog() {
        JL_Log.e(tag, "-------------------dismissLoadDialog------------------");
    }
    /**
     * Holds the most recently tapped file. Because pending callbacks are removed before each
     * repost, only the latest tap is played. run does nothing until a file has been set.
     */
    private class DelayPlayTask implements Runnable{
        FileStruct fileStruct;
        public void setFileStruct(FileStruct fileStruct){
            this.fileStruct=fileStruct;
        }
        @Override
        public void run() {
            if(fileStruct==null) return ;
            FileBrowseManager.getInstance().playFile(fileStruct, sdCardBean);
            PlayControlImpl.getInstance().updateMode((byte) 1);
            BluetoothClient.getInstance().getDeviceInfo().setCurrentDevIndex(fileStruct.getDevIndex());
            BluetoothClient.getInstance().getDeviceInfo().setCluster(fileStruct.getCluster());
            fileListAdapter.setSelected(fileStruct.getDevIndex(),fileStruct.getCluster());
        }
    }
}

/*
 * Runs an FM radio screen over a Bluetooth link. Taps on the preset grid, drags on the frequency
 * scale, turns of the frequency and volume dials and button presses become device commands, and
 * device events flow back to redraw the frequency, play state, volume and channel list. Every FM
 * command passes through sendCmdToDevice, which first switches the device into FM mode (function
 * 4) when it is in another function. It sends the real command only after that switch answers with
 * status 0. The Bluetooth event listener is registered in onCreateView and removed in
 * onDestroyView before the views are unbound, because its callbacks write to bound views.
 */
package renteto.jieli.com.jingbode.radio;

import renteto.jieli.com.jingbode.R;
import renteto.jieli.com.jingbode.widget.RotatingView;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.ac692x_case.common.bluetooth.bean.Channel;
import com.jieli.ac692x_case.common.bluetooth.bean.FmStatusInfo;
import com.jieli.ac692x_case.common.bluetooth.bean.VolumeInfo;
import com.jieli.ac692x_case.common.playcontroller.PlayControlCallback;
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.component.ui.CommonDecoration;
import com.jieli.component.utils.ValueUtil;
import com.jieli.jl_dialog.Jl_Dialog;
import com.jieli.jl_dialog.interfaces.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * FM 功能
 */
public class RadioFragment extends Jl_BaseFragment {

    @BindView(R.id.tv_cur_freq)
    TextView tvCurFreq;
    @BindView(R.id.rc_radio_channle)
    RecyclerView rcRadioChannle;
    /**
     * Holds the binding made in onCreateView; calling unbind nulls every bound view field, so it
     * must run after all listeners that touch those views are removed.
     */
    Unbinder unbinder;
    @BindView(R.id.freq_view)
    JL_ScrollRadioView freqView;
    @BindView(R.id.ibtn_radio_play_or_pause)
    ImageButton ibtnRadioPlayOrPause;
    @BindView(R.id.rotation_fm_freq)
    FreqRotatingView rotationFmFreq;
    @BindView(R.id.rotation_fm_vol)
    RotatingView rotationFmVol;
    /**
     * Its data is replaced wholesale by onFmChannelsChange; an item click reads the channel index
     * and frequency at the tapped position.
     */
    ChannelAdapter channelAdapter;
    private byte mode;

    /**
     * Both overrides only forward to the superclass; it is registered in onActivityCreated and
     * removed in onDestroyView.
     */
    private PlayControlCallback playControlCallback = new PlayControlCallback() {
        @Override
        public void onPlayStateChange(boolean isPlay) {
            super.onPlayStateChange(isPlay);

        }

        @Override
        public void onVolumeChange(int volume, int max) {
            super.onVolumeChange(volume, max);
        }

    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The grid starts empty and fills only when the device reports its channels.
        List<Channel> list = new ArrayList<>();
        rcRadioChannle.setLayoutManager(new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false));
        channelAdapter = new ChannelAdapter(getContext(), list);
        rcRadioChannle.setAdapter(channelAdapter);
        // Two decorations are added with 12 dp converted to pixels; they differ only in their
        // second argument.
        rcRadioChannle.addItemDecoration(new CommonDecoration(getContext(),1,
                0, ValueUtil.dp2px(getContext(),12)));
        rcRadioChannle.addItemDecoration(new CommonDecoration(getContext(),0,
                0, ValueUtil.dp2px(getContext(),12)));
        // The scale moves at once to the tapped channel's frequency, without waiting for the
        // device to confirm the selection.
        channelAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                selectChannel(channelAdapter.getData().get(position).getIndex());
                updateFreqView(channelAdapter.getData().get(position).getFreq());
            }
        });

        // While dragging, only the display follows the scale; the frequency is sent once, when the
        // finger lifts, so a drag costs one command.
        freqView.setOnValueChangeListener(new JL_ScrollRadioView.OnValueChangeListener() {
            @Override
            public void onChange(JL_ScrollRadioView jlscrollView, int selectedIndex, float selectedValue) {
                updateFreqView(selectedValue);
            }

            @Override
            public void onFling(float speed) {
            }

            @Override
            public void onActionUp(float selectedValue) {
                selectFreq(selectedValue);
            }
        });

        // The dial reports tenths of a unit: a value of 1015 becomes 101.5, which is both sent and
        // shown.
        rotationFmFreq.setOnTempChangeListener(new FreqRotatingView.OnTempChangeListener() {
            @Override
            public void change(FreqRotatingView v, int temp) {
                Logcat.e("sen","------freq change--->"+temp);
                float freq = temp / 10f;
                selectFreq(freq);
                updateFreqView(freq);
            }
        });

        rotationFmVol.setOnTempChangeListener(new RotatingView.OnTempChangeListener() {
            @Override
            public void change(RotatingView v, int temp) {
                Logcat.e("sen","------volume change--->"+temp);
                // Volume goes straight to the client rather than through sendCmdToDevice, so it
                // never triggers the FM mode switch.
                BluetoothClient.getInstance().adjustVolume(temp);
            }
        });

        BluetoothClient.getInstance().registerEventListener(callback);
        // The volume dial is seeded only when device info is already present; otherwise it waits
        // for the first volume event.
        if (BluetoothClient.getInstance().getDeviceInfo() != null) {
            rotationFmVol.setTemp(0,
                    BluetoothClient.getInstance().getDeviceInfo().getMaxVolume(),
                    BluetoothClient.getInstance().getDeviceInfo().getVolume());
        }
        return view;
    }

    /**
     * Values below the scale's current minimum are ignored, so 80.0 with a minimum of 87.5 leaves
     * both scale and text as they were; otherwise the text shows one decimal, for example 101.46
     * as 101.5.
     */
    private void updateFreqView(float freqValue){
        if (freqValue < freqView.getMinValue()){
            return;
        }
        freqView.setSelectedValue(freqValue);
        tvCurFreq.setText(String.format("%.1f", freqValue));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // only query FM info when the device is already in FM mode (4)
            if (BluetoothClient.getInstance().getDeviceInfo() == null ||
                    BluetoothClient.getInstance().getDeviceInfo().getDeviceFun() != 4)
                return;
            // No callback is passed, so nothing here reads the reply.
            BluetoothClient.getInstance().getFmInfo(null);
        }
    }

    @Override
    public void onDestroyView() {
        // Both listeners go before unbinding, so no late event reaches a nulled view.
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback);
        BluetoothClient.getInstance().unregisterEventListener(callback);
        super.onDestroyView();
        unbinder.unbind();
    }

    private BluetoothEventCallbackImpl callback = new BluetoothEventCallbackImpl() {

        @Override
        public void onFmChannelsChange(List<Channel> channels) {
            super.onFmChannelsChange(channels);
            channelAdapter.setNewData(channels);
        }

        @Override
        public void onDeviceFunChange(byte funCode) {
            super.onDeviceFunChange(funCode);
            // A function code below 4 closes the scan dialog; 4 and above leave it open.
            if (funCode < 4) {
                dismissScanDialog();
            }
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Any connection change, whatever its status, closes the scan dialog.
            dismissScanDialog();
        }

        @Override
        public void onVolumeChange(VolumeInfo info) {
            super.onVolumeChange(info);
            // The dial range is rebuilt from each event, from 0 to the reported maximum.
            rotationFmVol.setTemp(0, info.getMax(), info.getVolume());
        }

        // The lower bound of the scroll view follows the band mode: mode 0 gives 87.5 and any
        // other mode gives 76.0. The bound is set before the frequency is checked against it.
        @Override
        public void onFmStatusChange(FmStatusInfo info) {
            super.onFmStatusChange(info);
            // A play state of true closes the scan dialog.
            if (info.isPlay()){
                dismissScanDialog();
            }
            Log.e("sen","onFmStatusChange---play status -->"+info.isPlay());
            ibtnRadioPlayOrPause.setSelected(info.isPlay());
            // The button's selected state and its icon both follow the play flag.
            ibtnRadioPlayOrPause.setImageResource(info.isPlay()? R.mipmap.ic_paly: R.mipmap.ic_pause);
            if (info.getMode() == 0){
                freqView.setMinValue(87.5f);
            }else {
                freqView.setMinValue(76.0f);
            }
            // Runs after the minimum is set, so a frequency is checked against the bound of the
            // mode in the same event.
            updateFreqView(info.getFreq());
        }

    };

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static RadioFragment newInstance() {
        Bundle args = new Bundle();
        RadioFragment fragment = new RadioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Neither selection passes a callback; the result shows only through later device events.
     */
    private void selectChannel(byte channelIndex) {
        sendCmdToDevice(CommandBuilder.buildFmSelChannelCmd(channelIndex), null);
    }

    private void selectFreq(float value) {
        sendCmdToDevice(CommandBuilder.buildFmSelectFreqCmd(value), null);
    }

    @OnClick(R.id.ibtn_down_freq)
    public void onIbtnDownFreqClicked() {
        // The step buttons change nothing on screen; the new frequency appears only when the
        // device reports its status.
        sendCmdToDevice(CommandBuilder.buildFmPrevFreqCmd(), null);
    }

    @OnClick(R.id.ibtn_last_channle)
    public void onIbtnLastChannleClicked() {
        sendCmdToDevice(CommandBuilder.buildFmPrevChannelCmd(), null);
    }

    @OnClick(R.id.ibtn_radio_play_or_pause)
    public void onIbtnRadioPlayOrPauseClicked() {
        sendCmdToDevice(CommandBuilder.buildFmPlayOrPauseCmd(), null);
    }

    @OnClick(R.id.ibtn_next_channle)
    public void onIbtnNextChannleClicked() {
        sendCmdToDevice(CommandBuilder.buildFmNextChannelCmd(), null);
    }

    @OnClick(R.id.ibtn_add_freq)
    public void onIbtnAddFreqClicked() {
        sendCmdToDevice(CommandBuilder.buildFmNextFreqCmd(), null);
    }

    @OnClick(R.id.btn_radio_scan_forward)
    public void onBtnRadioScanForwardClicked() {
        // Each scan button opens the progress dialog before sending; the three scan buttons differ
        // only in the mode byte.
        showScanDialog();
        byte mode = 0x01;//向前扫描
        sendCmdToDevice(CommandBuilder.buildFmScanCmd(mode), null);
    }

    @OnClick(R.id.ibtn_radio_scan)
    public void onIbtnRadioScanClicked() {
        showScanDialog();
        byte mode = 0x00;
        sendCmdToDevice(CommandBuilder.buildFmScanCmd(mode), null);
    }

    @OnClick(R.id.btn_radio_scan_back)
    public void onBtnRadioScanBackClicked() {
        showScanDialog();
        byte mode = 0x02;
        sendCmdToDevice(CommandBuilder.buildFmScanCmd(mode), null);
    }

    /**
     * Built lazily on the first scan and reused for every later one.
     */
    private Jl_Dialog scanDialog;

    private void showScanDialog() {
        if (scanDialog == null) {
            // The dialog is not cancelable, so it closes only through its left button, which sends
            // scan mode 3 and dismisses it, or through the device events that call
            // dismissScanDialog.
            scanDialog = Jl_Dialog.builder()
                    .width(0.8f)
                    .cancel(false)
                    .showProgressBar(true)
                    .title(getString(R.string.tips))
                    .content("搜索中")
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            sendCmdToDevice(CommandBuilder.buildFmScanCmd((byte) 3), null);
                            fragment.dismiss();
                        }
                    })
                    .left(getString(R.string.cancel)).build();
        }
        // Skips the show when the dialog is already up, so a second scan press does not add it
        // twice.
        if (!scanDialog.isShow()) {
            scanDialog.show(getFragmentManager(), "scandialog");
        }
    }

    private void dismissScanDialog() {
        // A no-op before the first scan, when no dialog has been built yet.
        if (scanDialog != null && scanDialog.isShow()) {
            scanDialog.dismiss();
        }
    }

    // switches the device to FM mode (4) first when needed, then sends the command
    private void sendCmdToDevice(CommandBase cmd, CommandCallback callback) {
        // Without device info the command is dropped silently.
        if (BluetoothClient.getInstance().getDeviceInfo() == null) return;
        if (BluetoothClient.getInstance().getDeviceInfo().getDeviceFun() == 4) {
            BluetoothClient.getInstance().sendCommandAsync(cmd, callback);
        } else {
            Logcat.e("sen","----------- switch fm--------------"+cmd.toString());
            // The original command and callback are sent only from the switch response; a nonzero
            // status or an error leaves them unsent, as onErrCode is empty.
            BluetoothClient.getInstance().sendCommandAsync(CommandBuilder.buildSwitchFMModeCmd(), new CommandCallback() {
                @Override
                public void onCommandResponse(CommandBase command) {
                    if (command.getStatus() == 0) {
                        BluetoothClient.getInstance().sendCommandAsync(cmd, callback);
                    }
                }

                @Override
                public void onErrCode(BaseError error) {
                }
            });

        }
    }


}

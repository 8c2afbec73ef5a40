/*
 * Shows an equalizer screen, a grid of preset modes plus ten vertical band sliders, and keeps it
 * in step with the device through BluetoothClient. onCreateView builds the views and registers an
 * event callback that onDestroyView removes; onActivityCreated fills the grid from resource arrays
 * and requests the device EQ. onEqChange selects the reported mode and moves the sliders. Each
 * slider's tag holds its current int value, which getEqValue reads when a drag ends to send all
 * ten bands with mode 0x06. A preset tap sends that preset's mode with ten bytes of 127, and reset
 * sends mode 0x06 with ten zeros.
 */
package com.jieli.ac692x_case.common.fragment.eq;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.VerticalRangeSeekBar;
import com.jieli.ac692x_case.common.R;
import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.ac692x_case.common.bluetooth.bean.EqInfo;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.component.Logcat;
import com.jieli.component.ui.CommonDecoration;
import com.jieli.component.utils.SystemUtil;
import com.jieli.component.utils.ValueUtil;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class EqFragment extends Fragment {
    SwitchButton swEq;
    RecyclerView rcEq;
    LinearLayout llBottomBtn;

    private boolean showTopView = false;

    RelativeLayout rlEqTop;
    RelativeLayout rlEqValue;
    EqModeAdapter eqModeAdapter;
    /**
     * One slot per band, filled in layout order by initSeekbar; getEqValue fills index i of the
     * array it sends from slot i.
     */
    VerticalRangeSeekBar[] seekBars = new VerticalRangeSeekBar[10];


    public EqFragment() {
        // Required empty public constructor
    }

    public static EqFragment newInstance(boolean showTopView) {
        EqFragment eqFragment = new EqFragment();
        // Set on the field rather than through a Bundle of arguments, so if Android recreates the
        // fragment with the empty constructor, the top bar falls back to hidden.
        eqFragment.showTopView = showTopView;
        return eqFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_common_eq, container, false);
        rcEq = view.findViewById(R.id.rc_eq);
        rlEqTop = view.findViewById(R.id.rl_eq_top);
        // Guarded so a layout without rl_eq_top still works; showTopView only matters when that
        // view exists.
        if (rlEqTop != null) {
            rlEqTop.setVisibility(showTopView ? View.VISIBLE : View.GONE);
        }
        view.findViewById(R.id.ibtn_eq_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        view.findViewById(R.id.btn_eq_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        initModeView();
        initSeekbar(view);
        BluetoothClient.getInstance().registerEventListener(callback);
        return view;
    }

    private void initSeekbar(View view) {
        ViewGroup linearSeek = view.findViewById(R.id.ll_eq_freq);
        int index = 0;
        // Only VerticalRangeSeekBar children are taken, so other views in the row are skipped. The
        // row must hold exactly ten: an eleventh overflows the array, and fewer leave null slots
        // that the next loop dereferences.
        for (int i = 0; i < linearSeek.getChildCount(); i++) {
            if (linearSeek.getChildAt(i) instanceof VerticalRangeSeekBar) {
                VerticalRangeSeekBar verticalRangeSeekBar = (VerticalRangeSeekBar) linearSeek.getChildAt(i);
                seekBars[index] = verticalRangeSeekBar;
                index++;
            }
        }

        for (VerticalRangeSeekBar member : seekBars) {
            member.setValue(0);
            // Seeds the tag with Integer 0 so getEqValue can unbox it before any drag or device
            // update.
            member.setTag(0);
            member.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    // Truncates the float toward zero, so a leftValue of -3.7 is stored as -3.
                    view.setTag((int) leftValue);
                    Logcat.d("sen", "onRangeChanged---leftValue=" + leftValue + "\trightValue=" + rightValue);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                    Logcat.d("sen", "onStopTrackingTouch ---isLeft=" + isLeft + "\ttag" + view.getTag());
                    // Sends only after the finger lifts, not on every change, and sends all ten
                    // bands read from the tags, not just this one.
                    sendEqValueToDevice((byte) 0x06);
                }
            });
        }
    }

    private void initModeView() {

        eqModeAdapter = new EqModeAdapter(new ArrayList<EqBean>());
        rcEq.setAdapter(eqModeAdapter);
        rcEq.setLayoutManager(new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false));
        rcEq.addItemDecoration(new CommonDecoration(getContext(), GridLayoutManager.VERTICAL, 0, ValueUtil.dp2px(getContext(), 16)));
        eqModeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                byte[] value = new byte[10];
                for (int i = 0; i < value.length; i++) {
                    // A preset tap always sends ten bytes of 127 together with the tapped item's
                    // mode, which updateModeView set to its position.
                    value[i] = (byte) 127;
                }
                EqBean eqBean = eqModeAdapter.getData().get(position);
                sendEqValueToDevice((byte) eqBean.getMode(), value);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateModeView();
        // Both callbacks are empty, so the direct reply is discarded; here the sliders and the
        // selected mode change only through onEqChange or the user.
        BluetoothClient.getInstance().getEqInfo(new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase commandBase) {

            }

            @Override
            public void onErrCode(BaseError baseError) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView, so the callback no longer writes to the
        // destroyed sliders and adapter.
        BluetoothClient.getInstance().unregisterEventListener(callback);
        super.onDestroyView();
    }

    private BluetoothEventCallbackImpl callback = new BluetoothEventCallbackImpl() {
        @Override
        public void onEqChange(EqInfo eqInfo) {
            super.onEqChange(eqInfo);
            Logcat.e("eq", "onEqChange-->" + eqInfo.getMode());
            byte currMode = eqInfo.getMode();
            eqModeAdapter.setSelectMode(currMode);
            // Bounded by both lengths, so a shorter value array leaves the remaining sliders where
            // they were.
            for (int i = 0; i < seekBars.length && i < eqInfo.getValue().length; i++) {
                seekBars[i].setValue(eqInfo.getValue()[i]);
                // The tag is stored as an Integer because getEqValue casts it to int; a boxed Byte
                // or Float there would throw ClassCastException.
                seekBars[i].setTag((int) eqInfo.getValue()[i]);
            }
        }

        @Override
        public void onDeviceFunChange(byte deviceFun) {
            super.onDeviceFunChange(deviceFun);

        }
    };

    private byte[] getEqValue() {
        byte[] value = new byte[10];
        int index = 0;
        for (VerticalRangeSeekBar member : seekBars) {
            // Unboxes the Integer tag; the (byte) cast then keeps its low 8 bits, so 200 would be
            // sent as -56.
            int bandValue = (int) member.getTag();
            Logcat.d("sen", "sendEqValueToDevice --- =" + index + "\tvalue=" + bandValue);
            value[index] = (byte) bandValue;
            index++;
        }
        return value;
    }

    private void sendEqValueToDevice(byte currMode) {
        byte[] value = getEqValue();
        sendEqValueToDevice(currMode, value);
    }

    private void sendEqValueToDevice(byte currMode, byte[] value) {

        BluetoothClient.getInstance().sendCommandAsync(CommandBuilder.buildSetEqValueCmd(currMode, value), new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase commandBase) {
                Logcat.d("sen", "sendEqValueToDevice --- =" + commandBase.getName());
            }

            @Override
            public void onErrCode(BaseError baseError) {
                Logcat.d("sen", "sendEqValueToDevice --- =" + baseError.toString());
            }
        });
    }

    private void reset() {
        // Sends ten zero bands with mode 0x06, the same mode a slider drag uses; the sliders are
        // not touched here and move only if onEqChange reports new values.
        BluetoothClient.getInstance().sendCommandAsync(CommandBuilder.buildSetEqValueCmd((byte) 0x06, new byte[10]), new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase commandBase) {
                Logcat.d("sen", "reset  eq--- =" + commandBase.getName());
            }

            @Override
            public void onErrCode(BaseError baseError) {
                Logcat.d("sen", "reset eq--- =" + baseError.toString());
            }
        });
    }

    private void updateModeView() {
        List<EqBean> eqBeanList = new ArrayList<>();
        int[] src = SystemUtil.getDrawableResIdFromArray(getContext(), R.array.eq_mode_src_list);
        String[] name = getResources().getStringArray(R.array.eq_mode_list);
        // Pairs names and icons by index and stops at the shorter array; with 5 names and 4 icons
        // the grid gets 4 entries, with modes 0 to 3.
        for (int i = 0; i < name.length && i < src.length; i++) {
            EqBean eqBean = new EqBean();
            eqBean.setName(name[i]);
            // The position becomes the mode that a tap sends and that onEqChange matches through
            // setSelectMode.
            eqBean.setMode(i);
            eqBean.setSrc(src[i]);
            eqBeanList.add(eqBean);
        }
        eqModeAdapter.setNewData(eqBeanList);
    }

}

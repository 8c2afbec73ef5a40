/*
 * Hosts the file-browsing screen. It inflates a layout holding the file_browse_contain container
 * and, once the activity is created, puts a DeviceListFragment into it.
 * DeviceListFragment.onItemClick later swaps a FileListFragment into that same container.
 */
package com.jieli.ac692x_case.common.music.device;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.ac692x_case.common.R;
import com.jieli.component.base.Jl_BaseFragment;

/**
 * 文件浏览主页面
 */
public class FileBrowseFragment extends Jl_BaseFragment {


    public FileBrowseFragment() {
        // Required empty public constructor
    }

    public static FileBrowseFragment newInstance() {
        return new FileBrowseFragment();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_browse, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The device list is placed before the super call, on every onActivityCreated, so a
        // recreated view starts again from the device list.
        changeFragment(R.id.file_browse_contain, DeviceListFragment.newInstance(), DeviceListFragment.class.getSimpleName());
        super.onActivityCreated(savedInstanceState);
    }




}

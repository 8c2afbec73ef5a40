// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): the hook the Bluetooth SDK hands browse data to.
package com.jieli.filebrowse.interfaces;

import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.SDCardBean;

import java.util.List;

/** Called by the SDK's DataHandler on the main thread. */
public interface OnFileBrowseCallback {
    /** The entries answering the last path request; isEnd: the folder has no more. */
    void onFileEntries(List<FileStruct> entries, boolean isEnd);

    /** The speaker's online storage; empty when the link is gone. */
    void onOnlineDevChange(List<SDCardBean> onlineDev);

    void onBusy(boolean busy);
}

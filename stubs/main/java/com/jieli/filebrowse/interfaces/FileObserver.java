// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): what the browse screens observe.
package com.jieli.filebrowse.interfaces;

import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.SDCardBean;

import java.util.List;

public interface FileObserver {
    void onFileReceiver(List<FileStruct> itemList);

    void onFileReadStop(boolean isEnd);

    void onFileReadStart();

    void onFileReadFailed(int status);

    void onSdCardStatusChange(List<SDCardBean> onlineDev);

    /** The speaker became busy or started playing. */
    void OnFlayCallback(boolean isBusy);
}

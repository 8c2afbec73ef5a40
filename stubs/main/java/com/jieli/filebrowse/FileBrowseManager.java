// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): browses the speaker's storage for the screens.
package com.jieli.filebrowse;

import android.os.Handler;
import android.os.Looper;

import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;
import com.jieli.filebrowse.bean.SDCardBean;
import com.jieli.filebrowse.interfaces.FileObserver;
import com.jieli.filebrowse.interfaces.OnFileBrowseCallback;
import com.jieli.filebrowse.interfaces.lrc.OnLrcCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the speaker's online storage list and, per device (by devHandler), the folder being
 * browsed; its parents hold their read entries as a cache.
 */
public class FileBrowseManager implements OnFileBrowseCallback, OnLrcCallback {
    private static final FileBrowseManager instance = new FileBrowseManager();

    private final List<SDCardBean> onlineDev = new ArrayList<>();
    private final List<FileObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Folder> currentFolders = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FileBrowseManager getInstance() {
        return instance;
    }

    /** A copy: callers append to it. */
    public synchronized List<SDCardBean> getOnlineDev() {
        return new ArrayList<>(onlineDev);
    }

    public void addFileObserver(FileObserver observer) {
        if (observer != null && !observers.contains(observer)) observers.add(observer);
    }

    public void removeFileObserver(FileObserver observer) {
        observers.remove(observer);
    }

    /** The folder being browsed on that device, its root at first. */
    public synchronized Folder getCurrentReadFile(SDCardBean dev) {
        if (dev == null) return new Folder(null, "/", 0);
        Folder folder = currentFolders.get(dev.getDevHandler());
        if (folder == null) {
            folder = new Folder(null, dev.getName() == null ? "/" : dev.getName(), 0);
            currentFolders.put(dev.getDevHandler(), folder);
        }
        return folder;
    }

    /** Goes up one folder (stays at the root) and hands its read entries to the observers again. */
    public void backBrowse(SDCardBean dev) {
        Folder folder = getCurrentReadFile(dev);
        Folder parent = folder.getParent() == null ? folder : folder.getParent();
        if (dev != null) {
            synchronized (this) {
                currentFolders.put(dev.getDevHandler(), parent);
            }
        }
        List<FileStruct> items = parent.getChildFileStructs();
        boolean end = parent.isLoadFinished(false);
        mainHandler.post(() -> {
            for (FileObserver observer : observers) {
                observer.onFileReceiver(items);
                observer.onFileReadStop(end);
            }
        });
    }

    /** Drops every folder read so far; the next browse starts again at the root. */
    public synchronized void cleanCache() {
        currentFolders.clear();
    }

    public void appenBrowse(FileStruct folder, SDCardBean dev) {
        throw new UnsupportedOperationException("issue 5: enter a folder of the speaker's storage");
    }

    public int loadMore(SDCardBean dev) {
        throw new UnsupportedOperationException("issue 5: read the next entries of a folder from the speaker");
    }

    public void playFile(FileStruct file, SDCardBean dev) {
        throw new UnsupportedOperationException("issue 5: play a file of the speaker's storage");
    }
}

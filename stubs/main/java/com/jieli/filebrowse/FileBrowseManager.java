// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): browses the speaker's storage for the screens.
package com.jieli.filebrowse;

import android.os.Handler;
import android.os.Looper;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;
import com.jieli.filebrowse.bean.PathData;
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
 * browsed; its parents hold their read entries as a cache. Reads one page at a time over the link;
 * observers are called on the main thread.
 */
public class FileBrowseManager implements OnFileBrowseCallback, OnLrcCallback {
    /** loadMore: 0 sent, 1 this page is already being read, 3 folder fully read; failures below. */
    public static final int LOAD_BUSY = 2, LOAD_NOT_CONNECTED = 4, LOAD_TIMEOUT = 5;
    private static final int PAGE = 10, READ_TIMEOUT_MS = 5000;
    private static FileBrowseManager instance;

    private final List<SDCardBean> onlineDev = new ArrayList<>();
    private final List<FileObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Folder> currentFolders = new HashMap<>();
    private Folder reading; // folder whose page is asked for
    private SDCardBean waiting; // device whose read waits for the current one
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable readTimeout = () -> readFailed(reading, LOAD_TIMEOUT);

    public static synchronized FileBrowseManager getInstance() {
        if (instance == null) instance = new FileBrowseManager();
        return instance;
    }

    private void post(Runnable r) {
        main.post(r);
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
        deliver(parent.getChildFileStructs(), parent.isLoadFinished(false));
    }

    /** Drops every folder read so far; the next browse starts again at the root. */
    public synchronized void cleanCache() {
        currentFolders.clear();
    }

    /** Enters that sub-folder: its cached entries, or its first page read from the speaker. */
    public void appenBrowse(FileStruct folder, SDCardBean dev) {
        if (folder == null || folder.isFile() || dev == null) return;
        Folder sub;
        synchronized (this) {
            sub = getCurrentReadFile(dev).enter(folder);
            currentFolders.put(dev.getDevHandler(), sub);
        }
        if (sub.getChildCount() > 0 || sub.isLoadFinished(false)) {
            deliver(sub.getChildFileStructs(), sub.isLoadFinished(false));
        } else {
            loadMore(dev);
        }
    }

    /** Asks the speaker for the next page of the current folder (see the LOAD_ values). */
    public int loadMore(SDCardBean dev) {
        if (dev == null || !BluetoothClient.getInstance().isConnected()) return LOAD_NOT_CONNECTED;
        Folder folder = getCurrentReadFile(dev);
        if (folder.isLoadFinished(false)) return 3;
        if (reading != null) {
            if (reading == folder) return 1;
            waiting = dev;
            return LOAD_BUSY;
        }
        reading = folder;
        PathData data = new PathData();
        data.setReadNum((byte) PAGE);
        data.setDevHandler(dev.getDevHandler());
        data.setStartIndex((short) (folder.getChildCount() + 1));
        data.setPath(folder.getClusterPath());
        post(() -> {
            for (FileObserver o : observers) o.onFileReadStart();
        });
        main.postDelayed(readTimeout, READ_TIMEOUT_MS);
        BluetoothClient.getInstance().sendCommandAsync(CommandBuilder.buildSendPathDataCmd(data), new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase cmd) {
                if (cmd.getStatus() != 0) readFailed(folder, cmd.getStatus());
            }

            @Override
            public void onErrCode(BaseError error) {
                readFailed(folder, error.getCode());
            }
        });
        return 0;
    }

    /** Asks the speaker to play that file; its state comes back as music updates. */
    public void playFile(FileStruct file, SDCardBean dev) {
        if (file == null || dev == null || !BluetoothClient.getInstance().isConnected()) return;
        BluetoothClient.getInstance().sendCommandAsync(CommandBuilder.buildPlayFileCmd(dev.getDevHandler(), file.getCluster()), null);
    }

    @Override
    public void onFileEntries(List<FileStruct> entries, boolean isEnd) {
        Folder folder = reading;
        if (folder == null) return; // late answer of a failed read
        folder.addChildren(entries, isEnd);
        endRead();
        synchronized (this) {
            if (!currentFolders.containsValue(folder)) return;
        }
        deliver(entries, isEnd);
    }

    @Override
    public void onOnlineDevChange(List<SDCardBean> devs) {
        boolean changed;
        synchronized (this) {
            changed = !devs.toString().equals(onlineDev.toString());
            onlineDev.clear();
            onlineDev.addAll(devs);
            List<Integer> handlers = new ArrayList<>();
            for (SDCardBean d : devs) handlers.add(d.getDevHandler());
            currentFolders.keySet().retainAll(handlers); // a removed medium is read again when back
        }
        if (devs.isEmpty()) {
            waiting = null;
            endRead();
        }
        if (!changed) return;
        List<SDCardBean> copy = getOnlineDev();
        post(() -> {
            for (FileObserver o : observers) o.onSdCardStatusChange(copy);
        });
    }

    @Override
    public void onBusy(boolean busy) {
        post(() -> {
            for (FileObserver o : observers) o.OnFlayCallback(busy);
        });
    }

    /** onFileReceiver first; onFileReadStop after the observers' own posts of the entries. */
    private void deliver(List<FileStruct> entries, boolean isEnd) {
        post(() -> {
            for (FileObserver o : observers) o.onFileReceiver(entries);
            post(() -> {
                for (FileObserver o : observers) o.onFileReadStop(isEnd);
            });
        });
    }

    private void readFailed(Folder folder, int status) {
        if (folder == null || folder != reading) return;
        endRead();
        post(() -> {
            for (FileObserver o : observers) o.onFileReadFailed(status);
        });
    }

    /** Ends the current read and starts the one that waited for it. */
    private void endRead() {
        reading = null;
        main.removeCallbacks(readTimeout);
        SDCardBean next = waiting;
        waiting = null;
        if (next != null) loadMore(next);
    }
}

// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): a folder of the speaker's storage and its read entries.
package com.jieli.filebrowse.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Folder {
    private final Folder parent;
    private final String name;
    private final int cluster;
    private final List<FileStruct> children = new ArrayList<>();
    private final Map<Integer, Folder> subFolders = new HashMap<>();
    private boolean loadFinished;

    public Folder(Folder parent, String name, int cluster) {
        this.parent = parent;
        this.name = name;
        this.cluster = cluster;
    }

    public Folder getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public int getCluster() {
        return cluster;
    }

    /** The root shows its own name; below it "/" plus the names under the root, e.g. "/Music/Pop". */
    public String getPathString() {
        if (parent == null) return name;
        StringBuilder path = new StringBuilder();
        for (Folder f = this; f.parent != null; f = f.parent) path.insert(0, "/" + f.name);
        return path.toString();
    }

    /** A copy: adapters keep the list they are given. */
    public List<FileStruct> getChildFileStructs() {
        return new ArrayList<>(children);
    }

    /** The flag is not used by this app's calls (always false). */
    public boolean isLoadFinished(boolean unused) {
        return loadFinished;
    }

    public int getChildCount() {
        return children.size();
    }

    /** Appends the next page read; finished: the folder has no more. */
    public void addChildren(List<FileStruct> page, boolean finished) {
        children.addAll(page);
        loadFinished = finished;
    }

    /** The sub-folder of that entry, kept with what was read of it. */
    public Folder enter(FileStruct entry) {
        Folder sub = subFolders.get(entry.getCluster());
        if (sub == null) {
            sub = new Folder(this, entry.getName(), entry.getCluster());
            subFolders.put(entry.getCluster(), sub);
        }
        return sub;
    }

    /** Clusters of the folders from the root down to this one (empty for the root). */
    public List<Integer> getClusterPath() {
        List<Integer> path = parent == null ? new ArrayList<>() : parent.getClusterPath();
        if (parent != null) path.add(cluster);
        return path;
    }
}

// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): a read request for one folder of the speaker.
package com.jieli.filebrowse.bean;

import java.util.ArrayList;
import java.util.List;

/** Read readNum entries from startIndex (1-based) of the folder reached by the clusters in path, on devHandler. */
public class PathData {
    private byte readNum;
    private int devHandler;
    private short startIndex;
    private List<Integer> path = new ArrayList<>();

    public byte getReadNum() {
        return readNum;
    }

    public void setReadNum(byte readNum) {
        this.readNum = readNum;
    }

    public int getDevHandler() {
        return devHandler;
    }

    public void setDevHandler(int devHandler) {
        this.devHandler = devHandler;
    }

    public short getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(short startIndex) {
        this.startIndex = startIndex;
    }

    public List<Integer> getPath() {
        return path;
    }

    public void setPath(List<Integer> path) {
        this.path = path == null ? new ArrayList<>() : path;
    }
}

// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): one file or folder entry on the speaker.
package com.jieli.filebrowse.bean;

public class FileStruct {
    private final boolean file;
    private final String name;
    private final byte devIndex;
    private final int cluster;

    public FileStruct(boolean file, String name, byte devIndex, int cluster) {
        this.file = file;
        this.name = name;
        this.devIndex = devIndex;
        this.cluster = cluster;
    }

    public boolean isFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public byte getDevIndex() {
        return devIndex;
    }

    public int getCluster() {
        return cluster;
    }

    @Override
    public String toString() {
        return (file ? "file " : "folder ") + name + " dev=" + devIndex + " cluster=" + cluster;
    }
}

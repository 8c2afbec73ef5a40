/*
 * Immutable pair of a cluster number and a song name, both fixed by the constructor;
 * DevicePlayControlImpl passes only the name on, as the title.
 */
package com.jieli.ac692x_case.common.bluetooth.bean;

/**
 * Name of the speaker's current song and its file cluster.
 */
public class MusicNameInfo {
    private int cluster;
    private String name;

    public MusicNameInfo(int cluster, String name) {
        this.cluster = cluster;
        this.name = name;
    }

    public int getCluster() {
        return cluster;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MusicNameInfo{cluster=" + cluster + ", name='" + name + "'}";
    }
}

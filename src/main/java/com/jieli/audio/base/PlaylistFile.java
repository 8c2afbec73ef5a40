package com.jieli.audio.base;

/**
 * One entry of an M3U8 playlist: its absolute URL.
 */
public class PlaylistFile {
    /**
     * Final and set only by the constructor.
     */
    private final String filePath;

    public PlaylistFile(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}

/*
 * Plain record of one song, shared by the loader and the players. Identity, text and url are fixed
 * by the constructor. The download, collect, selected and auth fields are set later and start at
 * 0, false and null.
 */
package com.jieli.audio.media_player;

/**
 * One song. local: 0 = phone file (url is its path), 2 = no auto-advance, other = network.
 */
public class Music {
    private long id;
    private String title;
    private String album;
    /**
     * In milliseconds when it comes from the media store's DURATION column.
     */
    private int duration;
    private long size;
    private String artist;
    private String url;
    private String coverUrl;
    private int local;
    private int download;
    private boolean collect;
    private boolean selected;
    private String auth;

    /**
     * Leaves download, collect, selected and auth at their defaults; the loader passes a null
     * cover and local 0.
     */
    public Music(long id, String title, String album, int duration, long size, String artist,
                 String url, String coverUrl, int local) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.artist = artist;
        this.url = url;
        this.coverUrl = coverUrl;
        this.local = local;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public String getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getLocal() {
        return local;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** HTTP Authorization value sent with a network url, or null. */
    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    public String toString() {
        // Prints only id, title, artist, url, local and collect; album, duration, size, cover and
        // auth are left out.
        return "Music{id=" + id + ", title='" + title + "', artist='" + artist + "', url='" + url
                + "', local=" + local + ", collect=" + collect + '}';
    }
}

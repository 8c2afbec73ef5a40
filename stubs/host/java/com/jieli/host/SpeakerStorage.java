// Stand-in speaker for the host: its USB disk and SD card, the music player on them and the storage-online report.
package com.jieli.host;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The media (USB index 0, SD index 1, the line-in entry index 4), their folders and files, and the
 * player: one file at a time, its time advancing 1 s per second of the main looper while playing.
 */
public class SpeakerStorage {
    public static final int USB = 0x0100, SD = 0x0200, LINE_IN = 0x0400; // devHandlers
    private static final int FN_MUSIC = StandInSpeaker.FN_MUSIC;

    private final StandInSpeaker speaker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Medium> media = new ArrayList<>();
    private Medium medium; // of the loaded file
    private Entry track;
    private boolean playing;
    private int position, playMode = 1, pathRequests;

    static class Entry {
        final boolean file;
        final String name;
        final int cluster;
        final List<Entry> children = new ArrayList<>();

        Entry(boolean file, String name, int cluster) {
            this.file = file;
            this.name = name;
            this.cluster = cluster;
        }

        int seconds() {
            return 180 + cluster % 5 * 20;
        }
    }

    static class Medium {
        final int index, type, handler;
        final String name;
        final Entry root = new Entry(false, "", 1);
        final List<Entry> files = new ArrayList<>(); // in folder order, for next/prev
        boolean online = true;
        private int cluster = 1;

        Medium(int index, int type, int handler, String name) {
            this.index = index;
            this.type = type;
            this.handler = handler;
            this.name = name;
        }

        Entry folder(Entry parent, String name) {
            Entry e = new Entry(false, name, ++cluster);
            parent.children.add(e);
            return e;
        }

        void files(Entry folder, String... names) {
            for (String n : names) {
                Entry e = new Entry(true, n, ++cluster);
                folder.children.add(e);
                files.add(e);
            }
        }
    }

    SpeakerStorage(StandInSpeaker speaker) {
        this.speaker = speaker;
        Medium usb = new Medium(0, 1, USB, "USB");
        Entry music = usb.folder(usb.root, "Music");
        for (int i = 1; i <= 12; i++) usb.files(music, String.format("Track %02d.mp3", i));
        Entry podcasts = usb.folder(usb.root, "Podcasts");
        usb.files(podcasts, "Episode 1.mp3", "Episode 2.mp3");
        usb.files(usb.folder(podcasts, "Old"), "Episode 0.mp3");
        usb.files(usb.root, "Intro.mp3", "Song.wav");
        Medium sd = new Medium(1, 0, SD, "SD Card");
        sd.files(sd.folder(sd.root, "Albums"), "Blue 1.flac", "Blue 2.flac", "Blue 3.flac");
        sd.files(sd.root, "Ringtone.wma");
        media.add(usb);
        media.add(sd);
        media.add(new Medium(4, 3, LINE_IN, "Line In"));
    }

    // ---- what a test does and reads ----

    /** Inserts or removes the medium with that index; the phone is told. */
    public void setOnline(int index, boolean online) {
        for (Medium m : media) {
            if (m.index == index) m.online = online;
        }
        if (medium != null && !medium.online) {
            pause();
            medium = null;
            track = null;
            speaker.push(FN_MUSIC, statusAttr());
        }
        pushOnline();
        speaker.flush();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Name of the loaded file, or null. */
    public String getTrackName() {
        return track == null ? null : track.name;
    }

    public int getTrackCluster() {
        return track == null ? 0 : track.cluster;
    }

    /** Index of the medium of the loaded file, or -1. */
    public int getTrackDevIndex() {
        return medium == null ? -1 : medium.index;
    }

    /** Seconds played of the loaded file. */
    public int getPosition() {
        return position;
    }

    /** Path requests (0x50) answered so far. */
    public int getPathRequests() {
        return pathRequests;
    }

    // ---- the speaker's side ----

    /** Music commands 0x10-0x13, path request 0x50, play file 0x54; null = failed. */
    byte[] handle(int op, byte[] p) {
        if (op == 0x50) return list(ByteBuffer.wrap(p));
        if (op == 0x54) {
            ByteBuffer b = ByteBuffer.wrap(p);
            Medium m = medium(b.getInt());
            Entry e = m == null ? null : find(m.root, b.getInt());
            if (e == null || !e.file) return null;
            if (speaker.getFunction() != FN_MUSIC) speaker.switchFunction(FN_MUSIC);
            speaker.send(0x53, new byte[]{1}); // busy: starting the file
            load(m, e);
            return new byte[0];
        }
        if (op == 0x13) {
            playMode = playMode % 4 + 1;
            speaker.push(FN_MUSIC, StandInSpeaker.attr(2, playMode));
            return new byte[0];
        }
        if (speaker.getFunction() != FN_MUSIC) return null;
        if (track == null) { // nothing loaded: the first file of the first medium online
            for (Medium m : media) {
                if (track == null && m.online && !m.files.isEmpty()) load(m, m.files.get(0));
            }
            if (track == null) return null;
            if (op == 0x10) return new byte[0];
        }
        if (op == 0x10) {
            if (playing) {
                pause();
            } else {
                playing = true;
                main.postDelayed(tick, 1000);
            }
            speaker.push(FN_MUSIC, statusAttr());
        } else {
            int i = medium.files.indexOf(track) + (op == 0x12 ? 1 : -1);
            load(medium, medium.files.get((i + medium.files.size()) % medium.files.size()));
        }
        return new byte[0];
    }

    /** The music attributes of mask (1 status, 2 name, 4 play mode). */
    byte[] musicAttrs(int mask) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ((mask & 1) != 0) add(out, statusAttr());
        if ((mask & 2) != 0) add(out, nameAttr());
        if ((mask & 4) != 0) add(out, StandInSpeaker.attr(2, playMode));
        return out.toByteArray();
    }

    /** [playing, cur sec u32, total sec u32, play mode, dev index] */
    byte[] statusAttr() {
        return StandInSpeaker.attr(0, ByteBuffer.allocate(11).put((byte) (playing ? 1 : 0)).putInt(position)
                .putInt(track == null ? 0 : track.seconds()).put((byte) playMode)
                .put((byte) (medium == null ? 0 : medium.index)).array());
    }

    /** [cluster u32, encoding 0 (UTF-16LE), name]; none loaded: cluster 0, GBK, empty. */
    private byte[] nameAttr() {
        if (track == null) return StandInSpeaker.attr(1, new byte[]{0, 0, 0, 0, 1});
        byte[] name = track.name.getBytes(StandardCharsets.UTF_16LE);
        return StandInSpeaker.attr(1, ByteBuffer.allocate(5 + name.length).putInt(track.cluster).put((byte) 0).put(name).array());
    }

    /** The storage-online report (0x52) as a pending frame. */
    void pushOnline() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        for (Medium m : media) {
            if (!m.online) continue;
            count++;
            add(out, ByteBuffer.allocate(6).put((byte) m.index).put((byte) m.type).putInt(m.handler).array());
            add(out, str(m.name));
        }
        speaker.send(0x52, StandInSpeaker.cat(new byte[]{(byte) count}, out.toByteArray()));
    }

    void pause() {
        playing = false;
        main.removeCallbacks(tick);
    }

    void stop() {
        pause();
    }

    private void load(Medium m, Entry e) {
        medium = m;
        track = e;
        position = 0;
        if (!playing) main.postDelayed(tick, 1000);
        playing = true;
        speaker.push(FN_MUSIC, StandInSpeaker.cat(statusAttr(), nameAttr()));
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing || speaker.getFunction() != FN_MUSIC) return;
            if (++position >= track.seconds()) { // on to the next file
                main.removeCallbacks(this);
                int i = (medium.files.indexOf(track) + 1) % medium.files.size();
                playing = false;
                load(medium, medium.files.get(i));
            } else {
                speaker.push(FN_MUSIC, statusAttr());
                main.postDelayed(this, 1000);
            }
            speaker.flush();
        }
    };

    /** 0x50: [readNum, startIndex u16, devHandler u32, depth, clusters...] -> one 0x51 frame. */
    private byte[] list(ByteBuffer b) {
        int readNum = b.get() & 0xff, start = b.getShort() & 0xffff;
        Medium m = medium(b.getInt());
        if (m == null || start < 1) return null;
        Entry folder = m.root;
        for (int depth = b.get() & 0xff; depth > 0 && folder != null; depth--) {
            int cluster = b.getInt();
            Entry next = null;
            for (Entry e : folder.children) {
                if (!e.file && e.cluster == cluster) next = e;
            }
            folder = next;
        }
        if (folder == null) return null;
        pathRequests++;
        int from = Math.min(start - 1, folder.children.size());
        int to = Math.min(from + readNum, folder.children.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(to == folder.children.size() ? 1 : 0);
        out.write(to - from);
        for (Entry e : folder.children.subList(from, to)) {
            add(out, ByteBuffer.allocate(6).put((byte) (e.file ? 1 : 0)).putInt(e.cluster).put((byte) m.index).array());
            add(out, str(e.name));
        }
        speaker.send(0x51, out.toByteArray());
        return new byte[0];
    }

    private Medium medium(int handler) {
        for (Medium m : media) {
            if (m.handler == handler && m.online && m.index < 4) return m;
        }
        return null;
    }

    private static Entry find(Entry folder, int cluster) {
        for (Entry e : folder.children) {
            Entry found = e.cluster == cluster ? e : find(e, cluster);
            if (found != null) return found;
        }
        return null;
    }

    private static byte[] str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return StandInSpeaker.cat(new byte[]{(byte) b.length}, b);
    }

    private static void add(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }
}

// Stand-in for the phone's media store (authority "media"): audio rows in SQLite, songs as real WAV files that Robolectric's MediaPlayer can "play".
package com.jieli.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HostMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the store with the host's ContentResolver. */
    public static void install() {
        Robolectric.setupContentProvider(HostMediaStore.class, "media");
    }

    /** Writes a silent 8 kHz mono WAV of durationMs to the app's files, adds it to the store and to the player's media. */
    public static String addSong(Context context, String title, String artist, int durationMs) throws IOException {
        File file = new File(context.getFilesDir(), title.replace(' ', '_') + ".wav");
        int n = durationMs * 8;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) 0x80);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ContentValues v = new ContentValues();
        v.put(Media.TITLE, title);
        v.put(Media.ARTIST, artist);
        v.put(Media.ALBUM, "Host");
        v.put(Media.DURATION, durationMs);
        v.put(Media.SIZE, file.length());
        v.put(Media.DATA, file.getPath());
        v.put(Media.IS_MUSIC, 1);
        context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        return file.getPath();
    }

    @Override
    public boolean onCreate() {
        // The table lives in memory, so it starts empty in each process, unlike the phone's stored
        // library.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                + " duration INTEGER, _size INTEGER, _data TEXT, is_music INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The URI is not looked at: every query reads the one audio table, whereas the phone's
        // media store answers by URI.
        return db.query("audio", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, values)));
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("not used on the host");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("not used on the host");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

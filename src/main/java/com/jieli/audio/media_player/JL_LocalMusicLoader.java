/*
 * Reads audio rows marked as music from the media store, sorted by title, into Music objects and
 * caches the list. A content observer on the main looper drops the cache on any change under the
 * external audio URI, reloads at once and passes the new list to every registered observer.
 * loadAll() and clean() are synchronized, so the cache is built or dropped as one step.
 */
package com.jieli.audio.media_player;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.jieli.audio.base.Logcat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's music from the media store, as local (0) Music with the file path as url.
 * One list is kept until clean() or a media-store change; observers are told on the main thread.
 */
public class JL_LocalMusicLoader {
    private static final String TAG = "JL_LocalMusicLoader";
    /**
     * Order matters: query() reads col[0]..col[6] as id, title, album, duration, size, artist and
     * data path, in the order of the Music constructor's arguments.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA};
    private final ContentResolver mResolver;
    private final List<MusicObserver> mObservers = new CopyOnWriteArrayList<>();
    private List<Music> mCache;
    private final ContentObserver mStoreObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Drops the cache before loading, so observers get a fresh query rather than the old
            // list.
            clean();
            List<Music> list = loadAll();
            for (MusicObserver observer : mObservers) {
                observer.onChange(list);
            }
        }
    };

    public JL_LocalMusicLoader(ContentResolver resolver) {
        mResolver = resolver;
        // True also watches URIs below the external audio URI.
        mResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mStoreObserver);
    }

    public void registerMusicObserver(MusicObserver observer) {
        if (observer != null && !mObservers.contains(observer)) mObservers.add(observer);
    }

    public void unregisterMusicObserver(MusicObserver observer) {
        mObservers.remove(observer);
    }

    /** The cached list (same instance until it is dropped); never null. */
    public synchronized List<Music> loadAll() {
        // The first call queries; later calls return the same list until clean() or a store
        // change.
        if (mCache == null) mCache = query();
        return mCache;
    }

    public synchronized void clean() {
        mCache = null;
    }

    public void release() {
        mResolver.unregisterContentObserver(mStoreObserver);
        mObservers.clear();
        clean();
    }

    private List<Music> query() {
        List<Music> list = new ArrayList<>();
        Cursor c;
        try {
            c = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        } catch (SecurityException e) {
            Logcat.w(TAG, "no permission to read music: " + e.getMessage());
            // A missing read permission yields an empty list, which loadAll() then caches like any
            // other result.
            return list;
        }
        if (c == null) return list;
        try {
            int[] col = new int[COLUMNS.length];
            // getColumnIndexOrThrow fails the whole query if a column is missing; finally still
            // closes the cursor.
            for (int k = 0; k < col.length; k++) col[k] = c.getColumnIndexOrThrow(COLUMNS[k]);
            while (c.moveToNext()) {
                // Each row becomes a local (0) Music with no cover, and its data path becomes the
                // url.
                list.add(new Music(c.getLong(col[0]), c.getString(col[1]), c.getString(col[2]), c.getInt(col[3]),
                        c.getLong(col[4]), c.getString(col[5]), c.getString(col[6]), null, 0));
            }
        } finally {
            c.close();
        }
        return list;
    }
}

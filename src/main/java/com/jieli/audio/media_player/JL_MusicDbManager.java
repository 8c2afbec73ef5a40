/*
 * SQLite store for two lists of Music, play history and collected tracks, kept in two tables with
 * the same columns and a composite key of (id, title). Inserts replace any row with the same key
 * and stamp a fresh time, so each track appears at most once per table and moves to the top when
 * it is written again. Reads sort by that time, newest first, and rebuild Music objects through
 * cursorToMusic. The collect flag is kept in step across the tables: collection inserts and
 * deletes rewrite the matching history row, and a history insert copies the current collected
 * state. A null title is stored as "" so key lookups still match.
 */
package com.jieli.audio.media_player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @ClassName: JL_MusicDbManager
 * @Description: save db
 */
class JL_MusicDbManager extends SQLiteOpenHelper {
    /**
     * Log tag used by printAll.
     */
    private String tag = this.getClass().getSimpleName();
    private static final String JL_MUSIC_DB_NAME = "jl_music_db.db";
    private static final String JL_HISTORY_MUSIC_TABLE_NAME = "jl_history_music_table";
    private static final String JL_COLLECT_MUSIC_TABLE_NAME = "jl_collect_music_table";
    private static final int JL_MUSIC_DB_VERSION = 1;
    private static JL_MusicDbManager mInstance;
    /**
     * Column names shared by both tables, by the insert ContentValues and by the index lookups in
     * cursorToMusic.
     */
    private static final String COLUME_ID = "id";
    private static final String COLUME_TITLE = "title";
    private static final String COLUME_ALBUM = "album";
    private static final String COLUME_DURATION = "duration";
    private static final String COLUME_SIZE = "size";
    private static final String COLUME_ARTIST = "artist";
    private static final String COLUME_URL = "url";
    private static final String COLUME_COVERURL = "coverUrl";
    private static final String COLUME_COLLECT = "collect";
    private static final String COLUME_LOCAL = "local";
    private static final String COLUME_DOWNLOAD = "download";
    private static final String COLUME_TIME = "time";

    JL_MusicDbManager(Context context) {
        super(context, JL_MUSIC_DB_NAME, null, JL_MUSIC_DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * The composite primary key (id, title) is the conflict that CONFLICT_REPLACE resolves in the
     * inserts. History's collect defaults to 0 and the collection's to 1. Both inserts always
     * supply time as epoch milliseconds, so history's datetime default is never used by the code
     * here.
     */
    private void createTable(SQLiteDatabase db) {
        StringBuilder sql;
        sql = new StringBuilder();
        sql.append("CREATE TABLE if not EXISTS ").append(JL_HISTORY_MUSIC_TABLE_NAME).append("(")
                .append(COLUME_ID).append(" INT   NOT NULL  , ")
                .append(COLUME_TITLE).append(" VARCHAR(255) , ")
                .append(COLUME_ALBUM).append(" VARCHAR(255) , ")
                .append(COLUME_DURATION).append(" INT  DEFAULT 0 , ")
                .append(COLUME_SIZE).append(" INT  DEFAULT 0 , ")
                .append(COLUME_ARTIST).append(" VARCHAR(255) , ")
                .append(COLUME_URL).append(" VARCHAR(255) , ")
                .append(COLUME_COVERURL).append(" VARCHAR(255) , ")
                .append(COLUME_COLLECT).append(" BOOLEAN DEFAULT 0 , ")
                .append(COLUME_LOCAL).append(" INT DEFAULT 0 , ")
                .append(COLUME_DOWNLOAD).append(" INT  DEFAULT 1 , ")
                .append(COLUME_TIME).append(" timestamp not null default (datetime('now','localtime')) , ")
                .append("PRIMARY KEY(").append(COLUME_ID)
                .append(", ").append(COLUME_TITLE).append("))");
        db.execSQL(sql.toString());
        sql = new StringBuilder();
        sql.append("CREATE TABLE if not EXISTS ").append(JL_COLLECT_MUSIC_TABLE_NAME).append("(")
                .append(COLUME_ID).append(" INT   NOT NULL  , ")
                .append(COLUME_TITLE).append(" VARCHAR(255) , ")
                .append(COLUME_ALBUM).append(" VARCHAR(255) , ")
                .append(COLUME_DURATION).append(" INT  DEFAULT 0 , ")
                .append(COLUME_SIZE).append(" INT  DEFAULT 0 , ")
                .append(COLUME_ARTIST).append(" VARCHAR(255) , ")
                .append(COLUME_URL).append(" VARCHAR(255) , ")
                .append(COLUME_COVERURL).append(" VARCHAR(255) , ")
                .append(COLUME_COLLECT).append(" BOOLEAN DEFAULT 1 , ")
                .append(COLUME_LOCAL).append(" INT DEFAULT 0 , ")
                .append(COLUME_DOWNLOAD).append(" INT  DEFAULT 1 , ")
                .append(COLUME_TIME).append(" int not null ,")
                .append("PRIMARY KEY(").append(COLUME_ID)
                .append(", ").append(COLUME_TITLE).append("))");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reruns the same CREATE ... IF NOT EXISTS statements, so tables that already exist and
        // their rows are left as they are.
        createTable(db);
    }

    /**
     * Example: limit 20 builds "SELECT * FROM jl_history_music_table  ORDER by time DESC  LIMIT
     * 20". An empty table gives null, not an empty list, so callers must check for null.
     */
    public List<Music> findHistoryMusic(int limit) {
        StringBuilder sql = new StringBuilder();
        // Newest first; a limit of 0 or less means no LIMIT clause, so every row is returned.
        sql.append("SELECT * FROM " + JL_HISTORY_MUSIC_TABLE_NAME + "  " + "ORDER by ").append(COLUME_TIME).append(" DESC ")
                .append(limit > 0 ? " LIMIT " + limit : "");
        Cursor cursor = getReadableDatabase().rawQuery(sql.toString(), null);
        List<Music> musicList = cursorToMusic(cursor);
        closeCursor(cursor);
        return musicList;
    }

    public boolean isCollected(Music music) {
        // A null title is matched as an empty string, the value that inserts store for it.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + COLUME_COLLECT + " FROM " + JL_COLLECT_MUSIC_TABLE_NAME + " WHERE " +
                COLUME_ID + " = ? and " + COLUME_TITLE + " =? ", new String[]{music.getId() + "", music.getTitle() == null ? "" : music.getTitle()});
        if (cursor == null) return false;
        cursor.moveToFirst();
        // The (id, title) key allows at most one matching row, so the count is 0 or 1.
        boolean ret = cursor.getCount() == 1;
        closeCursor(cursor);
        return ret;
    }

    /**
     * Same key lookup as isCollected, but against the history table.
     */
    public boolean isHistory(Music music) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + JL_HISTORY_MUSIC_TABLE_NAME + " WHERE " +
                COLUME_ID + " = ? and " + COLUME_TITLE + " =? " +
                "  ", new String[]{music.getId() + "", music.getTitle() == null ? "" : music.getTitle()});
        if (cursor == null) return false;
        cursor.moveToFirst();
        boolean ret = cursor.getCount() == 1;
        closeCursor(cursor);
        return ret;
    }


    /**
     * Same query shape as findHistoryMusic on the collection table; since time is the insert
     * moment in milliseconds, the most recently collected track comes first. It also returns null
     * when empty.
     */
    public List<Music> findCollectedMusic(int limit) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM " + JL_COLLECT_MUSIC_TABLE_NAME + "   ").append("ORDER BY ").append(COLUME_TIME).append(" DESC ")
                .append(limit > 0 ? "  " + "LIMIT " + limit : "");
        Cursor cursor = getReadableDatabase().rawQuery(sql.toString(), null);
        List<Music> musicList = cursorToMusic(cursor);
        closeCursor(cursor);
        return musicList;
    }

    /**
     * The numeric id is concatenated into the SQL and the title is bound as a parameter. Example:
     * id 7 with a null title runs "... WHERE id = 7 AND title = ?" with "".
     */
    public void deleteHistoryMusic(Music music) {
        StringBuilder sql = new StringBuilder();
        sql.append(" DELETE FROM ").append(JL_HISTORY_MUSIC_TABLE_NAME)
                .append(" WHERE ").append(COLUME_ID).append(" = ").append(music.getId())
                .append(" AND ").append(COLUME_TITLE).append(" = ?");
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL(sql.toString(), new Object[]{music.getTitle() == null ? "" : music.getTitle()});
    }

    public void deleteHistoryMusicByTime(Date date) {
        // Deletes history rows older than the given date by comparing the stored epoch
        // milliseconds with date.getTime().
        String sql = " DELETE FROM " + JL_HISTORY_MUSIC_TABLE_NAME + " WHERE " + COLUME_TIME + " < " + date.getTime();
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL(sql);
    }

    public int getHistoryCount() {
        String sql = " SELECT COUNT(*) FROM " + JL_HISTORY_MUSIC_TABLE_NAME;
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        if (cursor == null) return 0;
        cursor.moveToFirst();
        // COUNT(*) always returns exactly one row; the long is narrowed to int, and the return
        // line keeps the result at 0 or above.
        int count = (int) cursor.getLong(0);
        closeCursor(cursor);
        return count > 0 ? count : 0;
    }

    public int getCollectCount() {
        String sql = " SELECT COUNT(*) FROM " + JL_COLLECT_MUSIC_TABLE_NAME;
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        if (cursor == null) return 0;
        cursor.moveToFirst();
        // Same counting and clamp as getHistoryCount, applied to the collection table.
        int count = (int) cursor.getLong(0);
        closeCursor(cursor);
        return count > 0 ? count : 0;
    }

    public void deleteCollectedMusic(Music music) {
        // The title is normalised once and bound in both statements, so the delete and the history
        // update match the same key.
        String title = music.getTitle() == null ? "" : music.getTitle();
        StringBuilder sql = new StringBuilder();
        sql.append(" DELETE FROM ").append(JL_COLLECT_MUSIC_TABLE_NAME)
                .append(" WHERE ").append(COLUME_ID).append(" = ").append(music.getId())
                .append(" AND ").append(COLUME_TITLE).append(" = ?");
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL(sql.toString(), new Object[]{title});
        sql = new StringBuilder();
        // Clears the collected mark on the matching history row, so history listings stop showing
        // the track as collected.
        sql.append(" update " + JL_HISTORY_MUSIC_TABLE_NAME + " set " + COLUME_COLLECT + " = 0 ")
                .append(" WHERE ").append(COLUME_ID).append(" = ").append(music.getId()).append(" and ")
                .append(COLUME_TITLE).append(" = ?");
        db.execSQL(sql.toString(), new Object[]{title});
    }

    public void insertHistoryMusic(Music music) {
        if (music == null) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUME_ID, music.getId());
        values.put(COLUME_TITLE, music.getTitle() == null ? "" : music.getTitle());
        values.put(COLUME_ALBUM, music.getAlbum());
        values.put(COLUME_DURATION, music.getDuration());
        values.put(COLUME_SIZE, music.getSize());
        values.put(COLUME_ARTIST, music.getArtist());
        values.put(COLUME_URL, music.getUrl());
        values.put(COLUME_COVERURL, music.getCoverUrl());
        // The collected state comes from a lookup in the collection table made just before this
        // insert, not from music.isCollect().
        values.put(COLUME_COLLECT, isCollected(music));
        values.put(COLUME_LOCAL, music.getLocal());
        values.put(COLUME_DOWNLOAD, music.getDownload());
        // A fresh timestamp on each replace is what moves a replayed track to the top of
        // findHistoryMusic.
        values.put(COLUME_TIME, new Date().getTime());
        db.insertWithOnConflict(JL_HISTORY_MUSIC_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertCollectMusic(Music music) {
        if (music == null) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUME_ID, music.getId());
        values.put(COLUME_TITLE, music.getTitle() == null ? "" : music.getTitle());
        values.put(COLUME_ALBUM, music.getAlbum());
        values.put(COLUME_DURATION, music.getDuration());
        values.put(COLUME_SIZE, music.getSize());
        values.put(COLUME_ARTIST, music.getArtist());
        values.put(COLUME_URL, music.getUrl());
        values.put(COLUME_COVERURL, music.getCoverUrl());
        values.put(COLUME_COLLECT, true);
        values.put(COLUME_LOCAL, music.getLocal());
        values.put(COLUME_DOWNLOAD, music.getDownload());
        values.put(COLUME_TIME, new Date().getTime());
        db.insertWithOnConflict(JL_COLLECT_MUSIC_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        StringBuilder sql = new StringBuilder();
        // Only a history row that already exists is updated; collecting a track never adds it to
        // history.
        sql.append(" update " + JL_HISTORY_MUSIC_TABLE_NAME + " set " + COLUME_COLLECT + " = ").append(music.isCollect() ? " 1 " : " 0 ").append(" WHERE ")
                .append(COLUME_ID).append(" = ").append(music.getId()).append(" and ")
                .append(COLUME_TITLE).append(" = ?");
        db.execSQL(sql.toString(), new Object[]{music.getTitle() == null ? "" : music.getTitle()});
    }


    /**
     * Error-level debug dump of the collection and then the history, newest first; an empty table
     * prints no header because cursorToMusic returns null for it.
     */
    public void printAll() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + JL_COLLECT_MUSIC_TABLE_NAME + " ORDER by " + COLUME_TIME + " " +
                "DESC "
                , null);
        List<Music> collectMusicList = cursorToMusic(cursor);
        if (collectMusicList != null) {
            Log.e(tag, "-------------------print collect data begin ----------------");
            for (Music music : collectMusicList) {
                Log.e(tag, music.toString());

            }
            Log.e(tag, "-------------------print collect data end ----------------");
        }
        Cursor historyCursor = getReadableDatabase().rawQuery("SELECT * FROM " + JL_HISTORY_MUSIC_TABLE_NAME + " ORDER by " + COLUME_TIME + " DESC "
                , null);
        List<Music> musicList = cursorToMusic(historyCursor);
        if (musicList != null) {
            Log.e(tag, "-------------------print history data begin ----------------");
            for (Music music : musicList) {
                Log.e(tag, music.toString());

            }
            Log.e(tag, "-------------------print history data end ----------------");
        }
        closeCursor(cursor);
        closeCursor(historyCursor);

    }

    /**
     * Reads the first row before advancing, through moveToFirst followed by a do-while. An empty
     * result closes the cursor and returns null; otherwise the caller closes it. The time column
     * is not read back.
     */
    private List<Music> cursorToMusic(Cursor cursor) {
        if (cursor == null) return null;
        cursor.moveToFirst();
        List<Music> list = null;
        if (cursor.getCount() < 1) {
            closeCursor(cursor);
            return null;
        }
        list = new ArrayList<>();

        do {
            int id = cursor.getInt(cursor.getColumnIndex(COLUME_ID));
            String title = cursor.getString(cursor.getColumnIndex(COLUME_TITLE));
            String album = cursor.getString(cursor.getColumnIndex(COLUME_ALBUM));
            int duration = cursor.getInt(cursor.getColumnIndex(COLUME_DURATION));
            int size = cursor.getInt(cursor.getColumnIndex(COLUME_SIZE));
            String artist = cursor.getString(cursor.getColumnIndex(COLUME_ARTIST));
            String url = cursor.getString(cursor.getColumnIndex(COLUME_URL));
            String coverUrl = cursor.getString(cursor.getColumnIndex(COLUME_COVERURL));
            // Stored as 0 or 1; only 1 is taken as collected.
            int collect = cursor.getInt(cursor.getColumnIndex(COLUME_COLLECT));
            int local = cursor.getInt(cursor.getColumnIndex(COLUME_LOCAL));
            int download = cursor.getInt(cursor.getColumnIndex(COLUME_DOWNLOAD));
            // local goes through the constructor, while the collect and download values read from
            // the row are applied afterwards by setters.
            Music music = new Music(id, title, album, duration, size, artist, url, coverUrl, local);
            music.setCollect(collect == 1);
            music.setDownload(download);
            list.add(music);
        } while (cursor.moveToNext());
        return list;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

}

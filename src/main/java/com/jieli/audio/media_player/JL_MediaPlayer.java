/*
 * Plays music through one shared Android MediaPlayer and layers audio focus, a media session for
 * hardware and headset buttons, a track list with play modes, M3U8 playlist expansion, play
 * history and favourites on top of it. Callers get the shared instance from instantiate(Context)
 * directly or from instantiate(Context, listener) through a bound service. The play methods reset
 * the player and call prepareAsync; onPrepared marks mPrepareDone as done, starts playback and
 * notifies listeners, and that status gates seeking, position, pause and isPlaying. For .m3u8 URLs
 * a ParseM3U8 thread downloads the list, and onCompletion steps through its entries before handing
 * off to play-mode logic. A 10-second playOverTime task reports a stalled prepare and skips ahead.
 */
package com.jieli.audio.media_player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.jieli.audio.base.Logcat;
import com.jieli.audio.base.PlaylistFile;
import com.jieli.audio.media_player.proxy.MediaPlayerProxy2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

/**
 * 播放器，包含音频焦点的获取与释放、播放列表、播放状态回调等
 */
@SuppressWarnings("all")
public class JL_MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Values stored in mPrepareDone; only STATUS_DONE makes isPrepareDone() true, and every other
     * value makes position, seek and pause calls no-ops.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DONE = 1;
    public static final int STATUS_ERROR = 2;


    private static final String TAG = JL_MediaPlayer.class.getSimpleName();
    /**
     * Limits the recursive retries in handlerPlayCompletion when the chosen track fails to start:
     * with completionTimes at 0, up to three extra attempts follow the first.
     */
    private static final int MAX_RETRY_COMPLETION_TIMES = 3;
    /**
     * Static and assigned in the constructor; the focus listener and requestAudioFocus use it, so
     * neither may run before an instance exists.
     */
    private static AudioManager mAudioManager;
    /**
     * Shared instance, set either by instantiate(Context) or by onServiceConnected when the
     * service binds.
     */
    private static JL_MediaPlayer mJLMusicPlayer;
    /**
     * Main-looper handler shared by every instance; listener callbacks and the playOverTime
     * watchdog all run on it.
     */
    private static Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners queued by instantiate(Context, listener) while the service is binding; each is
     * called once and then the list is cleared.
     */
    private static List<OnMusicPlayerInstListener> mMusicPlayerInstListeners = new ArrayList<>();
    /**
     * Takes the instance that the bound service exposes and hands it to every queued listener;
     * disconnection does nothing, so the last instance stays referenced.
     */
    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a JL_MediaPlayerService.LocalBinder, or this cast throws.
            mJLMusicPlayer = ((JL_MediaPlayerService.LocalBinder) service).getService();
            for (OnMusicPlayerInstListener listener : mMusicPlayerInstListeners) {
                listener.onInstantiated(mJLMusicPlayer);
            }
            // Cleared after notifying so a later bind does not call the same listeners again.
            mMusicPlayerInstListeners.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    //加载本地音乐
    private JL_LocalMusicLoader mLocalMusicLoader;
    //播放模式 全部循环
    private JL_PlayMode playMode = JL_PlayMode.ALL_LOOP;
    //音乐列表
    private List<Music> mDataList = new ArrayList<Music>();
    //缓存音乐
    private List<Music> cacheList = new ArrayList<Music>();
    // 实例化一个MediaPlayer
    private MediaPlayer mMediaPlayer;
    //上下文
    private Context mContext;
    //音频焦点状态
    private int mediaPlayerFocusState = -1;
    //是否正在播放M3U8列表
    private boolean isPlayM3U8 = false;
    //当前播放的音乐
    private Music mCurrentPlayMusic;
    //解析M3U8播放列表
    private ParseM3U8 mParseM3U8;
    //当前播放的M3U8列表项索引
    private int currentPlaylistItemNum = 0;
    //网络请求失败的次数
    private int failedNum = 0;
    //是否准备就绪
    private AtomicInteger mPrepareDone = new AtomicInteger(0);
    /**
     * Created lazily by setMediaButtonEvent; updateMediaPlayer publishes the playback state on it.
     */
    private MediaSessionCompat session;
    /**
     * Receives transport controls from the media session and, through
     * ActionBroadcastReceiver.setCallback in the constructor, from media-button broadcasts.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            Logcat.e(TAG, "MediaSessionCompat PLAY");
            play();
        }

        @Override
        public void onPause() {
            super.onPause();
            Logcat.e(TAG, "MediaSessionCompat onPause, isNeedPauseOtherPlayer : "
                    + isNeedPauseOtherPlayer + " \tisResume=" + isResume + "\tpauseOther=" + pauseOther);

            // isNeedPauseOtherPlayer is set after focus loss or before pauseAllMusicPlayer, so
            // this pause may be this player's own broadcast echoing back. If focus was lost while
            // playing (isResume), the press resumes; if pauseAllMusicPlayer ran within the last
            // second (pauseOther), the press is swallowed once; otherwise it pauses.
            if (isNeedPauseOtherPlayer) {
                // The flags are consumed here, so the pending one-second reset is no longer
                // needed.
                mUIHandler.removeCallbacks(resetPauseStatusTask);
                isNeedPauseOtherPlayer = false;
                if (isResume) {
                    play();
                } else if (!pauseOther) {
                    pause();
                } else if (pauseOther) {
                    pauseOther = false;
                    return;
                }
            } else {
                pause();
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Logcat.e(TAG, "MediaSessionCompat onSkipToNext");
            playNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Logcat.e(TAG, "MediaSessionCompat onSkipToPrevious");
            playPrev();
        }

        // Only logs; playing by media id starts nothing.
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            Logcat.e(TAG, "MediaSessionCompat onPlayFromMediaId");

        }


    };
    //播放线程（循环播放缓存音乐）
    private PlayThread mPlayThread;
    //是否继续播放
    private boolean isResume = false;
    //音频焦点改变监听
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Recorded for getMediaPlayerFocusState before acting on the change.
            mediaPlayerFocusState = focusChange;
            switch (focusChange) {
                // 重新获得焦点
                case AudioManager.AUDIOFOCUS_GAIN:
                    Logcat.e(TAG, "gain focus sco=" + mAudioManager.isBluetoothScoOn() + "\tA2dp=" + mAudioManager.isBluetoothA2dpOn() + "\t phone=" + mAudioManager.isSpeakerphoneOn());
                    // Any non-normal audio mode left behind when focus returns is forced back to
                    // normal before resuming.
                    if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                    if (isResume) {
                        isResume = false;
                        play();
                    }


                    break;
                // 失去焦点
                case AudioManager.AUDIOFOCUS_LOSS:
                    // isResume is set only if the player was playing, so a player the user had
                    // paused stays paused when focus comes back.
                    if (isPlaying()) {
                        isResume = true;
                    }
                    pause();
                    // Makes the next session onPause follow the echo-handling rules in
                    // sessionCallback rather than a plain pause.
                    isNeedPauseOtherPlayer = true;
                    Logcat.e(TAG, "loss focus");

                    // Re-activates the media session so media buttons keep reaching this player
                    // after another app took focus.
                    setMediaButtonEvent(mContext);

                    break;
                // 暂时失去焦点
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Logcat.e(TAG, "loss focus tansient");
                    // Pauses only a playing player, remembering to resume it on AUDIOFOCUS_GAIN.
                    if (isPlaying()) {
                        isResume = true;
                        pause();
                    }
                    break;
                // 暂时失去焦点但是可以小声播放
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // No volume change is made for ducking; playback continues as it was.
                    Logcat.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK focus");
                    break;
                default:

                    break;
            }
        }
    };
    /**
     * Stores play history and collected tracks; play(Music) writes history through
     * callbackOnHistoryChange.
     */
    private JL_MusicDbManager mJl_musicDbManager;
    //是否需要停止其他播放器
    private boolean isNeedPauseOtherPlayer;
    /**
     * Set by pauseAllMusicPlayer and cleared by resetPauseStatusTask or by one session onPause.
     */
    private boolean pauseOther;
    /**
     * Posted 1000 ms after pauseAllMusicPlayer so later pause presses act normally again.
     */
    private Runnable resetPauseStatusTask = new Runnable() {
        @Override
        public void run() {
            pauseOther = false;
            isNeedPauseOtherPlayer = false;
        }
    };
    private ContentResolver mContentResolver;
    /**
     * Replaces mDataList with the loader's list only when the current list is non-empty and its
     * first item has getLocal() == 0; an empty list or one starting with another kind of item is
     * kept.
     */
    private MusicObserver musicObserver = new MusicObserver() {
        @Override
        public void onChange(List<Music> dataList) {
            if (mDataList != null && mDataList.size() > 0 && mDataList.get(0).getLocal() == 0) {
                Logcat.i(TAG, "-----musicObserver----------");

                mDataList = dataList;
            }
        }
    };
    /**
     * Preparation watchdog: posted 10000 ms after prepareAsync for non-zero-local tracks and
     * playlist entries, or at once when setting up a source throws. If onPrepared has not marked
     * the player done by then, it reports error 61129, marks the status as error, leaves M3U8 mode
     * and moves on through playNext.
     */
    private Runnable playOverTime = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy so at most one watchdog fires for the current attempt.
            mUIHandler.removeCallbacks(playOverTime);
            // A prepared player means the watchdog arrived late and nothing is done.
            if (!isPrepareDone()) {
                callbackOnError(61129, "播放器访问资源失败");
                setPrepareStatus(STATUS_ERROR);
                isPlayM3U8 = false;
                playNext();
            }

        }
    };
    /**
     * Used only for playlist downloads; 5-second connect, read and write timeouts with no
     * automatic retry, so a dead server yields -1 quickly.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(5,
            TimeUnit.SECONDS).readTimeout(5,
            TimeUnit.SECONDS).writeTimeout(5,
            TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
    /**
     * The download in progress, kept so the next ParseM3U8 can cancel it.
     */
    private Call call;
    /**
     * Entries of the current M3U8 list, walked by currentPlaylistItemNum in onCompletion and
     * cleared by parsePlaylistFile and stopPlayMusic.
     */
    private Vector<PlaylistFile> playlistItems;
    /**
     * Counts failed attempts in handlerPlayCompletion; it goes back to 0 only when an attempt
     * succeeds.
     */
    private int completionTimes = 0;
    /**
     * Set by setOpenProxy; when true, non-zero-local tracks play through MediaPlayerProxy2.
     */
    private boolean opeProxy;
    private String cachePath;
    private List<JL_MediaPlayerCallback> musicPlayerCallbackList = new ArrayList<>();
    private List<Music> historyList = new ArrayList<>();
    private List<Music> collectedList = new ArrayList<>();
    /**
     * Created on first registerMediaPlayerListener and cleared by release.
     */
    private Set<IMediaPlayerCallback> mIMediaPlayerCallbacks;

    /**
     * When true, onPrepared and play() skip requestAudioFocus. The constructor reads it before any
     * caller can set it, so construction requests focus regardless.
     */
    public boolean isBanAutoGainFocus = false;
    /**
     * Consulted first by playNext and playPrev; a true return from it replaces the built-in track
     * change.
     */
    private INextOrPreOpIntercept mINextOrPreOpIntercept;

    /**
     * Sets up the loader and observer, database, MediaPlayer, audio manager and media session in
     * that order; the audio manager must exist before requestAudioFocus at the end.
     */
    public JL_MediaPlayer(Context context) {
        Logcat.e(TAG, "loss focus");
        mContentResolver = context.getContentResolver();

        mLocalMusicLoader = new JL_LocalMusicLoader(mContentResolver);
        mLocalMusicLoader.registerMusicObserver(musicObserver);
        mLocalMusicLoader.registerMusicObserver(new MusicObserver() {
            @Override
            public void onChange(List<Music> dataList) {

            }
        });

        mContext = context;
        mJl_musicDbManager = new JL_MusicDbManager(context);
        initMediaPlayer();
        mCurrentPlayMusic = null;
        //获取音频管理器
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The session is built on the application context; its initial state comes from
        // isPlaying(), which handles a not-yet-prepared player.
        setMediaButtonEvent(context.getApplicationContext());
        // Routes media-button broadcasts received by ActionBroadcastReceiver to the same callback
        // as the session.
        ActionBroadcastReceiver.setCallback(sessionCallback);
        if (!isBanAutoGainFocus) {
            // Makes a granted focus request also pause other players and arm the echo handling in
            // sessionCallback.
            isNeedPauseOtherPlayer = true;
            requestAudioFocus();
        }
    }


    /**
     * 设置播放资源
     */
    public void setData(List<Music> list) {
        // Stores the caller's list reference itself; index-based play and next/prev read whatever
        // it holds when they run.
        mDataList = list;
    }

    /**
     * 获取播放资源
     */
    public List<Music> getData() {
        return mDataList;
    }


    /**
     * Returns a percentage: -1 with no player, 0 before preparation or when the duration is 0.
     * Example: position 45000 of 180000 ms gives 4500000 / 180000 = 25.
     */
    public int getPlayingProgress() {
        if (mMediaPlayer == null) {
            return -1;
        }
        return isPrepareDone() ? (mMediaPlayer.getDuration() != 0 ? mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer
                .getDuration() : 0) : 0;
    }

    /**
     * Asks for lasting focus on the music stream. On grant it records AUDIOFOCUS_GAIN, restores
     * normal audio mode and, if isNeedPauseOtherPlayer is set, broadcasts pause to other players
     * except on the one device brand excluded here; on refusal it records -1. Returns whether
     * focus was granted.
     */
    public boolean requestAudioFocus() {
        int ret = mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Logcat.i(TAG, "requestAudioFocus: " + ret + "\t" + Thread.currentThread().getName());
        boolean bRet = (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        if (bRet) {
            mediaPlayerFocusState = AudioManager.AUDIOFOCUS_GAIN;
            Logcat.i(TAG, "isNeedPauseOtherPlayer 1: " + isNeedPauseOtherPlayer);
            if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
            if (isNeedPauseOtherPlayer && !Build.BRAND.equalsIgnoreCase("Nokia")) {
                pauseAllMusicPlayer();
            }
        } else {
            mediaPlayerFocusState = -1;
        }
        return bRet;
    }

    /**
     * Lets other apps play; the focus listener gets no further changes until requestAudioFocus is
     * called again.
     */
    public void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
    }

    public int getMediaPlayerFocusState() {
        return mediaPlayerFocusState;
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Broadcasts a pause key down, waits 150 ms, then a pause key up so receivers see a full
     * press; the caller's thread is blocked for those 150 ms. This player's own session may
     * receive the press, so pauseOther is raised and cleared again after one second.
     */
    public void pauseAllMusicPlayer() {
        Logcat.e(TAG, "----pauseAllMusicPlayer------" + (mContext == null));
        if (mContext == null) return;
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        mContext.sendBroadcast(intent);

        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reuses the same Intent, replacing the key-event extra with the release.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        mContext.sendBroadcast(intent);
        pauseOther = true;
        mUIHandler.postDelayed(resetPauseStatusTask, 1000);
    }

    /**
     * Creates a player only when none exists and registers this object for prepared, completion,
     * error and seek events; those handlers compare the reporting player with mMediaPlayer to drop
     * events from a replaced one.
     */
    public void initMediaPlayer() {
        if (mMediaPlayer == null) {

            Logcat.i(TAG, "-----initMediaPlayer----------");
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置媒体流类型
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
        }
    }

    private boolean isPrepareDone() {
        return mPrepareDone.get() == STATUS_DONE;
    }


    /**
     * Called with STATUS_NONE before each reset, STATUS_DONE in onPrepared and STATUS_ERROR on
     * failures.
     */
    public void setPrepareStatus(int status) {
        mPrepareDone.set(status);
    }

    /**
     * Tears down the session, every pending post on the shared handler (watchdog and queued
     * callbacks), focus, database, observer, callbacks, loader and player, in that order.
     */
    public void release() {
        if (session != null)
            session.release();
        if (mUIHandler != null) {
            // The handler is static, so this removes pending posts from every instance, not just
            // this one.
            mUIHandler.removeCallbacksAndMessages(null);
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        }
        if (mJl_musicDbManager != null && mJl_musicDbManager.getWritableDatabase().isOpen()) {
            mJl_musicDbManager.close();
        }

        if (mContentResolver != null) {
            mLocalMusicLoader.unregisterMusicObserver(musicObserver);
        }

        if (musicPlayerCallbackList != null) {
            musicPlayerCallbackList.clear();
        }

        if (mLocalMusicLoader != null) {
            mLocalMusicLoader.release();
        }
        releaseMediaPlayer();

        if (mIMediaPlayerCallbacks != null) {
            mIMediaPlayerCallbacks.clear();
        }
    }

    /**
     * The status is reset before release so later queries report not prepared; the next play call
     * re-creates the player through initMediaPlayer.
     */
    public void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            setPrepareStatus(STATUS_NONE);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Builds the shared instance directly on first call without the service; class-level
     * synchronization keeps two callers from creating two instances.
     */
    public synchronized static JL_MediaPlayer instantiate(Context context) {
        if (mJLMusicPlayer == null) {
            mJLMusicPlayer = new JL_MediaPlayer(context);
        }
        return mJLMusicPlayer;
    }


    /**
     * 获取当前播放进度
     */
    public synchronized int getCurrentPosition() {
        if (mMediaPlayer == null) {
            return 0;
        }
        return isPrepareDone() ? (getDuration() >= mMediaPlayer.getCurrentPosition() ?
                mMediaPlayer.getCurrentPosition() : 0) : 0;
    }


    /**
     * 获取当前索引歌曲的时间
     */
    public synchronized int getDuration() {
        if (mMediaPlayer == null) {
            return 0;
        }
        return isPrepareDone() ? mMediaPlayer.getDuration() : 0;
    }


    /**
     * 获取当前歌曲名
     */
    public String getCurrentMusicName() {
        return mCurrentPlayMusic == null ? "" : mCurrentPlayMusic.getTitle();
    }


    /**
     * 获取当前歌曲 歌手名
     */
    public String getCurrentMusicArtist() {
        return mCurrentPlayMusic == null ? "" : mCurrentPlayMusic.getArtist();
    }

    /**
     * 获取当前歌曲地址
     */
    public String getCurrentMusicUrl() {
        return mCurrentPlayMusic == null ? "" : mCurrentPlayMusic.getUrl();
    }

    /**
     * 根据比例设置播放进度
     */
    public void setPlayProgress(int pre) {
        if (mMediaPlayer == null || !isPrepareDone()) {
            return;
        }
        mMediaPlayer.seekTo(mMediaPlayer.getDuration() * pre / 100);
    }


    /**
     * Seeks to an absolute millisecond position; ignored until prepared.
     */
    public void setCurrentPosition(int position) {
        if (mMediaPlayer == null || !isPrepareDone()) {
            return;
        }
        mMediaPlayer.seekTo(position);
    }

    /**
     * 获取当前播放的索引
     */
    public int getCurrentMusicIndex() {
        // Uses the list's indexOf, so the match follows Music.equals, unlike getIndexOfMusic,
        // which compares ids; -1 when nothing is current or it is not in the list.
        return mCurrentPlayMusic == null ? -1 : mDataList.indexOf(mCurrentPlayMusic);
    }


    /**
     * 获取当前播放的列表类型
     */
    public JL_PlayMode getCurrentPlayMode() {
        return playMode;
    }

    /**
     * 播放出错
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logcat.e(TAG, "play error: what=" + what + "  extra=" + extra);
        callbackMediaPlayerErrorListener(what, extra);
        callbackOnError(what, extra + "");
        setPrepareStatus(STATUS_ERROR);
        isPlayM3U8 = false;
        return false;
    }


    /**
     * With an existing instance the listener is called at once on this thread; otherwise the
     * service is started and bound and the listener waits for onServiceConnected. A failed bind is
     * only logged and the listener stays queued. The return value is 0 on both paths.
     */
    public static synchronized int instantiate(Context context, OnMusicPlayerInstListener listener) {
        if (mJLMusicPlayer != null) {
            listener.onInstantiated(mJLMusicPlayer);
        } else {
            Intent intent = new Intent(context, JL_MediaPlayerService.class);
            context.startService(intent);
            boolean bRet = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!bRet) {
                Logcat.e(TAG, "onCreate: " + String.valueOf(bRet) + " = bindService");
            }
            mMusicPlayerInstListeners.add(listener);
        }
        return 0;
    }

    public Music getCurrentPlayMusic() {
        return mCurrentPlayMusic;
    }

    /**
     * Replaces the current track unless equalsMusic considers the two the same; a null argument is
     * not equal to anything, so it clears the current track.
     */
    public void setCurrentPlayMusic(Music music) {
        if (!equalsMusic(mCurrentPlayMusic, music)) {
            mCurrentPlayMusic = music;
        }
    }

    /**
     * True only for matching non-null titles plus either equal ids or an equal non-null URL.
     * Example: ids 5 and 5 with titles "A" and "A" match; different ids with equal URLs and titles
     * match; differing titles never match.
     */
    public static boolean equalsMusic(Music m1, Music m2) {
        if (m1 == null || m2 == null) {
            return false;
        }
        String title = m1.getTitle();
        String url = m1.getUrl();

        boolean sameIdOrUrl = m1.getId() == m2.getId() || ((url != null) && url.equals(m2.getUrl()));
        boolean sameTitle = title != null && title.equals(m2.getTitle());

        return sameIdOrUrl && sameTitle;
    }

    /**
     * 播放完成
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Logcat.i(TAG, "onCompletion -------------- >" + mCurrentPlayMusic);
        callbackMediaPlayerListener(IMediaPlayerCallback.EVENT_TYPE_COMPLETION);
        // Focus is given up on every completion, including between M3U8 entries; onPrepared
        // requests it again unless isBanAutoGainFocus is set.
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        if (mMediaPlayer == null || !mMediaPlayer.equals(mp)) {
            return;
        }
        if (isPlayM3U8) {
            // Example with 3 entries: finishing entry 0 makes the index 1, which is below 3, so
            // entry 1 plays; finishing entry 2 makes it 3, so M3U8 mode ends and track-level
            // completion follows.
            currentPlaylistItemNum++;
            if (currentPlaylistItemNum < playlistItems.size()) {
                //播放M3U8列表下一项
                PlaylistFile playlistFile = playlistItems.get(currentPlaylistItemNum);
                playFileItemUrl(playlistFile.getFilePath());
                return;
            } else {
                isPlayM3U8 = false;
            }
        }
        callbackOnCompletion(mCurrentPlayMusic);//播放完了以后，需要判断有没有下一首歌，做出处理
        Logcat.i(TAG, "after callbackOnCompletion -------------- >" + mCurrentPlayMusic);
        if (!isPrepareDone()) {
            Logcat.w(TAG, "mPrepareDone is false..... >");
            return;
        }
        if (JL_PlayMode.NONE == playMode) {
            Logcat.w(TAG, " play mode is none..... >");
            return;
        }

        // getLocal() == 2 tracks are not advanced automatically.
        if (mCurrentPlayMusic == null || mCurrentPlayMusic.getLocal() == 2) {
            return;
        }
        handlerPlayCompletion();
    }

    /**
     * 播放准备就绪
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The raw prepared event and the watchdog cancellation happen before the stale check, so
        // even an old player's prepare clears the pending watchdog.
        callbackMediaPlayerListener(IMediaPlayerCallback.EVENT_TYPE_PREPARED);
        mUIHandler.removeCallbacks(playOverTime);
        Logcat.i(TAG, "----------------onPrepared---------------- >");
        if (mMediaPlayer == null || !mMediaPlayer.equals(mp)) {
            return;
        }
        callbackOnMusicChanged(mCurrentPlayMusic);
        try {
            // Marked done before start so isPlaying, pause and position queries work as soon as
            // listeners react.
            setPrepareStatus(STATUS_DONE);
            mMediaPlayer.start();
            callbackOnPlay();
            if (!isBanAutoGainFocus) {
                requestAudioFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Enabling the proxy with external storage mounted points its cache at a MusicCache folder
     * named after the app's label on external storage; when storage is not mounted the flag is
     * still set but no cache directory is configured.
     */
    public void setOpenProxy(boolean opeProxy) {
        this.opeProxy = opeProxy;
        if (opeProxy) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                PackageManager pm = mContext.getApplicationContext().getPackageManager();
                ApplicationInfo ai = mContext.getApplicationContext().getApplicationInfo();
                String app_name = ai.loadLabel(pm).toString();

                cachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + app_name + File.separator + "MusicCache";
                MediaPlayerProxy2.cacheDirectory(new File(cachePath));
            }
        }
    }

    /**
     * A new proxy is built for every track; its errors are only logged.
     */
    private MediaPlayerProxy2 getMediaPlayerProxy2() {
        return new MediaPlayerProxy2.Builder()
                .setOnProxyListener(new MediaPlayerProxy2.ProxyListener() {
                    @Override
                    public void onError(int code, String msg) {
                        Logcat.e("@Proxy", "main: " + msg);

                    }
                })
                .build();
    }


    /**
     * cacheList holds at most one track: adding clears it first, and getCacheMusic returns the
     * last entry or null.
     */
    private synchronized void addCacheMusic(Music music) {
        cacheList.clear();
        cacheList.add(music);
    }

    private synchronized void cleanCacheMusic() {
        cacheList.clear();
    }

    private synchronized Music getCacheMusic() {
        return cacheList.size() > 0 ? cacheList.get(cacheList.size() - 1) : null;
    }


    /**
     * Returns true once a source is being prepared or a playlist download has started, not when
     * sound begins. getLocal() == 0 tracks open the URL directly with no watchdog; other tracks
     * optionally go through the proxy with an Authorization header, set a 10-second watchdog and
     * prepare asynchronously. URLs containing .m3u8 start a ParseM3U8 thread tagged 1, so its
     * retry calls play().
     */
    public synchronized boolean play(Music music) {
        Logcat.w(TAG, "play >>>> music >>> : " + music);
        if ((music == null) || (music.getUrl() == null) || (music.getUrl().length() == 0)) {
            return false;
        }

        if (mMediaPlayer == null) {
            initMediaPlayer();
        }

        String url = music.getUrl();
        mUIHandler.removeCallbacks(playOverTime);
        try {
            setPrepareStatus(STATUS_NONE);
            mMediaPlayer.reset();
            // History is written and announced before the source is opened, so tracks that fail
            // still enter history.
            callbackOnHistoryChange(music);
            if (music.getLocal() == 0) {
                // failedNum counts consecutive playlist download failures; every non-playlist
                // start resets it.
                failedNum = 0;
                isPlayM3U8 = false;
                // Set before the data source, so a file that fails to open is the track the
                // timeout's playNext moves past.
                mCurrentPlayMusic = music;
                mMediaPlayer.setDataSource(url);
                mMediaPlayer.prepareAsync();
            } else {

                // A substring test, so a URL with .m3u8 anywhere, including its query, counts as a
                // playlist.
                isPlayM3U8 = (url.contains(".m3u8"));
                if (!isPlayM3U8) {
                    failedNum = 0;


                    if (opeProxy && music.getLocal() != 0) {
                        MediaPlayerProxy2 mediaPlayerProxy2 = getMediaPlayerProxy2();
                        Logcat.i(TAG, "music proxy url: " + url);

                        if (!TextUtils.isEmpty(music.getAuth())) {
                            Map<String, String> headers = new HashMap<>(1);
                            headers.put("Authorization", music.getAuth());
                            // The header travels through the Context, Uri and headers overload,
                            // since the plain string overload carries none.
                            mMediaPlayer.setDataSource(mContext, Uri.parse(mediaPlayerProxy2.startProxyUrl(url)), headers);

                        } else {
                            mMediaPlayer.setDataSource(mediaPlayerProxy2.startProxyUrl(url));
                        }

                    } else {
                        Logcat.e(TAG, "music.hasAuth=" + !TextUtils.isEmpty(music.getAuth()) + "\tmusic url: " + url);
                        if (!TextUtils.isEmpty(music.getAuth())) {
                            Map<String, String> headers = new HashMap<>(1);
                            headers.put("Authorization", music.getAuth());

                            mMediaPlayer.setDataSource(mContext, Uri.parse(url), headers);

                        } else {
                            mMediaPlayer.setDataSource(url);
                        }
                    }
                    mCurrentPlayMusic = music;

                    // The watchdog is armed before prepareAsync so a prepare that never reports
                    // back still moves playback on.
                    mUIHandler.postDelayed(playOverTime, 10000);
                    mMediaPlayer.prepareAsync();

                } else {
                    mCurrentPlayMusic = music;
                    if (mParseM3U8 != null) {
                        // Interrupting the old parse makes its result be dropped by the interrupt
                        // checks in parsePlaylistFile and run; the new thread also cancels its
                        // HTTP call.
                        mParseM3U8.interrupt();
                        mParseM3U8 = null;
                    }
                    mParseM3U8 = new ParseM3U8(1, url);
                    mParseM3U8.start();
                }

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logcat.i("sen log", "play exception: " + e.getMessage());
            // Posted without delay: since the status is not done, the watchdog reports the error
            // and tries the next track right away.
            mUIHandler.post(playOverTime);
        }
        return false;
    }


    /**
     * 需要播放的音乐
     */
    public boolean play(int musicIndex) {
        // The index must be below the list size; an empty or null list returns false.
        if (mDataList != null && mDataList.size() > musicIndex && mDataList.size() >= 1) {
            return play(mDataList.get(musicIndex));
        }
        return false;
    }


    /**
     * Plays a bare URL: the current track, history and watchdog are left untouched, and no
     * Authorization header is sent. Playlists start ParseM3U8 tagged 0 so a retry replays this
     * same URL. An exception only returns false.
     */
    public boolean play(final String url) {
        Logcat.w(TAG, "play url  mPrepareDone >>> : " + mPrepareDone.get());
        if (url == null || url.length() == 0) {
            return false;
        }

        if (mMediaPlayer == null) {
            initMediaPlayer();
        }

        try {
            setPrepareStatus(STATUS_NONE);
            mMediaPlayer.reset();
            boolean isLocalFile = !(url.startsWith("http://") || url.startsWith("https://"));
            if (isLocalFile) {
                failedNum = 0;
                isPlayM3U8 = false;
                Logcat.e(TAG, "--->> music url: " + url);
                mMediaPlayer.setDataSource(url);
                mMediaPlayer.prepareAsync();
            } else {
                isPlayM3U8 = (url.contains(".m3u8"));
                Logcat.i(TAG, "isPlayM3U8 : " + isPlayM3U8);
                if (!isPlayM3U8) {
                    failedNum = 0;
                    if (opeProxy) {
                        MediaPlayerProxy2 mediaPlayerProxy2 = getMediaPlayerProxy2();
                        Logcat.i(TAG, "--->>> music proxy url: " + url);

                        mMediaPlayer.setDataSource(mediaPlayerProxy2.startProxyUrl(url));
                    } else {
                        mMediaPlayer.setDataSource(url);
                    }
                    mMediaPlayer.prepareAsync();
                } else {
                    if (mParseM3U8 != null) {
                        mParseM3U8.interrupt();
                        mParseM3U8 = null;
                    }
                    mParseM3U8 = new ParseM3U8(0, url);
                    mParseM3U8.start();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logcat.i(TAG, "--->> play exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns -1 on a non-2xx response or an exception, 0 on a null body, no usable entries or a
     * dropped parse, and 1 after starting the first entry.
     */
    private int parsePlaylistFile(String playListFilePath) {
        //下载m3u8播放列表，再解析地址列表
        if (playListFilePath == null) {
            // A null path yields 0, which ParseM3U8 treats as an unusable list rather than a
            // network failure.
            return 0;
        }
        InputStream inputStream = null;
        Response response = null;
        if (playlistItems == null) {
            // Created on first use and cleared before each download, so onCompletion never mixes
            // entries of two lists.
            playlistItems = new Vector<>();
        }
        playlistItems.clear();
        // The list is fetched with a POST carrying an empty body.
        Request request = new Request.Builder().url(playListFilePath).post(Util.EMPTY_REQUEST).build();
        try {
            // Stored before execution so a newer ParseM3U8 can cancel this blocking call.
            call = this.httpClient.newCall(request);
            response = call.execute();
            ResponseBody responseBody = response.body();

            // Any non-2xx status returns -1, which ParseM3U8 counts toward its retry limit.
            if (response.code() < 200 || response.code() >= 300) {
                Logcat.w(TAG, "Http error == code :" + response.code() + ", message : " + response.message());
                response.close();
                return -1;
            }

            if (responseBody == null) {
                response.close();
                Logcat.w(TAG, "responseBody is null.");
                return 0;
            }

            inputStream = responseBody.byteStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String item;
            while ((item = br.readLine()) != null) {
                // Lines starting with # are playlist tags and blank lines carry nothing; only the
                // remaining lines are entries.
                if (item.startsWith("#")) {
                    continue;
                }
                if (item.length() <= 0) {
                    continue;
                }

                //相对地址转换为完整地址
                if (!item.startsWith("http://") && !item.startsWith("https://")) {
                    // Relative entries are resolved against the playlist's own URL with OkHttp's
                    // HttpUrl.resolve; an entry it cannot resolve becomes empty and is skipped
                    // below.
                    if (request.url().resolve(item) != null) {
                        item = request.url().resolve(item).toString();
                    } else {
                        item = "";
                    }
                }

                if (item == null || item.length() <= 0) {
                    continue;
                }

                PlaylistFile playlistItem = new PlaylistFile(item);
                playlistItems.add(playlistItem);
            }

            responseBody.close();
            response.close();

        } catch (Exception e) {
            e.printStackTrace();
            Logcat.w(TAG, "Http error == code :" + e.hashCode() + ", message" + e.getMessage());
            // Closing the response closes its body and gives the connection back.
            Util.closeQuietly(response);
            return -1;
        }

        // A parse that a newer play call interrupted, or whose playlist another track replaced,
        // starts nothing.
        if (playlistItems.size() > 0 && !Thread.currentThread().isInterrupted() && isPlayM3U8) {
            // Playback of the first entry starts on this download thread.
            playPlaylistItems();
            return 1;
        }

        return 0;
    }

    /**
     * Resets the entry index to 0 and plays the first entry, so onCompletion counts from the start
     * of the list.
     */
    private void playPlaylistItems() {
        currentPlaylistItemNum = 0;
        if (playlistItems != null && playlistItems.size() > 0) {
            PlaylistFile playlistFile = playlistItems.get(currentPlaylistItemNum);
            playFileItemUrl(playlistFile.getFilePath());
        }
    }

    /**
     * Playlist entries share the player and the 10-second watchdog but get no proxy or header;
     * mCurrentPlayMusic stays the playlist's own track. A failure to open runs the watchdog at
     * once.
     */
    private synchronized void playFileItemUrl(String file) {
        if (mMediaPlayer == null) {
            initMediaPlayer();
        }

        try {
            setPrepareStatus(STATUS_NONE);
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(file);
            mUIHandler.removeCallbacks(playOverTime);
            mUIHandler.postDelayed(playOverTime, 10000);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            mUIHandler.post(playOverTime);
        }
    }


    /**
     * 停止播放 并且将当前播放的音乐置空
     */
    public void stopPlayMusic() {
        // Cancels the watchdog, pauses (effective only when prepared), and forgets the current
        // track and playlist state without resetting the player, so the next play() starts from
        // the first list item.
        mUIHandler.removeCallbacks(playOverTime);
        pause();
        mCurrentPlayMusic = null;
        isPlayM3U8 = false;
        currentPlaylistItemNum = 0;
        if (playlistItems != null) {
            playlistItems.clear();
        }
    }

    /**
     * 开始播放
     * 如果当前没有播放的音乐，则播放列表中的第一首
     */
    public boolean play() {
        Logcat.i(TAG, "-play-");
        if (mMediaPlayer == null) {
            initMediaPlayer();
        }
        if (mCurrentPlayMusic == null) {
            if (mDataList != null && mDataList.size() > 0) {
                // Set before calling play(Music), which sets the same value again once the source
                // is opened.
                mCurrentPlayMusic = mDataList.get(0);
                return play(mCurrentPlayMusic);
            } else {
                Logcat.w(TAG, "-mCurrentPlayMusic is null-");
                return false;
            }
        } else {
            if (isPrepareDone()) {
                if (mMediaPlayer.isPlaying()) {
                    callbackOnPlay();
                } else {
                    try {
                        mMediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    callbackOnPlay();
                    if (!isBanAutoGainFocus) {
                        requestAudioFocus();
                    }
                }
                return true;
            } else {
                Logcat.w(TAG, "-play- mCurrentPlayMusic : " + mCurrentPlayMusic);
                return play(mCurrentPlayMusic);
            }
        }
    }

    /**
     * 暂停播放
     */
    public boolean pause() {
        // Returns false before preparation; a prepared but already paused player still notifies
        // pause and returns true.
        if (mMediaPlayer == null || !isPrepareDone()) {
            return false;
        }

        if (!mMediaPlayer.isPlaying()) {
            callbackOnPause();
        } else {
            try {
                mMediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            callbackOnPause();
        }
        return true;
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        // False before preparation even if the underlying player reports otherwise.
        if (mMediaPlayer == null || !isPrepareDone()) {
            return false;
        }
        return mMediaPlayer.isPlaying();
    }

    /**
     * 播放或者暂停
     */
    public boolean playOrPause() {
        // Asks the raw player rather than isPlaying(), so a not-yet-prepared player goes to
        // play(), which restarts it.
        if (mMediaPlayer == null) {
            initMediaPlayer();
        }

        if (!mMediaPlayer.isPlaying()) {
            return play();
        } else {
            return pause();
        }
    }

    /**
     * Picks the next track after a natural completion. ONE_LOOP replays the same track, ALL_LOOP
     * wraps to the first, SEQUENCE stops after the last one with a pause notice, ALL_RANDOM picks
     * another index, and a current track missing from the list leads to index 0.
     */
    private void handlerPlayCompletion() {
        if (mDataList == null || mDataList.size() < 1) {
            Logcat.i("zzc", "mDataList is null or empty ");
            return;
        }
        boolean bPlay = false;
        switch (playMode) {
            case ONE_LOOP://单曲循环
                bPlay = play(mCurrentPlayMusic);
                break;
            case ALL_LOOP://列表循环
            case SEQUENCE://顺序播放
                int index = getIndexOfMusic(mCurrentPlayMusic);
                int pIndex = 0;
                if (-1 != index) {//当前播放的音乐正好在播放列表
                    // Example with 5 items: index 2 moves to 3; index 4 is the last, so ALL_LOOP
                    // wraps to 0 while SEQUENCE notifies pause and stops.
                    if (mDataList.size() - 1 > index) {
                        pIndex = index + 1;
                    } else {
                        if (JL_PlayMode.SEQUENCE == playMode) {//顺序播放
                            if (index == mDataList.size() - 1) {//最后一首
                                callbackOnPause();
                                return;
                            }
                        }
                        pIndex = 0;
                    }
                }
                bPlay = play(pIndex);
                break;
            case ALL_RANDOM://随机播放
                int rIndex = 0;
                do {
                    // Math.random() is below 1, so the product is below the size and the modulo
                    // keeps it in range. Example: 4 items and 0.6 give index 2.
                    rIndex = ((int) (Math.random() * mDataList.size())) % mDataList.size();
                } while (mDataList.indexOf(mCurrentPlayMusic) == rIndex && mDataList.size() != 1);
                bPlay = play(rIndex);
                break;
            default:
                break;
        }

        // Each failure recurses with the same mode. Example: three failures raise completionTimes
        // to 3 and stop the retries; because only a success resets it, later completions then get
        // a single attempt until one succeeds.
        if (!bPlay && completionTimes < MAX_RETRY_COMPLETION_TIMES) {//播放失败继续播放
            completionTimes++;
            handlerPlayCompletion();
        } else {
            if (bPlay) {
                completionTimes = 0;
                Logcat.i(TAG, "handlerPlayCompletion success ");
            }
        }
    }

    /**
     * The first call builds the session with a PendingIntent aimed at ActionBroadcastReceiver,
     * lets it handle buttons and transport controls, publishes the state and attaches
     * sessionCallback; every call makes the session active again.
     */
    public void setMediaButtonEvent(Context context) {
        if (session == null) {
            ComponentName componentName = new ComponentName(context.getApplicationContext().getPackageName(), ActionBroadcastReceiver.class.getName());
            Intent intentNtf = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intentNtf.setClass(context.getApplicationContext(), ActionBroadcastReceiver.class);
            // This PendingIntent routes media buttons to ActionBroadcastReceiver.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0x01234578, intentNtf, 1);
            // The receiver component and PendingIntent let media buttons reach the app through the
            // session.
            session = new MediaSessionCompat(context.getApplicationContext(), "JL_Mdiaplayer", componentName, pendingIntent);
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            updateMediaPlayer();
            session.setCallback(sessionCallback);
        }
        session.setActive(true);
    }

    /**
     * Publishes the allowed actions and a playing or paused state taken from isPlaying(); the
     * session must already exist.
     */
    private void updateMediaPlayer() {
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(
                        isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED
                        , 10, 10, SystemClock.elapsedRealtime())
                .build();
        session.setPlaybackState(state);


    }

    /**
     * 播放下一首
     */
    public boolean playNext() {
        // An interceptor returning true takes over the skip and no track changes here.
        if (mINextOrPreOpIntercept != null && mINextOrPreOpIntercept.onNextPlay(playMode)) {
            Logcat.i(TAG, "-playNext- The Operation is intercepted");
            return true;
        }
        boolean bNext = false;
        int pIndex = 0;
        switch (playMode) {
            // ONE_LOOP falls through, so a manual skip moves to the next track instead of
            // repeating.
            case ONE_LOOP://单曲循环

            case SEQUENCE://顺序循环
            case ALL_LOOP://列表循环
                int index = getIndexOfMusic(mCurrentPlayMusic);

                // Unlike completion, SEQUENCE wraps to 0 here. With no current track
                // getIndexOfMusic returns 0, so with 3 items playback jumps to index 1; a track
                // not in the list gives -1 and index 0.
                if (-1 != index) {//当前播放的音乐正好在播放列表
                    if (mDataList.size() - 1 > index) {
                        pIndex = index + 1;
                    } else {
                        pIndex = 0;
                    }
                }
                bNext = play(pIndex);
                break;
            case ALL_RANDOM://随机播放

                // A random pick here may land on the current track again.
                float rate = (float) Math.random();
                if (mDataList != null && mDataList.size() > 0) {
                    pIndex = (int) (rate * mDataList.size());
                    bNext = play(pIndex);
                }
                break;
            default:
                break;
        }
        return bNext;
    }

    /**
     * 播放上一首
     */
    public boolean playPrev() {
        // An interceptor returning true takes over the skip and no track changes here.
        if (mINextOrPreOpIntercept != null && mINextOrPreOpIntercept.onPreviousPlay(playMode)) {
            Logcat.i(TAG, "-playPrev- The Operation is intercepted");
            return true;
        }
        boolean bPrev = false;
        int pIndex = 0;
        switch (playMode) {
            case ONE_LOOP://单曲循环
            case SEQUENCE://顺序循环
            case ALL_LOOP://列表循环
                int index = getIndexOfMusic(mCurrentPlayMusic);
                // Index 0 wraps to the last item. With no current track getIndexOfMusic returns 0,
                // so a 3-item list plays index 2.
                if (-1 != index) {//当前播放的音乐正好在播放列表
                    if (index == 0) {
                        pIndex = mDataList.size() - 1;
                    } else {
                        pIndex = index - 1;
                    }
                }
                bPrev = play(pIndex);
                break;
            case ALL_RANDOM://随机播放

                // As in playNext, a random pick may repeat the current track.
                float rate = (float) Math.random();

                if (mDataList != null && mDataList.size() > 0) {
                    pIndex = (int) (rate * mDataList.size());
                    bPrev = play(pIndex);
                }
                break;
            default:
                break;
        }
        return bPrev;
    }

    /**
     * 获取当前歌曲播放时间
     *
     * @see #getCurrentPosition()
     */
    @Deprecated
    public int getPlayedTime() {
        // Unlike getCurrentPosition, the position is returned without comparing it to the
        // duration, and exceptions are caught and give 0.
        int time = 0;
        if (!isPrepareDone()) {
            return 0;
        }
        try {
            if (mMediaPlayer != null) {
                time = mMediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 获取音乐在列表中的索引值
     */
    private int getIndexOfMusic(Music music) {
        if (music == null) {
            return 0;
        }
        int i = 0;
        for (; i < mDataList.size(); i++) {
            if (mDataList.get(i).getId() == music.getId())
                break;
        }
        if (i == mDataList.size()) {
            i = -1;
        }
        return i;
    }

    /**
     * 设置播放方式
     */
    public void setPlayMode(JL_PlayMode mode) {
        // Takes effect at the next completion or skip; the playing track is not changed.
        playMode = mode;
        callbackOnMusicPlayMode(playMode);
    }

    /**
     * 模式转字符串
     */
    public String modeToString(JL_PlayMode mode) {
        // Returns "mode is -->" followed by the label; NONE and any other mode get "none".
        String name = "none";

        switch (mode) {
            case ALL_LOOP:
                name = "循环播放";
                break;
            case SEQUENCE:
                name = "顺序播放";
                break;
            case ALL_RANDOM:
                name = "随机播放";
                break;
            case ONE_LOOP:
                name = "单曲循环";
                break;
            default:
                break;
        }
        return "mode is -->" + name;
    }

    /**
     * 设置播放进度
     *
     * @see #setPlayProgress(int pre)
     */
    @Deprecated
    public void setPlayPosition(int pre) {
        // Behaves exactly like setPlayProgress: percentage to milliseconds, ignored before
        // preparation.
        if (mMediaPlayer == null || !isPrepareDone()) {
            return;
        }
        mMediaPlayer.seekTo(mMediaPlayer.getDuration() * pre / 100);

    }


    public void setNextPlayMode() {
        // Cycles ONE_LOOP, SEQUENCE, ALL_LOOP, ALL_RANDOM and back; any other mode, such as NONE,
        // jumps to ALL_LOOP.
        switch (playMode) {

            case ONE_LOOP:
                playMode = JL_PlayMode.SEQUENCE;
                break;
            case SEQUENCE:
                playMode = JL_PlayMode.ALL_LOOP;
                break;
            case ALL_LOOP:
                playMode = JL_PlayMode.ALL_RANDOM;
                break;
            case ALL_RANDOM:
                playMode = JL_PlayMode.ONE_LOOP;
                break;
            default:
                playMode = JL_PlayMode.ALL_LOOP;
                break;
        }
        callbackOnMusicPlayMode(playMode);
    }

    private void callbackOnPlay() {
        // Both the session state and the callbacks run on the main thread.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                updateMediaPlayer();
                for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                    callback.onMusicPlay();
                }
            }
        });
    }


    private void callbackOnPause() {
        // Unlike callbackOnPlay, the session state is updated at once on the caller's thread and
        // only the callbacks are posted.
        updateMediaPlayer();
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                    callback.onMusicPause();
                }
            }
        });
    }


    private void callbackOnCompletion(Music music) {

        // The check is by thread name: code on a thread named "main" notifies inline, any other
        // posts; each callback receives both overloads in order.
        if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
            for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                callback.onMusicCompletion();
                callback.onMusicCompletion(music);
            }
        } else {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                        callback.onMusicCompletion();
                        callback.onMusicCompletion(music);
                    }
                }
            });
        }

    }

    private void callbackOnHistoryChange(Music music) {
        // The database insert runs on the caller's thread, inside the synchronized play call; only
        // the notification is posted.
        mJl_musicDbManager.insertHistoryMusic(music);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                    callback.onHistoryChange();
                }
            }
        });
    }


    private void callbackOnError(int code, String msg) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                    callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * Sets the track's selected flag on the object itself; flags already set on other tracks are
     * not cleared here. A null track notifies nothing.
     */
    private void callbackOnMusicChanged(Music music) {
        if (music == null) {
            return;
        }
        music.setSelected(true);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                    callback.onMusicChanged(music);
                }
            }
        });
    }

    private void callbackOnMusicPlayMode(JL_PlayMode playMode) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                    callback.onMusicPlayMode(playMode);
                }
            }
        });
    }

    /**
     * Duplicates are rejected. A new callback is immediately sent the current track, mode and play
     * or pause state, all posted, so it receives them after this method returns.
     */
    public boolean registerMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        if (musicPlayerCallbackList.contains(callback)) {
            return false;
        }

        musicPlayerCallbackList.add(callback);
        callbackOnMusicChanged(mCurrentPlayMusic);
        callbackOnMusicPlayMode(playMode);
        if (isPlaying()) {
            callbackOnPlay();
        } else {
            callbackOnPause();
        }
        return true;
    }

    public boolean unregisterMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        Logcat.e(TAG, callback.toString());
        // Returns false when the callback was not registered.
        if (!musicPlayerCallbackList.contains(callback)) {
            return false;
        }

        musicPlayerCallbackList.remove(callback);
        return true;
    }

    /**
     * 获取本地音乐列表
     */
    public List<Music> getPhoneMusicList() {
        // Loads tracks from the loader, marks the current one selected by id, and sets each
        // track's collected flag with one database lookup per track.
        List<Music> list = mLocalMusicLoader.loadAll();
        setSelectedMusic(list);
        for (Music music : list) {
            music.setCollect(mJl_musicDbManager.isCollected(music));
        }
        return list;
    }

    /**
     * Only sets flags to true; tracks that were selected earlier stay selected.
     */
    private List<Music> setSelectedMusic(List<Music> list) {
        if (list == null) {
            return null;
        }
        for (Music music : list) {
            if (mCurrentPlayMusic != null && mCurrentPlayMusic.getId() == music.getId()) {
                music.setSelected(true);
            }
        }
        return list;
    }

    /**
     * 插入一条收藏歌曲
     */
    public void insertCollectMusic(Music music) {
        mJl_musicDbManager.insertCollectMusic(music);
        // Unlike most notifications here, these callbacks run synchronously on the caller's
        // thread.
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onCollectedChange();
        }
    }

    /**
     * 删除一条收藏
     */
    public void deleteCollectedMusic(Music music) {
        mJl_musicDbManager.deleteCollectedMusic(music);
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onCollectedChange();
        }
    }

    /**
     * 删除某个时间之前的历史纪录
     */
    public void deleteHistoryMusicByTime(Date date) {
        // Notifies synchronously on the caller's thread, like the favourite changes above.
        mJl_musicDbManager.deleteHistoryMusicByTime(date);
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onHistoryChange();
        }
    }

    /**
     * The history and favourite queries and counts below delegate directly to the database manager
     * on the caller's thread.
     */
    public List<Music> findHistoryMusic(int size) {
        return mJl_musicDbManager.findHistoryMusic(size);
    }

    public List<Music> findCollectedMusic(int size) {
        return mJl_musicDbManager.findCollectedMusic(size);
    }

    public int getHistoryCount() {
        return mJl_musicDbManager.getHistoryCount();
    }

    public int getCollectCount() {
        return mJl_musicDbManager.getCollectCount();
    }

    public void cleanMusicLoadCache() {
        // Delegates to the local music loader.
        mLocalMusicLoader.clean();
    }

    public void registerMusicObserver(MusicObserver observer) {
        mLocalMusicLoader.registerMusicObserver(observer);
    }

    public void unregisterMusicObserver(MusicObserver observer) {
        mLocalMusicLoader.unregisterMusicObserver(observer);
    }

    /**
     * Null is ignored and the set drops duplicates.
     */
    public void registerMediaPlayerListener(IMediaPlayerCallback callback) {
        if (callback == null) return;
        if (mIMediaPlayerCallbacks == null) {
            mIMediaPlayerCallbacks = new HashSet<>();
        }
        mIMediaPlayerCallbacks.add(callback);
    }

    public void unregisterMediaPlayerListener(IMediaPlayerCallback callback) {
        if (callback == null) return;
        if (mIMediaPlayerCallbacks != null) {
            mIMediaPlayerCallbacks.remove(callback);
        }
    }

    /**
     * Posts to the main thread and iterates a copy, so a listener may unregister during its call;
     * each receives mMediaPlayer as it is when the post runs, which may be a newer player or null.
     * Unknown event types are ignored.
     */
    private void callbackMediaPlayerListener(int type) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIMediaPlayerCallbacks != null) {
                    for (IMediaPlayerCallback callback : new HashSet<>(mIMediaPlayerCallbacks)) {
                        switch (type) {
                            case IMediaPlayerCallback.EVENT_TYPE_PREPARED:
                                callback.onPrepared(mMediaPlayer);
                                break;
                            case IMediaPlayerCallback.EVENT_TYPE_COMPLETION:
                                callback.onCompletion(mMediaPlayer);
                                break;
                            case IMediaPlayerCallback.EVENT_TYPE_SEEK_COMPLETE:
                                callback.onSeekComplete(mMediaPlayer);
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Posted and iterated over a copy like callbackMediaPlayerListener.
     */
    private void callbackMediaPlayerErrorListener(int what, int extra) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIMediaPlayerCallbacks != null) {
                    for (IMediaPlayerCallback callback : new HashSet<>(mIMediaPlayerCallbacks)) {
                        callback.onError(mMediaPlayer, what, extra);
                    }
                }
            }
        });
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Forwards seeks started by setPlayProgress, setCurrentPosition or setPlayPosition to the
        // raw listeners.
        callbackMediaPlayerListener(IMediaPlayerCallback.EVENT_TYPE_SEEK_COMPLETE);
    }

    /**
     * Passing null restores the built-in next and previous behaviour.
     */
    public void setNextOrPreOpIntercept(INextOrPreOpIntercept intercept) {
        mINextOrPreOpIntercept = intercept;
    }

    /**
     * Receives the shared instance, either at once or after the service binds.
     */
    public interface OnMusicPlayerInstListener {
        void onInstantiated(JL_MediaPlayer jlMusicPlayer);
    }

    /**
     * Downloads and plays an M3U8 list off the main thread. type 1 means it came from play(Music),
     * so a retry calls play(); type 0 means play(String), so a retry replays url.
     */
    private class ParseM3U8 extends Thread {
        private String url;
        private int type;

        ParseM3U8(int type, String url) {
            this.type = type;
            this.url = url;
        }

        @Override
        public void run() {
            // Cancelling the previous download makes that thread's blocking call fail with -1;
            // that thread was already interrupted by play, so its result is dropped.
            if (call != null) {
                call.cancel();
                call = null;
            }

            int ret = parsePlaylistFile(url);
            Logcat.i(TAG, "parsePlaylistFile : " + ret);
            // A dropped parse leaves the player and the retry count to the track that replaced it.
            if (isInterrupted() || !isPlayM3U8) {
                return;
            }
            // A list that yields nothing is not retried: the next track plays when the current one
            // is not the last in mDataList, otherwise error 61128 is reported. Example: 5 items
            // and current index 4 gives 4 > 4, false, so only the error is reported.
            if (ret == 0) {
                setPrepareStatus(STATUS_ERROR);
                failedNum = 0;
                if (mDataList.size() - 1 > getIndexOfMusic(mCurrentPlayMusic)) {//当前播放的音乐不是列表最后一首
                    if (!playNext()) {
                        callbackOnError(61128, "播放资源列表失败");
                    }
                } else {
                    callbackOnError(61128, "播放资源列表失败");
                }
            } else if (ret == -1) {
                // A network failure retries once. Example: the first -1 sets failedNum to 1 and
                // calls play(), which reopens the current track because the status is error; a
                // second consecutive -1 reaches 2 and gives up. The playlist path of play(Music)
                // leaves failedNum alone, so the count survives the retry.
                setPrepareStatus(STATUS_ERROR);
                failedNum += 1;
                if (failedNum >= 2) {
                    failedNum = 0;
                    if (mDataList != null && mDataList.size() - 1 > getIndexOfMusic(mCurrentPlayMusic)) {//当前播放的音乐不是列表最后一首
                        if (!playNext()) {
                            callbackOnError(61128, "播放资源列表失败");
                        }
                    } else {
                        callbackOnError(61128, "播放资源列表失败");
                    }
                    return;
                } else {//再来一次
                    if (type == 1) {
                        play();
                    } else {
                        play(url);
                    }
                }


            } else if (ret == 1) {
                // A started playlist clears the failure count.
                failedNum = 0;
            }
            // Cleared only on the paths that reach here; a dropped parse and the give-up branch
            // return before this.
            mParseM3U8 = null;
        }
    }

    /**
     * Loops forever, polling the one-slot cache every 300000 ms while it is empty or the current
     * track is not prepared; otherwise it swaps the cached track into the player under the
     * instance lock and prepares it. Interruption only ends the current sleep.
     */
    private class PlayThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    if (mMediaPlayer == null) {
                        initMediaPlayer();
                    }
                    Music music = getCacheMusic();
                    Logcat.e(TAG, "-------------PlayThread------------" + (music != null ? music.toString() : "null"));
                    Logcat.e(TAG, "-------------PlayThread------------mPrepareDone:" + isPrepareDone());
                    if (music == null || !isPrepareDone()) {
                        Thread.sleep(300000);
                        continue;
                    }
                    // Locks the same monitor as the synchronized play methods, so the reset and
                    // source change do not interleave with them.
                    synchronized (JL_MediaPlayer.this) {
                        cleanCacheMusic();
                        setPrepareStatus(STATUS_NONE);
                        mMediaPlayer.reset();
                        callbackOnHistoryChange(music);
                        if (opeProxy && music.getLocal() != 0) {
                            MediaPlayerProxy2 mediaPlayerProxy2 = getMediaPlayerProxy2();
                            Logcat.i(TAG, "music proxy url: " + music.getUrl());

                            mMediaPlayer.setDataSource(mediaPlayerProxy2.startProxyUrl(music.getUrl()));
                        } else {
                            Logcat.e(TAG, "music url: " + music.getUrl());
                            mMediaPlayer.setDataSource(music.getUrl());
                        }
                        // During M3U8 playback the current track is left as the playlist's track.
                        if (!isPlayM3U8) {
                            mCurrentPlayMusic = music;
                        }
                    }
                    // Blocking prepare runs outside the lock so other synchronized calls are not
                    // held up while the source loads.
                    mMediaPlayer.prepare();

                } catch (InterruptedException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                    Logcat.i("sen log", "play exception: " + e.getMessage());

                    // A failure runs the watchdog, which reports the error and moves to the next
                    // track.
                    mUIHandler.post(playOverTime);
                }
            }
        }
    }
}

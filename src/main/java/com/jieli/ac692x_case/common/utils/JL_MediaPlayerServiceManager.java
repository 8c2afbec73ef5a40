/*
 * Holds the process-wide phone player once it is created and hands it to PlayControlImpl, which
 * cannot build its phone-music control before then.
 */
package com.jieli.ac692x_case.common.utils;

import android.content.Context;

import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.audio.media_player.JL_MediaPlayer;

/**
 * Binds JL_MediaPlayerService at app start and keeps the phone's player.
 */
public class JL_MediaPlayerServiceManager {
    private static volatile JL_MediaPlayerServiceManager sInstance;
    private JL_MediaPlayer mJl_mediaPlayer;

    public static JL_MediaPlayerServiceManager getInstance() {
        if (sInstance == null) {
            synchronized (JL_MediaPlayerServiceManager.class) {
                if (sInstance == null) sInstance = new JL_MediaPlayerServiceManager();
            }
        }
        return sInstance;
    }

    public void bindService(Context context) {
        // The player arrives in a callback, so it is stored first and then attached; a
        // PlayControlImpl first created by this call already finds it set.
        JL_MediaPlayer.instantiate(context, player -> {
            mJl_mediaPlayer = player;
            PlayControlImpl.getInstance().attachPlayer(player);
        });
    }

    /** null until the service is bound */
    public JL_MediaPlayer getJl_mediaPlayer() {
        return mJl_mediaPlayer;
    }
}

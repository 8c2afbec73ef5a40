/*
 * Mirrors MediaPlayer's prepared, completion, seek-complete and error listener signatures in one
 * interface, with int tags 1 to 3 for the three non-error events.
 */
package com.jieli.audio.media_player;

import android.media.MediaPlayer;

/**
 * @ClassName: IMediaPlayerCallback
 * @Description: interface of MediaPlayer callback
 */
public interface IMediaPlayerCallback {
    void onPrepared(MediaPlayer player);

    void onCompletion(MediaPlayer player);

    void onSeekComplete(MediaPlayer player);

    boolean onError(MediaPlayer mp, int what, int extra);

    int EVENT_TYPE_PREPARED = 1;
    int EVENT_TYPE_COMPLETION = 2;
    int EVENT_TYPE_SEEK_COMPLETE = 3;
}

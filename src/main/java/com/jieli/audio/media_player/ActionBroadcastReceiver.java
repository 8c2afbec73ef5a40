/*
 * Turns media-button broadcasts into calls on a MediaSessionCompat.Callback held in a static field
 * that every receiver instance shares, so setCallback has to run first or broadcasts are dropped.
 * Only key-up events act, which makes each button press fire a single command.
 */
package com.jieli.audio.media_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

/**
 * @ClassName: ActionBroadcastReceiver
 * @Description: get the broadcast
 */
public class ActionBroadcastReceiver extends BroadcastReceiver {
    private String tag = this.getClass().getSimpleName();
    /**
     * Static, so a receiver instance the framework creates itself still reaches the callback
     * registered elsewhere.
     */
    private static MediaSessionCompat.Callback callback;

    public static void setCallback(MediaSessionCompat.Callback cb) {
        callback = cb;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null) return;
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the release half of a press is handled, so the matching ACTION_DOWN does not
            // trigger the same command a second time.
            if (keyEvent.getAction() != KeyEvent.ACTION_UP) return;
            int keyCode = keyEvent.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    callback.onPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    callback.onPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    callback.onSkipToPrevious();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    callback.onSkipToNext();
                    break;
                // A headset's single button sends one of these; it toggles the player, which exists
                // once the callback is set.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // The current player state picks the direction: a playing player gets pause,
                    // anything else gets play.
                    if (JL_MediaPlayer.instantiate(context).isPlaying()) {
                        callback.onPause();
                    } else {
                        callback.onPlay();
                    }
                    break;
                // Stop and fast-forward are matched but do nothing, the same as any key code not
                // listed.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    break;
            }
        }
    }


}

package com.jieli.audio.media_player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the app alive while music plays; its binder hands out the JL_MediaPlayer singleton.
 */
public class JL_MediaPlayerService extends Service {
    private final LocalBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public JL_MediaPlayer getService() {
            // Each call asks instantiate for the player with the application context, never this
            // service, as its context.
            return JL_MediaPlayer.instantiate(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance.
        return mBinder;
    }
}

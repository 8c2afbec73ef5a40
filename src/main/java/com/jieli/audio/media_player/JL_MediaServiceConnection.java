/*
 * Links a bound service to a listener. On connect it casts the binder to
 * JL_MediaPlayerService.LocalBinder, takes the JL_MediaPlayer from it and passes it to bind. On
 * disconnect it calls unbind and drops the listener; clear drops it too, so later connect events
 * are ignored.
 */
package com.jieli.audio.media_player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * @ClassName: JL_MediaServiceConnection
 * @Description: use {@link ServiceConnection} to connect {@link JL_MediaPlayer}
 */
public class JL_MediaServiceConnection implements ServiceConnection {
    private String tag = this.getClass().getSimpleName();
    private ConnectionListener connectionListener;

    public JL_MediaServiceConnection(ConnectionListener listener) {
        connectionListener = listener;
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (connectionListener != null) {
            // The cast holds only for a binder returned by JL_MediaPlayerService in this process;
            // any other binder type throws ClassCastException here.
            JL_MediaPlayerService.LocalBinder binder = (JL_MediaPlayerService.LocalBinder) service;
            JL_MediaPlayer mediaPlayer = binder.getService();
            connectionListener.bind(mediaPlayer);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        connectionListener.unbind();
        // With the listener gone, a later onServiceConnected passes the null check and does
        // nothing.
        connectionListener = null;
    }



    public void clear() {
        if (connectionListener != null) {
            connectionListener = null;
        }
    }

    public interface ConnectionListener {
        void bind(JL_MediaPlayer mediaPlayer);

        void unbind();

    }
}

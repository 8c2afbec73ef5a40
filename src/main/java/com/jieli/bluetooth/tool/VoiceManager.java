/*
 * Lazily created process-wide singleton that holds one speech listener. The double-checked lock on
 * the volatile field gives racing callers a single instance, and each set replaces the previous
 * listener.
 */
package com.jieli.bluetooth.tool;

/**
 * 语音管理: holds the speech listener.
 */
public class VoiceManager {
    private static volatile VoiceManager sInstance;
    private SpeexHandler.OnSpeexHandlerListener mListener;

    public static VoiceManager getInstance() {
        if (sInstance == null) {
            synchronized (VoiceManager.class) {
                if (sInstance == null) sInstance = new VoiceManager();
            }
        }
        return sInstance;
    }

    public void setOnSpeexHandlerListener(SpeexHandler.OnSpeexHandlerListener listener) {
        mListener = listener;
    }
}

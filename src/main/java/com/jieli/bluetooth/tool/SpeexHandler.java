package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.base.BaseError;

/**
 * 语音处理: the listener through which speech results reach the operation.
 */
public class SpeexHandler {

    /**
     * Callbacks by which speech results, errors, audio data and state changes arrive.
     */
    public interface OnSpeexHandlerListener {
        void onAsrStart(String stateMsg);

        void onAsrError(BaseError error);

        void onStream(byte[] data);

        void onSpeexState(int state);
    }
}

package com.jieli.audio.media_player;

/**
 * @ClassName: JL_MediaPlayerCallback
 */
public abstract class JL_MediaPlayerCallback {
    /**
     * callback for error
     *
     * @param code    error code
     * @param message error message
     */
    public void onError(int code, String message) {
    }

    /**
     * callback for change of the current music
     */
    public void onMusicChanged(Music music) {
    }

    /**
     * callback for play music
     */
    public void onMusicPlay() {
    }

    /**
     * callback for pause music
     */
    public void onMusicPause() {
    }

    /**
     * callback for finish current song
     */
    @Deprecated
    public void onMusicCompletion() {
    }

    /**
     * callback for finish current song
     */
    public void onMusicCompletion(Music music) {
    }

    /**
     * 播放模式变化
     *
     * @param mode {@link JL_PlayMode}
     */
    public void onMusicPlayMode(JL_PlayMode mode) {
    }

    /**
     * 历史记录变化
     */
    public void onHistoryChange() {
    }

    /**
     * 收藏记录变化
     */
    public void onCollectedChange() {
    }
}

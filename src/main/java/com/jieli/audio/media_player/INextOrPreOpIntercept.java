package com.jieli.audio.media_player;

/**
 * Lets a caller take over next/previous; return true when the skip was handled.
 */
public interface INextOrPreOpIntercept {
    boolean onNextPlay(JL_PlayMode mode);

    boolean onPreviousPlay(JL_PlayMode mode);
}

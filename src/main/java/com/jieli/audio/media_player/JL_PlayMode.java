package com.jieli.audio.media_player;

/**
 * Play order of JL_MediaPlayer; NONE never auto-advances.
 */
public enum JL_PlayMode {
    /**
     * Reordering these changes ordinal() for any code that stores or compares it.
     */
    NONE, ONE_LOOP, SEQUENCE, ALL_LOOP, ALL_RANDOM
}

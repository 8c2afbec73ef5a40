package com.jieli.audio;

/**
 * Build constants of the audio module (Gradle generated this; this build is a debug build).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}

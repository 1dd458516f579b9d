/*
 * A single-value enum, so code that switches on it has only STREAM to handle.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * How the screens play a track: streamed from where it lives.
 */
public enum PlaybackMode {
    STREAM
}

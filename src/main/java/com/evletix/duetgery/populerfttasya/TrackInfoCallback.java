/*
 * Implementations must handle a null argument, which means no tags.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * Receives the tags that an info task read, or null when the track has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}

/*
 * Carries a stream's listener counts, bitrate and current song as immutable values; empty() always
 * returns the same shared instance, with zero counts and an empty song, for the case where there
 * is no status.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * A live stream's status, as its server's status page tells it.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String song;

    /**
     * The parameters are not in field order: current listeners comes before online, and unique
     * listeners is fifth, so callers have to follow this order.
     */
    public TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String song) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.song = song;
    }

    /** The one result that stands for no status. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing. */
    public String description() {
        return song;
    }
}

/*
 * Holds the three tags exactly as given; any of them may be null, but readTags builds one only
 * when at least one is present.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * The tags read from a track's own file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

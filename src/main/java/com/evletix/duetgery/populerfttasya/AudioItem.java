/*
 * Holds a track's fixed identity (uri, title, description, source) plus artist, album and year,
 * which can be filled in later. Source.fromType maps type strings to sources, with URL as the
 * catch-all. Items travel between components as Parcelables, so writeToParcel and CREATOR must
 * keep the same field order.
 */
package com.evletix.duetgery.populerfttasya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it lives (its source and uri), and what the list shows of it.
 */
public class AudioItem implements Parcelable {

    /** Where a track lives, from the type named in the track_types arrays. */
    public enum Source {
        ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** "asset", "file", "url", "live" or "playlist"; anything else is a URL. */
        public static Source fromType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            } else if ("file".equals(type)) {
                return FILE;
            } else if ("live".equals(type)) {
                return LIVE_STREAM;
            } else if ("playlist".equals(type)) {
                return PLAYLIST;
            }
            // Null, unknown or differently cased strings all fall through to URL; for example,
            // "Asset" gives URL.
            return URL;
        }
    }

    /**
     * empty() always returns this one shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public final String uri;
    public final String title;
    public final String description;
    public final Source source;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only a URL that is not a live stream can be downloaded into the cache. */
    public boolean isDownloadable() {
        return source == Source.URL;
    }

    /** Web addresses are worth sharing; asset and file paths are not. */
    public boolean shouldShowUri() {
        return source == Source.URL || source == Source.LIVE_STREAM;
    }

    /** The same track: same source, uri and title. */
    public boolean matches(AudioItem other) {
        // Artist, album, year and description are ignored, so an item whose tags were filled in
        // later still matches its earlier copy.
        return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // A null on either side gives false, even when both are null.
        return a != null && a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the first four reads return uri,
            // title, description and source name in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Ties one audio item to a metadata fetch. The fetched metadata goes to the owner's showTrackInfo
 * together with that item, and the message of an error status is kept in the owner's lastBadHtml.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * Receives the metadata fetched for an audio item.
 */
final class Audio611529_TrackLoadListener implements MetadataFetchTask.PlaylistListener {

    /** The owning activity. */
    final Audio611529 owner;

    /** The new audio item. */
    final AudioItem item;

    Audio611529_TrackLoadListener(Audio611529 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final TrackMetadata metadata) {
        // Hands this item and its fetched metadata back to the owning activity.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(final String message, final int status) {
        // Remember the message for the error statuses.
        if (status == MetadataFetchTask.STATUS_NO_STATUS || status == MetadataFetchTask.STATUS_UNREADABLE) {
            // Other statuses leave lastBadHtml as it is, so it keeps the most recent error
            // message.
            owner.lastBadHtml = message;
        }
    }
}

package com.evletix.duetgery.populerfttasya;

/**
 * Receives the metadata fetched for an audio item.
 */
final class Audio611529$16 implements MetadataFetchTask.PlaylistListener {

    /** The owning activity. */
    final Audio611529 this$0;

    /** The new audio item. */
    final AudioItem item;

    Audio611529$16(Audio611529 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final TrackMetadata metadata) {
        // Hands this item and its fetched metadata back to the owning activity.
        this$0.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(final String message, final int status) {
        // Remember the message for the error statuses.
        if (status == -3 || status == -1) {
            // Other statuses leave lastBadHtml as it is, so it keeps the most recent error
            // message.
            this$0.lastBadHtml = message;
        }
    }
}

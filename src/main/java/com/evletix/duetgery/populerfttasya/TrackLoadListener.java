package com.evletix.duetgery.populerfttasya;

/**
 * Receives the result of a playlist metadata fetch for one item and passes it to the owning
 * screen.
 */
final class TrackLoadListener implements MetadataFetchTask.PlaylistListener {
    TrackLoadListener(Audio611532 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void onMetadataFetched(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onStatus(String s, int i) {
        // Only the error codes STATUS_NO_STATUS and STATUS_UNREADABLE store the message on the owner; any other code is ignored.
        if (i == MetadataFetchTask.STATUS_NO_STATUS || i == MetadataFetchTask.STATUS_UNREADABLE)
            owner.lastBadHtml = s;
    }

    final Audio611532 owner;
    final AudioItem item;
}

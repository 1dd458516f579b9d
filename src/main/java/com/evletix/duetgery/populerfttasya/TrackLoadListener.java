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
    public void onMetadataLoaded(TrackMetadata metadata) {
        Audio611532.applyLoadResult(owner, item, metadata);
    }

    @Override
    public void onError(String s, int i) {
        // Only error codes -3 and -1 store the message on the owner; any other code is ignored.
        if (i == -3 || i == -1)
            owner.errorMessage = s;
    }

    final Audio611532 owner;
    final AudioItem item;
}

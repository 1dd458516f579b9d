package com.evletix.duetgery.populerfttasya;

/**
 * Fallback when no track info is available: only the item's title and id are kept.
 */
final class ApplyTrackFallbackRunnable implements Runnable {
    ApplyTrackFallbackRunnable(Audio611532 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio611532.clearSelection(owner);
        // Unlike TrackInfoResultCallback, this prepares the track before the fields are filled.
        Audio611532.prepareTrack(owner);
        owner.itemTitle = item.title;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackExtra = "";
        owner.itemId = item.id;
        Audio611532.updateDisplay(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

    final Audio611532 owner;
    final AudioItem item;
}

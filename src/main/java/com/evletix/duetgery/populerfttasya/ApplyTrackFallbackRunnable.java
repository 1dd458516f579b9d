/*
 * Closes the getting-track-info dialog, clears the owner's selection, fills the owner's track info
 * fields from the item with the other fields set empty, refreshes the display, then opens the
 * track info dialog.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * Fallback when no track info is available: only the item's title and description are kept.
 */
final class ApplyTrackFallbackRunnable implements Runnable {
    ApplyTrackFallbackRunnable(Audio611532 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio611532.DLG_GETTING_TRACK_INFO);
        Audio611532.clearSelection(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio611532.updateDisplay(owner);
        // The flag is set after the fields and display are updated and before the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio611532.DLG_TRACK_INFO);
    }

    final Audio611532 owner;
    final AudioItem item;
}

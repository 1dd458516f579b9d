/*
 * Replaces the owner's track-info strings in a fixed order. The please-wait dialog goes first,
 * then the selection is cleared and the fields are set. The display is refreshed next, and only
 * then are the flag raised and dialog 2 opened.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * Path taken when no track info is available. Dialog 2 still opens, showing only the item's title
 * and description.
 */
final class Audio611529_ApplyTrackFallbackRunnable implements Runnable {

    /** The owning activity. */
    final Audio611529 owner;

    /** The new audio item. */
    final AudioItem item;

    Audio611529_ApplyTrackFallbackRunnable(Audio611529 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Remove the please-wait dialog (id 3).
        owner.removeDialog(Audio611529.TRACK_INFO_PROGRESS_DIALOG);
        Audio611529.clearSelection(owner);
        // Fall back to the item's own title with no further track details.
        owner.trackInfoTitle = item.title;
        // Every detail field is cleared so that values from an earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Reset the other now playing info.
        owner.trackInfoShoutcast = "";
        // Set the track description
        owner.trackInfoDescription = item.description;
        // The refresh comes after all fields are set, so the display never shows a mix of old and
        // new values.
        Audio611529.updateDisplay(owner);
        // This is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        // Show the track info dialog (id 2).
        owner.showDialog(Audio611529.TRACK_INFO_DIALOG);
    }
}

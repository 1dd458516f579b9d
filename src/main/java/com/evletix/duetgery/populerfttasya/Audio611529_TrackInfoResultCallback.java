/*
 * Turns the result of one item's tag read into the owner's dialog state. The title and description
 * always come from the item; only artist, album and year come from the fetched info.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * Fills the activity's track-info fields from the fetched info, then shows dialog 2. Dialog 3 is
 * removed first so the two are never shown together.
 */
final class Audio611529_TrackInfoResultCallback implements TrackInfoCallback {

    /** The owning activity. */
    final Audio611529 owner;

    /** The new audio item. */
    final AudioItem item;

    Audio611529_TrackInfoResultCallback(Audio611529 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Remove the please-wait dialog (id 3).
        owner.removeDialog(Audio611529.TRACK_INFO_PROGRESS_DIALOG);
        Audio611529.clearSelection(owner);
        // Make a copy to use to show the fetched now playing information.
        owner.trackInfoTitle = item.title;
        // Check if track information was fetched.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // Empty strings replace any earlier values, so the dialog does not show a previous
            // track's artist, album or year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Set the track description
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio611529.updateDisplay(owner);
        // This is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        // Show the track info dialog (id 2).
        owner.showDialog(Audio611529.TRACK_INFO_DIALOG);
    }
}

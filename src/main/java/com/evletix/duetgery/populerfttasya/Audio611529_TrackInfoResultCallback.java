package com.evletix.duetgery.populerfttasya;

/**
 * Fills the activity's track-info fields from the fetched info, then shows dialog 2. Dialog 3 is
 * removed first so the two are never shown together.
 */
final class Audio611529$17 implements TrackInfoCallback {

    /** The owning activity. */
    final Audio611529 this$0;

    /** The new audio item. */
    final AudioItem item;

    Audio611529$17(Audio611529 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Remove the please-wait dialog (id 3).
        this$0.removeDialog(3);
        Audio611529.clearSelection(this$0);
        // Make a copy to use to show the fetched now playing information.
        this$0.trackInfoTitle = item.title;
        // Check if track information was fetched.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            // Empty strings replace any earlier values, so the dialog does not show a previous
            // track's artist, album or year.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Set the track description
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio611529.updateDisplay(this$0);
        // This is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        // Show the track info dialog (id 2).
        this$0.showDialog(2);
    }
}

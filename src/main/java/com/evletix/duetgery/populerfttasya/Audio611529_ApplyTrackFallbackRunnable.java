package com.evletix.duetgery.populerfttasya;

/**
 * Path taken when no track info is available. Dialog 2 still opens, showing only the item's title
 * and description.
 */
final class Audio611529$18 implements Runnable {

    /** The owning activity. */
    final Audio611529 this$0;

    /** The new audio item. */
    final AudioItem item;

    Audio611529$18(Audio611529 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Remove the please-wait dialog (id 3).
        this$0.removeDialog(3);
        Audio611529.clearSelection(this$0);
        // Fall back to the item's own title with no further track details.
        this$0.trackInfoTitle = item.title;
        // Every detail field is cleared so that values from an earlier track are not shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        // Reset the other now playing info.
        this$0.trackInfoShoutcast = "";
        // Set the track description
        this$0.trackInfoDescription = item.description;
        Audio611529.updateDisplay(this$0);
        // This is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        // Show the track info dialog (id 2).
        this$0.showDialog(2);
    }
}

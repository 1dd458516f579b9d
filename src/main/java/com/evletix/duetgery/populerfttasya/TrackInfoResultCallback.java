/*
 * Once track info arrives, closes the getting-track-info dialog, clears the owner's selection,
 * copies the item's title and description and the info's artist, album and year into the owner's
 * fields, refreshes the display and opens the track info dialog.
 */
package com.evletix.duetgery.populerfttasya;

final class TrackInfoResultCallback implements TrackInfoCallback {
    TrackInfoResultCallback(Audio611532 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(Audio611532.DLG_GETTING_TRACK_INFO);
        Audio611532.clearSelection(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, as in the fallback runnable.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio611532.updateDisplay(owner);
        // Set only after every field and the display are updated, just before dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio611532.DLG_TRACK_INFO);
    }

    final Audio611532 owner;
    final AudioItem item;
}

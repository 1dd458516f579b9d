/*
 * Runs when track info cannot be fetched. It leaves the owner's track-info fields and
 * showingTrackInfo as they are, so no dialog opens with stale values.
 */
package com.evletix.duetgery.populerfttasya;

import android.widget.Toast;

/**
 * Error path. It drops the please-wait dialog and shows a toast instead of the track-info dialog.
 */
final class Audio611529_TrackInfoErrorRunnable implements Runnable {

    /** The owning activity. */
    final Audio611529 owner;

    Audio611529_TrackInfoErrorRunnable(Audio611529 audio) {
        owner = audio;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Remove the please-wait dialog (id 3).
        owner.removeDialog(Audio611529.TRACK_INFO_PROGRESS_DIALOG);
        // Display the single line error message.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

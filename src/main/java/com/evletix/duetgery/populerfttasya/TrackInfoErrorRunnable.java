/*
 * Closes the getting-track-info dialog on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evletix.duetgery.populerfttasya;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio611532 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio611532.DLG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio611532 owner;
}

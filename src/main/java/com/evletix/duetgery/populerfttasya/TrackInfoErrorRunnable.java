package com.evletix.duetgery.populerfttasya;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio611532 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast toast = Toast
                .makeText(owner,
                        com.evletix.duetgery.populerfttasya.R.string.unable_to_get_track_info,
                        1);
        toast.show();
    }

    final Audio611532 owner;
}

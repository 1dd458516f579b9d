package com.evletix.duetgery.populerfttasya;

import android.widget.Toast;

/**
 * Error path. It drops the please-wait dialog and shows a toast instead of the track-info dialog.
 */
final class Audio611529$19 implements Runnable {

    /** The owning activity. */
    final Audio611529 this$0;

    Audio611529$19(Audio611529 audio) {
        this$0 = audio;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Remove the please-wait dialog (id 3).
        this$0.removeDialog(3);
        // Display the single line error message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

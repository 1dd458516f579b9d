/*
 * Reads the playback_mode string from the default preferences and turns it into a PlaybackMode by
 * name, using STREAM when nothing is set.
 */
package com.evletix.duetgery.populerfttasya;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, read from the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text matches no constant.
        return PlaybackMode.valueOf(mode);
    }
}

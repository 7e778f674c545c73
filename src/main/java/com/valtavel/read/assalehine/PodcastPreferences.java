package com.valtavel.read.assalehine;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static StreamMode getStreamMode(final Context context) {
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_mode", StreamMode.STREAM.name()));
    }
}

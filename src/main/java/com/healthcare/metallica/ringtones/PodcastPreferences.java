package com.healthcare.metallica.ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_MODE = "playerMode";

    private PodcastPreferences() {
    }

    /** The saved player mode, STREAM when none is saved. */
    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}

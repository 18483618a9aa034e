package com.mivorio.dev659582.app668617;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings the audio screens read.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}

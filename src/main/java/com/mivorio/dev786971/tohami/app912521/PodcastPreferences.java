/*
 * Reads the stored player choice from the app's default shared preferences.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored in the app's default preferences under PLAYER_TYPE, STREAM when none
     * is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant, and nothing here catches it.
        return PlayerType.valueOf(name);
    }
}

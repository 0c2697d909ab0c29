package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {}

    /**
     * The stored player type; STREAM when none or an unknown one is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}

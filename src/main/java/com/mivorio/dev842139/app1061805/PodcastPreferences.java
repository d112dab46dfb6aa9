package com.mivorio.dev842139.app1061805;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the default shared preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Key "player_type" (a PlayerType name); STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}

/*
 * Reads the chosen player type from private shared preferences, falling back to STREAM when none
 * is stored.
 */
package com.peldano.twice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        final SharedPreferences prefs =
            context.getSharedPreferences("com.peldano.twice.PodcastPreferences", Context.MODE_PRIVATE);
        // valueOf needs the stored text to match a PlayerType constant name exactly.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}

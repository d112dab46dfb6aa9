package com.mivorio.dev842139.app1061805;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Numbers the app's sessions: one session per process, counted on from the last one in the
 * preferences when a screen first asks.
 */
final class SessionHelper {
    private static int sessionId = -1;

    private SessionHelper() {
    }

    static synchronized int getSessionId(Context context) {
        if (sessionId == -1) {
            SharedPreferences preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            sessionId = preferences.getInt("last_session_id", 0) + 1;
            preferences.edit().putInt("last_session_id", sessionId).apply();
        }
        return sessionId;
    }
}

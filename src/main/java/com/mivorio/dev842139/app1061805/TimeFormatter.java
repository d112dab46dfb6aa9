package com.mivorio.dev842139.app1061805;

import java.util.Locale;

/** Formats playback times for the player controls. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds to "m:ss" (under an hour) or "h:mm:ss", seconds truncated; 0 and negatives give "0:00". e.g. 65000 -> "1:05", 3725000 -> "1:02:05". */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

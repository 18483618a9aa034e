package com.mivorio.dev659582.app668617;

import java.util.Locale;

/**
 * Formats a playback time for the screens' time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

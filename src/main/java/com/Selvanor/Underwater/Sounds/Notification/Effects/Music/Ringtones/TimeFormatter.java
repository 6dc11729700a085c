/*
 * Turns a millisecond count into a minutes-and-seconds label whose digits never depend on the
 * device locale.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats play times.
 */
final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Formats milliseconds as minutes and seconds, "m:ss". Example: 61500 gives "1:01".
     */
    static String format(int millis)
    {
        // Negative input shows "0:00", partial seconds are dropped and minutes never roll into
        // hours: 3725000 gives "62:05".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

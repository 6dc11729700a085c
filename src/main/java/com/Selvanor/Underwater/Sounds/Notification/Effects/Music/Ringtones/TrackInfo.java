package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What is known of a track or a stream. Compiling body only: finished by the track info issue.
 */
class TrackInfo
{
    private static final TrackInfo UNKNOWN = new TrackInfo();

    int status;

    int currentListeners;

    int totalListeners;

    int peakListeners;

    int maxListeners;

    int bitrate;

    static TrackInfo unknown()
    {
        return UNKNOWN;
    }

    String getInfoText()
    {
        return "";
    }
}

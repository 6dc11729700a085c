/*
 * Plain data filled by the info tasks: file tags set title, artist, album and year, while a
 * stream's status page sets the counters, status, bitrate and title; unset numbers stay 0.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What is known of a track or a stream: the tags of a file, or the status of a stream's server.
 */
class TrackInfo
{
    /**
     * One shared empty instance, so callers can recognise it by identity; its fields must not be
     * changed.
     */
    private static final TrackInfo UNKNOWN = new TrackInfo();

    /**
     * The title tag of a file, or the song a stream is playing now.
     */
    String title;

    String artist;

    String album;

    String year;

    /**
     * The second number on the status page.
     */
    int status;

    int currentListeners;

    int totalListeners;

    int peakListeners;

    int maxListeners;

    int bitrate;

    /**
     * Returns the marker for a stream whose info is not fetched.
     */
    static TrackInfo unknown()
    {
        return UNKNOWN;
    }

    /**
     * Returns the song a stream is playing now, or an empty string.
     */
    String getInfoText()
    {
        return this.title != null ? this.title : "";
    }
}

/*
 * Describes one playlist track: its uri, title, description and source, plus tag fields for
 * artist, album and year. It passes between components as a Parcelable, in a fixed field order
 * shared by writeToParcel and CREATOR. Two comparisons exist: equals checks four fields exactly,
 * while isSameItem matches uris loosely to decide whether two entries are the same track.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from and what is known about it.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track is played from. The names in lower case are the values of the track types
     * array.
     */
    public enum Source
    {
        /**
         * Only LIVE answers true to isLive. URL and LIVE are the two network sources that hasLabel
         * accepts.
         */
        ASSET, FILE, URL, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * Returns the source named by a track type, or ASSET when the type is empty or unknown.
         */
        static Source fromType(String type)
        {
            // equalsIgnoreCase returns false for null, so a null type, like an empty or unknown
            // one, falls through to ASSET.
            for (Source source : Source.values())
            {
                if (source.name().equalsIgnoreCase(type))
                {
                    return source;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The fields are read in the order writeToParcel writes them: uri, title, description
            // and source name, then artist, album and year. Changing one order without the other
            // breaks unparcelling.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    String uri;

    String title;

    String description;

    String artist;

    String album;

    String year;

    Source source;

    AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Returns the shared item that stands for no track.
     */
    static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Returns true when both are the same track: one object, or equal uris ignoring case.
     */
    static boolean isSameItem(AudioItem first, AudioItem second)
    {
        if (first == second)
        {
            return true;
        }
        // Two different objects match only when both have uris. A null uri never matches anything
        // but itself.
        return first != null && second != null && first.uri != null && second.uri != null
                && normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://a/b/" and " http://a/b" compare equal.
     */
    static String normalizeUri(String uri)
    {
        String normalized = uri.trim();
        while (normalized.endsWith("/"))
        {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Returns true when the track is a web address shown under a title of its own, so that
     * sharing adds the address to the title.
     */
    boolean hasLabel()
    {
        // A title that is null or empty counts as no label, and any non-network source never has
        // one.
        return (this.source == Source.URL || this.source == Source.LIVE) && this.title != null && this.title.length() > 0;
    }

    /**
     * Returns true when the track has something to play from.
     */
    boolean hasSource()
    {
        return this.source != null && this.uri != null && this.uri.length() > 0;
    }

    boolean isLocalAsset()
    {
        return this.source == Source.ASSET;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof AudioItem))
        {
            return false;
        }
        AudioItem item = (AudioItem)other;
        // equals compares uri, title, description and source exactly, including case. The tag
        // fields are ignored.
        return ObjectUtils.equal(this.uri, item.uri) && ObjectUtils.equal(this.title, item.title) && ObjectUtils.equal(this.description, item.description)
                && this.source == item.source;
    }

    @Override
    public int hashCode()
    {
        // Using only the uri keeps hashCode consistent with equals, because equal items always
        // have equal uris.
        return this.uri != null ? this.uri.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        // The source is written by name, so it must be non-null here, and CREATOR's valueOf reads
        // it back.
        out.writeString(this.source.name());
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }
}

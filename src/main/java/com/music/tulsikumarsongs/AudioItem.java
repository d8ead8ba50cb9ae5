/*
 * Holds one track's url, display text and source, with artist, album and year filled in
 * separately; instances travel between components as Parcelables, and equality covers every field
 * while the hash uses only the url.
 */
package com.music.tulsikumarsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A LOCAL track's url names an asset in the playlist's folder; a REMOTE
 * file and a LIVE_STREAM are played from their url.
 */
public class AudioItem implements Parcelable
{
    public enum Source
    {
        LOCAL, REMOTE, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * The source for a track type of the resource arrays: "local", "remote" or "stream".
         */
        static Source fromType(String type)
        {
            // Only the exact strings "local" and "stream" are matched; any other type, null
            // included, gives REMOTE.
            if ( "local".equals(type) ) return LOCAL;

            return "stream".equals(type) ? LIVE_STREAM : REMOTE;
        }
    }

    /**
     * One instance is shared by every none() call, so a change to its public fields is seen by all
     * callers.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Source.LOCAL);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem none()
    {
        return NONE;
    }

    public boolean isRemote()
    {
        // True for both REMOTE and LIVE_STREAM, the sources played from a url.
        return source != Source.LOCAL;
    }

    public boolean isLocal()
    {
        return source == Source.LOCAL;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable()
    {
        return source == Source.REMOTE;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b)
    {
        // False whenever a is null, even if b is null as well.
        return a != null && a.equals(b);
    }

    /**
     * The cache key of a url: the url without surrounding blanks.
     */
    public static String toKey(String url)
    {
        return url == null ? "" : url.trim();
    }

    @Override
    public boolean equals(Object o)
    {
        if ( this == o ) return true;
        if ( !(o instanceof AudioItem) ) return false;

        final AudioItem other = (AudioItem) o;

        return source == other.source && ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode()
    {
        // Equal items share their url, so hashing on it alone stays consistent with equals; a null
        // url hashes to 0.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The write order url, title, description, source, artist, album, year must match the
        // reads in CREATOR; source goes by enum name.
        parcel.writeString(url);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(source.name());
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel parcel)
        {
            // The constructor's order (url, title, description) matches the first three strings
            // written; source comes next by name, then the tag fields.
            final AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
                    Source.valueOf(parcel.readString()));
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();

            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}

/*
 * Holds one playlist track as a fixed uri, title, description, location and asset folder, plus
 * tags set through withTags, and carries it between components as a Parcelable. The location,
 * parsed from a track type word by Location.fromType, drives every predicate: whether the track
 * plays from the assets, is a live stream, is shown as a link or may be downloaded. For playback,
 * identity is the pair of uri and location, so two items with different titles can still count as
 * the same track.
 */
package com.brilezo.guitarinstrumental.audio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is a file name inside the playlist's asset folder for an
 * asset, else a URL. Its location (asset, remote file, live stream or link) comes from the track
 * types array and decides the predicates below.
 */
public class AudioItem implements Parcelable {

    /** Where a track is, named by the words of the track types array. */
    public enum Location {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live"),
        LINK("link");

        private final String type;

        Location(String type) {
            this.type = type;
        }

        public boolean isLocal() {
            return this == ASSET;
        }

        /** The location a track type word names; an unknown word is read from the uri's form. */
        static Location fromType(String type, String uri) {
            for (Location location : values()) {
                // Matching ignores case, so "Remote" and "REMOTE" both name REMOTE.
                if (location.type.equalsIgnoreCase(type)) {
                    return location;
                }
            }
            // Fallback for an unknown or null word: a uri containing "://" gives REMOTE, and a
            // plain file name such as "a.mp3" gives ASSET.
            return uri != null && uri.contains("://") ? REMOTE : ASSET;
        }
    }

    /**
     * Every caller of empty() gets this one instance, so calling withTags on it would change it
     * for all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Location.ASSET, "");

    private final String uri;
    private final String title;
    private final String description;
    private final Location location;
    private final String folder;
    private String artist = "";
    private String album = "";
    private String year = "";

    /**
     * Null text arguments become empty strings, so the getters and getPath never return null; the
     * location is stored as given.
     */
    AudioItem(String uri, String title, String description, Location location, String folder) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.location = location;
        this.folder = folder != null ? folder : "";
    }

    /**
     * Sets the tags in place and returns the same object, so it can be chained after construction,
     * as the parcel creator does.
     */
    AudioItem withTags(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        return this;
    }

    /** The one shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track; a null item is no track. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        // False whenever either side is null, even when both are.
        return a != null && a.isSameAs(b);
    }

    /** Same track: the same uri at the same kind of location. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && location == other.location;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }

    public String getUri() {
        return uri;
    }

    /** The asset folder of its playlist. */
    public String getFolder() {
        return folder;
    }

    /** An asset's path inside the assets ("folder/file"), else the uri. */
    public String getPath() {
        // Example: folder "rock" and uri "a.mp3" give "rock/a.mp3" for an asset; an asset with an
        // empty folder, or a track at any other location, gives the uri unchanged.
        return isAsset() && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public Location getLocation() {
        return location;
    }

    public StreamType getStreamType() {
        // Only LIVE maps to a live stream type; assets, remote files and links all report STREAM.
        return location == Location.LIVE ? StreamType.LIVE : StreamType.STREAM;
    }

    public boolean isAsset() {
        return location == Location.ASSET;
    }

    /** A link is shown with its uri as text. */
    public boolean isLink() {
        return location == Location.LINK;
    }

    /** Only a remote file can be downloaded to the cache. */
    public boolean isDownloadable() {
        return location == Location.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A Parcel has no field names, so this order must match the reads in CREATOR exactly; the
        // location travels as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(location.name());
        out.writeString(folder);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the strings are read in the order they
            // were written; valueOf throws for an unknown location name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Location.valueOf(in.readString()), in.readString());
            return item.withTags(in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

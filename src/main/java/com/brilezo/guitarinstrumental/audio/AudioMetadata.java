/*
 * Holds the title, artist, album, year, duration and genre strings of an audio file, but exposes
 * only artist, album and year. The shared empty instance uses empty strings, while the constructor
 * keeps null tags as given.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * The tags of an audio file, as MediaMetadataRetriever gives them (null where a tag is absent).
 */
final class AudioMetadata {

    private static final AudioMetadata EMPTY = new AudioMetadata("", "", "", "", "", "");

    private final String title, artist, album, year, duration, genre;

    AudioMetadata(final String title, final String artist, final String album, final String year,
            final String duration, final String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The shared instance for a file whose tags could not be read. */
    static AudioMetadata empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}

/*
 * Each setter stores one tag and returns the same builder so calls chain; build passes the six
 * values to AudioMetadata in the order title, artist, album, year, duration, genre. Tags never set
 * reach it as null, and a later call to a setter overwrites the earlier value.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * Collects the tags read from an audio file into an AudioMetadata.
 */
final class TrackMetadataBuilder {

    private String title, artist, album, year, duration, genre;

    TrackMetadataBuilder title(final String value) {
        title = value;
        return this;
    }

    TrackMetadataBuilder artist(final String value) {
        artist = value;
        return this;
    }

    TrackMetadataBuilder album(final String value) {
        album = value;
        return this;
    }

    TrackMetadataBuilder year(final String value) {
        year = value;
        return this;
    }

    TrackMetadataBuilder duration(final String value) {
        duration = value;
        return this;
    }

    TrackMetadataBuilder genre(final String value) {
        genre = value;
        return this;
    }

    AudioMetadata build() {
        return new AudioMetadata(title, artist, album, year, duration, genre);
    }
}

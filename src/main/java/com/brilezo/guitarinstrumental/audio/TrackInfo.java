/*
 * A mutable record of a track's title, artist, album and year, each starting as an empty string,
 * plus an empty tag list and the TrackCatalog passed in. The byte argument is ignored.
 */
package com.brilezo.guitarinstrumental.audio;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
        String title, artist, album, year;
        List<String> tags;
        final TrackCatalog owner;

        private TrackInfo(final TrackCatalog owner) {
            this.owner = owner;
            title = "";
            artist = "";
            album = "";
            year = "";
            tags = new ArrayList<String>();
        }

        TrackInfo(final TrackCatalog owner, final byte unused) {
            this(owner);
        }
    }

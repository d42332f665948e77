/*
 * Collects settings through chained setters. build() then turns the four parallel string arrays
 * into AudioItems, one per file, and derives the play order and the id. Between tracks build()
 * checks a volatile state, so cancel() from another thread makes it return null, and a builder
 * cancelled before build() never starts. The id is the given id, else owner:path, else the path
 * alone.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types).
 * A screen builds its playlist with the Context form; the playlist manager expands an existing
 * one with the id form, on its worker thread, where cancel() stops the build. The three with(...)
 * carry over the version (int), created time (long) and modified time (Long), the types the
 * Playlist getters return.
 */
public class PlaylistBuilder {

    private String id;
    /**
     * Defaults to empty, the path every track gets when setPath is never called.
     */
    private String name = "";
    private String owner;
    private final List<Integer> trackIds = new ArrayList<Integer>();
    private int version = 1;
    /**
     * -1 stands for unset; build() then uses the build time.
     */
    private long createdMillis = -1;
    private Long modifiedMillis;
    /**
     * files starts empty, so build() yields an empty playlist when no tracks were added; the other
     * three may stay null, which at() reads as empty strings.
     */
    private String[] files = new String[0], titles, descriptions, types;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private volatile CancellationState state = CancellationState.PENDING;

    /**
     * The context is not kept; tracks come from setTracks or addTracks.
     */
    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist's path, which is also the asset folder of its tracks. */
    public PlaylistBuilder setPath(String path) {
        this.name = path;
        return this;
    }

    public PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }

    /** Every mode loads from the track arrays; AUTOMATIC is the only one. */
    public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** The screen that owns the playlist; with the path it makes the playlist's id. */
    public PlaylistBuilder setActivityClassName(String className) {
        this.owner = className;
        return this;
    }

    /** The play order to keep; positions beyond the tracks are dropped, missing ones appended. */
    public PlaylistBuilder addTrackIds(List<Integer> ids) {
        // Ids are only stored here; build() checks their range and removes duplicates.
        trackIds.addAll(ids);
        return this;
    }

    public PlaylistBuilder with(int version) {
        this.version = version;
        return this;
    }

    public PlaylistBuilder with(long createdMillis) {
        this.createdMillis = createdMillis;
        return this;
    }

    public PlaylistBuilder with(Long modifiedMillis) {
        this.modifiedMillis = modifiedMillis;
        return this;
    }

    /** Adds one track per file; titles, descriptions and types are read at the same index. */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // The arrays are kept as passed, not copied; only files sets the track count.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    private static String at(String[] values, int index) {
        // Shorter or null arrays give empty strings, so titles, descriptions and types may have
        // fewer entries than files.
        return values != null && index < values.length ? values[index] : "";
    }

    /** Null when cancelled before the last track was added. */
    public Playlist build() {
        if (state == CancellationState.CANCELLED) {
            return null;
        }
        // Marks the build as started, which isRunning reports to other threads.
        state = CancellationState.RUNNING;
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            if (state == CancellationState.CANCELLED) {
                return null;
            }
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.Location.fromType(at(types, i), files[i]), name));
        }
        List<Integer> order = new ArrayList<Integer>();
        for (Integer track : trackIds) {
            // Example: with 3 tracks and ids [2, 5, 2, null], only 2 is kept; the loop below
            // appends 0 and 1, giving the order [2, 0, 1].
            if (track != null && track >= 0 && track < items.size() && !order.contains(track)) {
                order.add(track);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (!order.contains(i)) {
                order.add(i);
            }
        }
        long now = System.currentTimeMillis();
        // Example: owner "Audio103074" and path "songs" give the id "Audio103074:songs".
        String playlistId = id != null ? id : (owner != null ? owner + ":" + name : name);
        // Timestamps left unset by with(...) both take the same build time, so a new playlist has
        // equal created and modified times.
        Playlist playlist = new Playlist(playlistId, name, items, order, version,
                createdMillis != -1 ? createdMillis : now, modifiedMillis != null ? modifiedMillis : now);
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        // A cancel() that arrives after the last track keeps CANCELLED, yet the finished playlist
        // is still returned.
        if (state != CancellationState.CANCELLED) {
            state = CancellationState.FINISHED;
        }
        return playlist;
    }

    public void cancel() {
        state = CancellationState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == CancellationState.CANCELLED;
    }

    public boolean isPending() {
        return state == CancellationState.PENDING;
    }

    public boolean isRunning() {
        return state == CancellationState.RUNNING;
    }
}

/*
 * Holds a playlist's tracks in list order, plus a separate trackIds list with the SHUFFLE play
 * order given as track positions. The current track is stored as a list index. playPosition and
 * trackAt translate between that index and a place in play order, and previous, advance and
 * shuffle all rely on them. Mode, repeat mode and player state are plain mutable fields that
 * advance and previous read.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist screen, its current track and its modes. The tracks keep the order
 * of the list; the track ids (the tracks' positions) give the order in which SHUFFLE plays them.
 * Built by PlaylistBuilder, kept in a PlaylistFile.
 */
public class Playlist {

    private static final Random random = new Random();

    private final String id;
    private final String name;
    private final List<AudioItem> items;
    /**
     * Under SHUFFLE, trackIds.get(p) is the list index played at play position p; PlaylistBuilder
     * fills it with every index once, which lets previous and advance wrap across the whole order.
     */
    private final List<Integer> trackIds;
    private final int version;
    private final long createdMillis;
    private final Long modifiedMillis;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playerState = PlaybackState.Stopped;

    Playlist(String id, String name, List<AudioItem> items, List<Integer> trackIds, int version,
            long createdMillis, Long modifiedMillis) {
        this.id = id;
        this.name = name;
        // Kept as passed, not copied; shuffle reorders the trackIds list that the caller handed
        // in.
        this.items = items;
        this.trackIds = trackIds;
        this.version = version;
        this.createdMillis = createdMillis;
        this.modifiedMillis = modifiedMillis;
    }

    /** True when the track types and track files arrays both have entries. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        try {
            Resources resources = context.getResources();
            // Both arrays must be non-empty; a missing resource id answers false instead of
            // throwing.
            return resources.getStringArray(typesResId).length > 0
                    && resources.getStringArray(filesResId).length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * Called before playlists are compared. The comparisons read the ids and tracks directly, so
     * there is nothing to set up.
     */
    public static void prepare() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The asset folder of the playlist's asset tracks: the playlist's path. */
    public String getFolder() {
        return name;
    }

    public List<Integer> getTrackIds() {
        // A copy, so callers cannot change the play order that shuffle maintains.
        return new ArrayList<Integer>(trackIds);
    }

    public int getVersion() {
        return version;
    }

    public long getCreatedMillis() {
        return createdMillis;
    }

    public Long getModifiedMillis() {
        return modifiedMillis;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the playlist leaves it without a current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps index -1 from matching when there is no current track.
        return currentIndex != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUriAt(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    /** The position in play order of the current track, -1 when there is none. */
    private int playPosition() {
        if (currentIndex == -1) {
            return -1;
        }
        // Example: under SHUFFLE with trackIds [2, 0, 1] and currentIndex 0, the play position is
        // 1; under SEQUENTIAL it is 0.
        return playlistMode == PlaylistMode.SHUFFLE ? trackIds.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int playPosition) {
        return playlistMode == PlaylistMode.SHUFFLE ? trackIds.get(playPosition) : playPosition;
    }

    /**
     * Moves to the previous track in play order. Before the first one it wraps to the last when
     * all tracks repeat, else it stays on the first. False for an empty playlist.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track playPosition is -1, so position is -2 and the fallback below picks
        // play position 0.
        int position = playPosition() - 1;
        if (position < 0) {
            // The wrap needs a current track; starting from none, previous lands on the first play
            // position.
            position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the next track in play order; a track that ended stays current when it repeats.
     * After the last one it wraps to the first when all tracks repeat, else nothing changes and
     * the answer is false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only automatic advances repeat one track; a MANUAL skip moves on even in ONE_TRACK.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Example: under SHUFFLE with trackIds [2, 0, 1] and current track 0, the play position is
        // 1 and the next is 2, so currentIndex becomes 1. With no current track this starts at
        // position 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // Returning false here leaves currentIndex on the last track.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        Collections.shuffle(trackIds, random);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove(Object), which drops the value currentIndex;
            // remove(int) would drop whatever sits at that position.
            trackIds.remove(Integer.valueOf(currentIndex));
            // Putting the current track at play position 0 lets advance go on through the new
            // order from it.
            trackIds.add(0, currentIndex);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackState getPlayerState() {
        return playerState;
    }

    public void setPlaybackState(PlaybackState playerState) {
        this.playerState = playerState;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only; tracks and order are ignored here, unlike hasSameOrder.
        return other != null && id.equals(other.id);
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean contentEquals(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /** The same tracks, listed and played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Both the list order (items, compared with isSameAs) and the play order (trackIds,
        // compared with List.equals) must match.
        if (other == null || other.items.size() != items.size() || !other.trackIds.equals(trackIds)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }
}

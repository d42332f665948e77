/*
 * Stores one playlist as a JSON object. The Playlist constructor fills the object, write() stamps
 * it with the current time and saves it in the app's files dir, and read() loads and parses a
 * saved file. toPlaylist() rebuilds a Playlist from whichever object is held. The volatile state
 * moves from PENDING to RUNNING to FINISHED or FAILED; a CANCELLED set by another thread is kept
 * and stops a read between buffers.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist kept as JSON in a file of the app's files dir, with the time it was written. The
 * playlist manager reads and writes it on its worker thread; setting state to CANCELLED from
 * another thread stops a read.
 */
public class PlaylistFile {

    /** When the file was written, read back with it. */
    public long timestampMillis;
    public volatile CancellationState state = CancellationState.PENDING;
    /**
     * Null until the playlist constructor or a successful read sets it; write and toPlaylist both
     * need it set.
     */
    private JSONObject json;

    public PlaylistFile() {
    }

    /** A file to write for the given playlist. */
    public PlaylistFile(Playlist playlist) {
        try {
            // Modes are stored by enum name and trackIds as a copy of the play order, so
            // toPlaylist can restore both as they were.
            json = new JSONObject()
                    .put("id", playlist.getId())
                    .put("name", playlist.getName())
                    .put("version", playlist.getVersion())
                    .put("created", playlist.getCreatedMillis())
                    .put("modified", playlist.getModifiedMillis())
                    .put("playlistMode", playlist.getPlaylistMode().name())
                    .put("repeatMode", playlist.getRepeatMode().name())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("trackIds", new JSONArray(playlist.getTrackIds()));
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                tracks.put(new JSONObject()
                        .put("uri", item.getUri())
                        .put("title", item.getTitle())
                        .put("description", item.getDescription())
                        .put("type", item.getLocation().name())
                        .put("artist", item.getArtist())
                        .put("album", item.getAlbum())
                        .put("year", item.getYear()));
            }
            json.put("tracks", tracks);
        } catch (JSONException e) {
            // Rethrown as an unchecked exception, so the constructor declares none.
            throw new IllegalStateException(e);
        }
    }

    /** Reads the file; a missing file throws FileNotFoundException, a malformed one IOException. */
    public void read(Context context, String name) throws IOException {
        if (state == CancellationState.CANCELLED) {
            // A read cancelled before it starts opens no file and leaves json and timestampMillis
            // unchanged.
            return;
        }
        state = CancellationState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(new File(context.getFilesDir(), name));
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (state == CancellationState.CANCELLED) {
                    // Returns without parsing; the finally block still closes the stream, and
                    // state stays CANCELLED.
                    return;
                }
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject read = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // A file without a timestamp key fails here just like malformed JSON, and json keeps
            // its earlier value.
            timestampMillis = read.getLong("timestamp");
            // Assigned only after the timestamp is parsed, so a failed read never replaces the
            // held object.
            json = read;
        } catch (JSONException e) {
            state = CancellationState.FAILED;
            throw new IOException("Malformed playlist file " + name, e);
        }
        // A cancel that arrives after the whole file was read keeps CANCELLED even though json was
        // replaced.
        if (state != CancellationState.CANCELLED) {
            state = CancellationState.FINISHED;
        }
    }

    /** Writes the playlist with the current time as the file's timestamp. */
    public void write(Context context, String name) throws IOException {
        // Unlike read, write ignores an earlier CANCELLED and overwrites it with RUNNING.
        state = CancellationState.RUNNING;
        try {
            timestampMillis = System.currentTimeMillis();
            // The timestamp is stored inside the same JSON object, which is where read() later
            // takes timestampMillis from.
            json.put("timestamp", timestampMillis);
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
            try {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            state = CancellationState.FAILED;
            // JSONException is wrapped so that callers only ever see IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        state = CancellationState.FINISHED;
    }

    /** The playlist that was read. */
    public Playlist toPlaylist(Context context) throws IOException {
        try {
            // Works on any held object, so it can follow either read() or the playlist
            // constructor.
            JSONArray ids = json.getJSONArray("trackIds");
            List<Integer> trackIds = new ArrayList<Integer>();
            for (int i = 0; i < ids.length(); i++) {
                trackIds.add(ids.getInt(i));
            }
            JSONArray tracks = json.getJSONArray("tracks");
            String name = json.getString("name");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // An unknown type name makes valueOf throw IllegalArgumentException, which is
                // reported below as a malformed file.
                items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), AudioItem.Location.valueOf(track.getString("type")),
                        name).withTags(track.getString("artist"), track.getString("album"),
                        track.getString("year")));
            }
            // trackIds is used as stored, without the range checks that PlaylistBuilder applies.
            Playlist playlist = new Playlist(json.getString("id"), name, items, trackIds,
                    json.getInt("version"), json.getLong("created"), json.getLong("modified"));
            playlist.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
            playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
            // setCurrentIndex turns a stored index outside the restored tracks into -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed playlist file", e);
        }
    }

    public boolean isPending() {
        return state == CancellationState.PENDING;
    }

    public boolean isRunning() {
        return state == CancellationState.RUNNING;
    }

    public boolean isCancelled() {
        return state == CancellationState.CANCELLED;
    }

    public boolean hasFailed() {
        return state == CancellationState.FAILED;
    }
}

/*
 * An in-memory map from source URI to CacheItem that records each download's path, progress,
 * availability and state, and tells one listener when a state really changes. Setters create an
 * entry on first use through item(), while getters fall back to CacheItem.empty() and add nothing.
 * writeTo writes the same fields per entry in one fixed order for file storage, and writeToParcel
 * does the same for transport. readFrom and CREATOR must read them back in that order.
 */
package com.brilezo.guitarinstrumental.audio;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per source URI. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable; the listener is not part of it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** Shared empty map; AudioCacheService replaces it with its own before using it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Folder the downloads go to; AudioCacheService sets it in onCreate. */
    static String cacheDir = "";

    /**
     * HashMap order is not fixed, so the order of written entries can vary between writes; the
     * readers do not depend on it.
     */
    final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Neither written nor parcelled, so a loaded or unparcelled map starts without a listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Notifies only on a real change: setting the same state twice calls the listener once.
     */
    private void changeStatus(String fromUri, CacheItemState status) {
        CacheItem item = item(fromUri);
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public boolean hasItem(String fromUri) {
        // True only for URIs that a setter has touched or a read has loaded; getItem alone never
        // adds one.
        return items.containsKey(fromUri);
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cacheDir;
    }

    @Override
    public void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        // Progress changes alone never reach the listener; setProgressAndStatus stores progress
        // first, so a listener called for the state change can already read it through getItem.
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheItemState status) {
        item(fromUri).progress = progress;
        changeStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItemState status) {
        changeStatus(fromUri, status);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).available;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /** The URI's hash keeps two files of the same name apart; the last path segment follows it. */
    @Override
    public String getFileName(String fromUri) {
        // Example: "music/track 1.mp3?v=2" loses "?v=2", keeps "track 1.mp3" after the last slash,
        // and becomes "track_1.mp3" behind the hex hash of the whole URI, query included.
        String name = fromUri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    @Override
    public String getTempPath(String fromUri) {
        return new File(getCachePath(), getFileName(fromUri)).getPath();
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        // A null path is stored as an empty string, which writeUTF in writeTo accepts.
        item(fromUri).path = toPath != null ? toPath : "";
    }

    @Override
    public void setAvailable(String fromUri, boolean available) {
        item(fromUri).available = available;
    }

    @Override
    public CacheItemState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /** Writes the entries; readFrom reads them back. The saver and loader store maps this way. */
    void writeTo(DataOutput out) throws IOException {
        // The count comes first, so readFrom knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.available);
            out.writeUTF(item.state.name());
        }
    }

    static AudioCacheMap readFrom(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // A repeated key reuses the same entry through item(), so the later values win.
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.available = in.readBoolean();
            // valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader
            // catches.
            item.state = CacheItemState.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            // Booleans go as 1 or 0, and createFromParcel reads any nonzero value as true.
            dest.writeInt(item.available ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.item(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.available = source.readInt() != 0;
                item.state = CacheItemState.valueOf(source.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

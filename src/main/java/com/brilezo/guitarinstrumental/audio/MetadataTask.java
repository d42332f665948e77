/*
 * Reads a track's tags off the main thread. doInBackground opens the first AssetFileDescriptor
 * with a MediaMetadataRetriever and builds AudioMetadata from it, returning empty metadata on any
 * runtime failure. onPostExecute passes the result to the listener unless the task was cancelled;
 * cancelling also drops the listener.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, AudioMetadata> implements ManagedTask {

    private MetadataListener listener;

    public MetadataTask(final MetadataListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only files[0] is read, and a null one gives empty metadata. A call with no arguments at all
     * would fail on the array access.
     */
    private static AudioMetadata readMetadata(final AssetFileDescriptor... files)
    {
        if (files[0] != null) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                final AssetFileDescriptor fd = files[0];
                // The offset and length are passed because an asset descriptor can cover only part
                // of the underlying file.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                return extract(retriever);
            } catch(final IllegalArgumentException iaExc) {
                iaExc.printStackTrace();
            } catch(final RuntimeException rExc) {
                rExc.printStackTrace();
            } finally {
                // The retriever is released on every path, including a successful return.
                try {
                    retriever.release();
                } catch(final IOException ioExc) {
                    ioExc.printStackTrace();
                }
            }
        }
        return AudioMetadata.empty();
    }

    /** The tags of the retriever's data source; StreamMetadataTask reads a remote file with it. */
    static AudioMetadata extract(final MediaMetadataRetriever retriever)
    {
        // Each value may be null when the tag is absent. The artist falls back to the album artist
        // when METADATA_KEY_ARTIST is null, and the duration is the retriever's string value.
        return new TrackMetadataBuilder()
            .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
            .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
            .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
            .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
            .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
            .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
            .build();
    }

    @Override
    protected final AudioMetadata doInBackground(final AssetFileDescriptor... files) {
        return readMetadata(files);
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener means no result can reach it after cancellation, even if
        // onPostExecute were called.
        this.listener = null;

    }

    @Override
    protected final void onPostExecute(final AudioMetadata trackInfo)
    {
        // Both checks are needed: the cancelled flag and the listener cleared in onCancelled.
        if(!isCancelled())
        {
            if(this.listener != null) {
                this.listener.onMetadataRead(trackInfo);
            }
        }        
    }

}

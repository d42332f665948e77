/*
 * Reads a remote file's tags off the UI thread: doInBackground opens the first URI with a
 * MediaMetadataRetriever, hands it to MetadataTask.extract and releases it in every case, and
 * onPostExecute delivers the result unless onCancelled has dropped the listener. A
 * RuntimeException while opening or reading yields AudioMetadata.empty(), so onPostExecute is
 * still reached with a value.
 */
package com.brilezo.guitarinstrumental.audio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URI, on a background thread; the same read
 * as MetadataTask does for an asset. The listener is called on the UI thread only if the task was
 * not cancelled.
 */
public final class StreamMetadataTask extends AsyncTask<String, Void, AudioMetadata> implements ManagedTask {

    private MetadataListener listener;

    public StreamMetadataTask(final MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected final AudioMetadata doInBackground(final String... uris)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map form of setDataSource is the one that takes http URIs.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // The return inside try still runs the finally block, so the retriever is released on
            // success too.
            return MetadataTask.extract(retriever);
        } catch (final RuntimeException rExc) {
            // An unreachable URI or unreadable file yields empty metadata.
            rExc.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (final IOException ioExc) {
                ioExc.printStackTrace();
            }
        }
        // Reached only after a RuntimeException was caught above.
        return AudioMetadata.empty();
    }

    @Override
    protected final void onCancelled()
    {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final AudioMetadata metadata)
    {
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataRead(metadata);
        }
    }
}

/*
 * Fetches and parses a SHOUTcast status page: doInBackground reads the page through
 * readStatusPage, turns it into TrackMetadata with parse and records an error code when either
 * step fails. streamUri and errorCode are written on the background thread and read by
 * onPostExecute, which AsyncTask runs on the UI thread after doInBackground returns.
 */
package com.brilezo.guitarinstrumental.audio;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a SHOUTcast live stream on a background thread: the server's /7.html page,
 * whose body is one line "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle". The listener is called on the UI thread only if the task was
 * not cancelled; a failure is reported with onError(streamUri, code), then onLoaded with the empty
 * metadata, so that the track info is shown without stream status.
 */
public final class TrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements ManagedTask {

    /** The page could not be read: bad address, server unreachable or an HTTP error. */
    static final int ERROR_UNREADABLE = -1;
    /** The page was read but holds no valid status line. */
    static final int ERROR_BAD_STATUS_LINE = -3;

    private TrackLoadListener listener;
    private String streamUri;
    private int errorCode;

    public TrackInfoTask(final TrackLoadListener listener)
    {
        this.listener = listener;
    }

    /**
     * Parses the status page; null when it has fewer than seven fields or a count is no number.
     * The song title is the rest of the line and may hold commas.
     */
    static TrackMetadata parse(final String html)
    {
        // Tags are stripped first, so a body wrapped in html and body elements leaves only the
        // comma line; the limit of 7 keeps later commas in the title, e.g.
        // "3,1,9,100,5,128,Artist, Song" gives the title "Artist, Song".
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with no commas, such as an empty one, splits into a single field and lands here.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (final NumberFormatException nfExc) {
            return null;
        }
    }

    /** The status page lies at the root of the stream's server, whatever the stream's path. */
    private static String readStatusPage(final String streamUri) throws IOException
    {
        final URL stream = new URL(streamUri);
        final HttpURLConnection connection = (HttpURLConnection)
            new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        try {
            // A SHOUTcast server answers other clients than browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each timeout is 10 seconds; a timeout surfaces as an IOException and becomes
            // ERROR_UNREADABLE in doInBackground.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected final TrackMetadata doInBackground(final String... uris)
    {
        // Kept in a field because onPostExecute passes it to onError.
        streamUri = uris[0];
        try {
            final TrackMetadata metadata = parse(readStatusPage(streamUri));
            if (metadata == null) {
                // errorCode is only written on failure; on success it stays 0 and is not read.
                errorCode = ERROR_BAD_STATUS_LINE;
            }
            return metadata;
        } catch (final IOException ioExc) {
            // A malformed URI and an unknown host are IOExceptions too.
            ioExc.printStackTrace();
            errorCode = ERROR_UNREADABLE;
            return null;
        }
    }

    @Override
    protected final void onCancelled()
    {
        // Dropping the listener ensures a cancelled task never calls back.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final TrackMetadata metadata)
    {
        if (!isCancelled() && this.listener != null) {
            if (metadata == null) {
                this.listener.onError(streamUri, errorCode);
            }
            this.listener.onLoaded(metadata != null ? metadata : TrackMetadata.empty());
        }
    }
}

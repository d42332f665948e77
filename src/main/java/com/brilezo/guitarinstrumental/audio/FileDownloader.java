/*
 * Runs each download as an AsyncTask on one shared single-thread executor, so requests queue and
 * run one after another. A task map keyed by source URI turns away a second request for a URI that
 * is already queued or running, and lets CANCEL find the task. A task streams the HTTP body into a
 * .part file and renames it to the target on success. It then reports its outcome by broadcast
 * from the main thread, removes itself from the map and stops the service for its start id.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time, sending ACCEPT_HEADER and refusing
 * a response whose type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING when a download
 * starts, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE), each with
 * FROM_URI. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.brilezo.guitarinstrumental.af.extra.";
    /**
     * Static, so the queue outlives any one service instance; a download queued behind another
     * starts only when that one ends.
     */
    private static final Executor DOWNLOADS = Executors.newSingleThreadExecutor();

    /**
     * Keyed by FROM_URI; an entry lives from the start request until the task's finish, and only
     * main-thread code reads or changes it.
     */
    private final Map<String, DownloadTask> tasks = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.brilezo.guitarinstrumental.af.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            DownloadTask task = tasks.get(fromUri);
            if (task != null) {
                // false does not interrupt the thread; the copy loop checks isCancelled between
                // reads. A task still waiting in the queue is skipped by AsyncTask and goes
                // straight to onCancelled.
                task.cancel(false);
            }
        } else if (fromUri != null && !tasks.containsKey(fromUri)) {
            // A request without FROM_URI, or for a URI already queued or running, is ignored.
            DownloadTask task = new DownloadTask(intent, startId);
            tasks.put(fromUri, task);
            task.executeOnExecutor(DOWNLOADS);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (DownloadTask task : tasks.values()) {
            // false lets a read in progress finish; each task then reports CANCELLED through
            // onCancelled.
            task.cancel(false);
        }
    }

    private final class DownloadTask extends AsyncTask<Void, Void, String> {
        private final String fromUri;
        private final String toPath;
        private final String accept;
        private final boolean autoplay;
        private final List<String> unacceptable;
        private final int startId;

        DownloadTask(Intent intent, int startId) {
            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            List<String> types = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // A missing list means no content type is refused.
            unacceptable = types != null ? types : new ArrayList<String>();
            this.startId = startId;
        }

        /** Returns null on success, else the error message. */
        @Override
        protected String doInBackground(Void... params) {
            // Published first, so DOWNLOADING is broadcast from the main thread only once the task
            // really starts, not while it waits in the queue.
            publishProgress();
            // Written beside the target and renamed at the end, so TO_PATH holds only whole files.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                // A URI that is not a valid URL, or not an HTTP one, ends in the catch below:
                // MalformedURLException is an IOException, and a failed cast is a
                // RuntimeException.
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status other than 200, including a redirect the connection did not follow,
                // ends the task with an error before any file is opened.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code + " for " + fromUri;
                }
                String type = connection.getContentType();
                // Only the media type is compared, after lower-casing: "Audio/MPEG; charset=x" is
                // matched as "audio/mpeg", so list entries only match when they are lower case.
                if (type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    return "Unacceptable content type " + type + " for " + fromUri;
                }
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked between reads, so a cancel takes effect within one buffer; the
                        // try block closes the partial file before it is deleted below.
                        if (isCancelled()) {
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                }
                if (isCancelled()) {
                    part.delete();
                    // This value is never used: a cancelled task gets onCancelled, not
                    // onPostExecute.
                    return null;
                }
                if (!part.renameTo(new File(toPath))) {
                    // A failed rename is reported as an error naming the target path.
                    return "Could not write " + toPath;
                }
                return null;
            } catch (IOException | RuntimeException e) {
                part.delete();
                // getMessage may be null, which gives a message ending in "failed: null".
                return "Download of " + fromUri + " failed: " + e.getMessage();
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early returns for a bad status or a
                    // refused content type.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Sent once per task, with the target path beside FROM_URI.
            Intent intent = broadcast("DOWNLOADING");
            intent.putExtra(EXTRA + "TO_PATH", toPath);
            sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(String error) {
            Intent intent;
            if (error == null) {
                intent = broadcast("DOWNLOADED");
                intent.putExtra(EXTRA + "TO_PATH", toPath);
                // AUTOPLAY is passed on unchanged from the request.
                intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
            } else {
                intent = broadcast("ERROR");
                intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
            }
            finish(intent);
        }

        @Override
        protected void onCancelled(String error) {
            // The error argument is ignored and CANCELLED carries only FROM_URI; a cancel that
            // arrives after the rename still reports CANCELLED.
            finish(broadcast("CANCELLED"));
        }

        private Intent broadcast(String action) {
            Intent intent = new Intent("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast." + action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "FROM_URI", fromUri);
            return intent;
        }

        private void finish(Intent intent) {
            sendBroadcast(intent);
            // Removing the entry lets a new request for the same URI start a fresh download;
            // stopSelf(startId) ends the service only when this start id is the latest.
            tasks.remove(fromUri);
            stopSelf(startId);
        }
    }
}

/*
 * A started service that runs one AsyncTask per start request. Each task reads its file off the
 * main thread and reports back on the main thread. It then removes itself from tasks and stops the
 * service for its own start id. tasks is touched only in onStartCommand, onDestroy and the tasks'
 * main-thread callbacks.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the map saved by AudioCacheSaver from the file FILENAME in the app's files dir and
 * broadcasts LOADED with it in AUDIO_CACHE, or ERROR when the file can't be read; both carry
 * FILENAME. A file not written yet loads as an empty cache. A load still running when the
 * service is destroyed is cancelled and broadcasts CANCELLED.
 */
public class AudioCacheLoader extends Service {

    private final List<LoadTask> tasks = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start gets its own task, even for the same file, so two starts read it twice and
        // broadcast twice.
        LoadTask task = new LoadTask(intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME"), startId);
        tasks.add(task);
        task.execute();
        // If the process is killed, pending loads are not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (LoadTask task : tasks) {
            // cancel(false) lets a read in progress finish, but onCancelled then runs instead of
            // onPostExecute.
            task.cancel(false);
        }
    }

    private final class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
        private final String file;
        private final int startId;

        LoadTask(String file, int startId) {
            this.file = file;
            this.startId = startId;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params) {
            if (file == null || file.length() == 0) {
                return null;
            }
            File source = new File(getFilesDir(), file);
            if (!source.exists()) {
                return new AudioCacheMap();
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)))) {
                return AudioCacheMap.readFrom(in);
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioCacheMap map) {
            Intent intent = new Intent("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast."
                    + (map != null ? "LOADED" : "ERROR"));
            if (map != null) {
                intent.putExtra("com.brilezo.guitarinstrumental.af.extra.AUDIO_CACHE", map);
            }
            send(intent);
        }

        @Override
        protected void onCancelled(AudioCacheMap map) {
            send(new Intent("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.CANCELLED"));
        }

        private void send(Intent intent) {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME", file);
            sendBroadcast(intent);
            tasks.remove(this);
            // Stops the service only if startId is the most recent start, so a later start keeps
            // it running.
            stopSelf(startId);
        }
    }
}

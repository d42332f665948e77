/*
 * Serialises the cache map sent with each start request into bytes on the main thread. A
 * background SaveTask then writes those bytes to a temporary file beside the target and renames it
 * over the target. Each start request gets its own task, held in the task list until it reports,
 * so onDestroy can cancel the ones still running. Each task broadcasts exactly one result and then
 * stops the service for its own start id, so the service ends only once the latest start request
 * has reported.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the AUDIO_CACHE map of each start intent to the file FILENAME in the app's files dir and
 * broadcasts SAVED, or ERROR, with that FILENAME. A save still running when the service is
 * destroyed is cancelled and broadcasts CANCELLED.
 */
public class AudioCacheSaver extends Service {

    /**
     * Tasks started and not yet finished; only onStartCommand, onDestroy and the tasks'
     * main-thread result callbacks touch it.
     */
    private final List<SaveTask> tasks = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheMap map = intent.getParcelableExtra("com.brilezo.guitarinstrumental.af.extra.AUDIO_CACHE");
        String file = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
        byte[] data = null;
        if (map != null) {
            // Copied here, on the main thread, so later changes to the map cannot reach the write.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                map.writeTo(new DataOutputStream(bytes));
                data = bytes.toByteArray();
            } catch (IOException e) {
                // A map that fails to serialise counts as missing: its task reports ERROR without
                // touching any file.
                data = null;
            }
        }
        SaveTask task = new SaveTask(file, data, startId);
        tasks.add(task);
        task.execute();
        // Not sticky: a service killed by the system is not restarted, so a save lost that way
        // sends no broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (SaveTask task : tasks) {
            // false lets a write already under way run to its end; AsyncTask then calls
            // onCancelled instead of onPostExecute, so CANCELLED is broadcast even when the file
            // was written.
            task.cancel(false);
        }
    }

    void broadcast(String action, String file) {
        Intent intent = new Intent("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    private final class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final String file;
        private final byte[] data;
        private final int startId;

        SaveTask(String file, byte[] data, int startId) {
            this.file = file;
            this.data = data;
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (file == null || file.length() == 0 || data == null) {
                return false;
            }
            // Written beside the target first, so a failed write leaves the old file whole.
            File target = new File(getFilesDir(), file);
            File temp = new File(getFilesDir(), file + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(data);
            } catch (IOException e) {
                temp.delete();
                return false;
            }
            // A failed rename makes the result false, which is reported as ERROR.
            return temp.renameTo(target);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            broadcast(saved ? "SAVED" : "ERROR", file);
            finish();
        }

        @Override
        protected void onCancelled(Boolean saved) {
            broadcast("CANCELLED", file);
            finish();
        }

        private void finish() {
            tasks.remove(this);
            // stopSelf with this start id stops the service only when no later start request has
            // come in, so a newer save keeps it running.
            stopSelf(startId);
        }
    }
}

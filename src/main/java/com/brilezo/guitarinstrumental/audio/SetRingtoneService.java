/*
 * Handles one request at a time on the IntentService worker thread. It maps the requested type to
 * a public folder, copies the track there, replaces its media store row and sets that row as the
 * default. A missing item, an unknown type, a caught copy failure or a null insert result ends in
 * BROADCAST_ERROR; success ends in BROADCAST_RINGTONE_SET.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound. The
 * track is copied to the matching public folder, registered with the media store and set as the
 * default of its type. The outcome goes out as RINGTONE_SET or ERROR in the default category.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.brilezo.guitarinstrumental.af.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.brilezo.guitarinstrumental.af.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.brilezo.guitarinstrumental.af.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.brilezo.guitarinstrumental.af.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.brilezo.guitarinstrumental.af.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 when the extra is absent; it matches no case below, so directory stays null and the
        // request ends in BROADCAST_ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
        }
        // Stays false unless the default was actually set, and this choice picks the broadcast
        // sent below.
        boolean set = false;
        if (item != null && directory != null) {
            try {
                File file = copy(item, folder, Environment.getExternalStoragePublicDirectory(directory));
                Uri uri = register(file, item.getTitle(), type);
                // A null row URI from the insert leaves set false, so the default is not changed.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | SecurityException e) {
                // Failures are only logged; the broadcast below still reports them as
                // BROADCAST_ERROR.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    /**
     * An asset is read from the playlist's asset folder ("folder/file", or the file alone when
     * there is no folder), any other track from its URI. The copy keeps the track's file name.
     */
    private File copy(AudioItem item, String folder, File directory) throws IOException {
        // The URI serves both as the asset path and as the source of the copy's file name.
        String source = item.getUri();
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + source : source);
        } else {
            in = new URL(source).openStream();
        }
        // Example: source "track.mp3" in folder "songs" is read from asset "songs/track.mp3" and
        // written to track.mp3 in the public folder, overwriting any file of that name.
        File file = new File(directory, Uri.parse(source).getLastPathSegment());
        try {
            // Creates the public folder before the output is opened; a folder that cannot be
            // created shows up as the IOException of the FileOutputStream below.
            directory.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // Runs after the output is closed, whether or not the copy or that close threw.
            in.close();
        }
        return file;
    }

    /** Replaces any media store row for the file with one flagged for the given type only. */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting any row with the same DATA path first means the file ends up with only the row
        // inserted below, its flags set afresh.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Exactly one of the three flags is true, the one for the requested type, and IS_MUSIC is
        // false, so the copy is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(contentUri, values);
    }
}

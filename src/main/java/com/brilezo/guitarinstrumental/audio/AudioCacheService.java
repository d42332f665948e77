/*
 * Keeps an in-memory map of audio download entries and exposes it through the AudioCacheStore
 * methods, while coordinating helper services that download files and that save or load the map to
 * and from a named cache file. Downloads start in download, which launches FileDownloader; that
 * service's broadcasts come back to FileDownloaderReceiver, which updates the entry's state and
 * re-broadcasts the event under the AudioCache actions. Saving and loading run through
 * AudioCacheSaver and AudioCacheLoader, and their receivers clear the in-flight file names and, on
 * a successful load, replace the map. switchCache chains the two steps through pendingFile, saving
 * the current file before loading the next. The receivers are registered in onCreate and removed
 * in onDestroy before the map is dropped.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Started-and-bound service whose store methods forward to the current map, falling back to empty
 * defaults once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Name of the cache file the current map was loaded from. An empty value means no file is
     * loaded yet, so switchCache loads directly and the save in onDestroy does nothing.
     */
    String currentFile = "";
    // cache file to load once the current one has been saved
    String pendingFile = "";
    /**
     * Replaced wholesale by the map parcelled back from AudioCacheLoader on a successful load, and
     * set to null in onDestroy.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * saving and loading are set while a save or load request is in flight. savingFile and
     * loadingFile hold that request's file name, or an empty string when idle, and serve both to
     * drop a repeated request and to match the completion broadcast.
     */
    boolean saving;
    boolean loading;
    String savingFile;
    String loadingFile;
    /**
     * Stored only on the service, not passed to the map, which keeps the CacheServiceListener
     * attached in onCreate or the LoadedMapListener attached after a load.
     */
    CacheListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so bound clients call the public
        // methods such as download, switchCache and cancelDownload directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Stores the application context in a static field of NetworkChecker, whose isOnline check
        // gates download and deleteItem.
        NetworkChecker.context = getApplicationContext();
        // The static cache directory becomes the audio subfolder of the app's cache directory, for
        // example <cacheDir>/audio. It is set before any map is used.
        AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getPath();
        // The field initializer already supplies a map, so this only replaces a null value or the
        // shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheServiceListener(this));
        // Each null check keeps a receiver from being registered twice. Each filter lists every
        // action that the matching receiver's onReceive branches on.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
            }
            // Registering the saver receiver also resets the save-in-flight state, so no stale
            // savingFile can block the first save.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
            }
            loading = false;
            loadingFile = "";
        }
    }

    /**
     * From API 33 (TIRAMISU) on, a dynamically registered receiver must state whether it is
     * exported. RECEIVER_NOT_EXPORTED keeps other apps from delivering these broadcasts.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is set to null further down, so no receiver's
        // onReceive runs against a null service.cache.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // savingFile has just been reset, so this save is not dropped by the duplicate check. With
        // no file loaded, currentFile is empty and nothing is saved.
        saveCache(currentFile);
        if (cache != null) {
            cache.setListener(null);
        }
        // After this point every store method returns its default value: false, an empty item, an
        // empty string or NONE.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string picks the branch. Any action not listed falls through and only returns
        // START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.brilezo.guitarinstrumental.af.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.brilezo.guitarinstrumental.af.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name.
            // LOAD_CACHE below uses the same default, so a save and a later load without names
            // meet at one file.
            if (file == null || file.length() == 0) {
                file = "com.brilezo.guitarinstrumental.af_cache.dat";
            }
            saveCache(file);
        } else if (action.equals("com.brilezo.guitarinstrumental.af.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.brilezo.guitarinstrumental.af_cache.dat";
            }
            loadCache(file);
        } else if (action.equals("com.brilezo.guitarinstrumental.af.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.brilezo.guitarinstrumental.af.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the sender leaves them out.
            boolean overwrite = intent.getBooleanExtra("com.brilezo.guitarinstrumental.af.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.brilezo.guitarinstrumental.af.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is explicitly started again.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind again, when clients
        // bind after all have unbound.
        return true;
    }

    /**
     * Hands a copy of the map to AudioCacheSaver as a parcelable extra, which requires cache to be
     * an AudioCacheMap. The outcome arrives asynchronously in AudioCacheSaverReceiver, which
     * accepts only the broadcast whose filename equals savingFile.
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0 && cache != null) {
            // A second request for the file that is already being saved is ignored, but a request
            // for a different file replaces savingFile.
            if (file.equals(savingFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheMap map = (AudioCacheMap)cache;
            intent.putExtra("com.brilezo.guitarinstrumental.af.extra.AUDIO_CACHE", map);
            intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME", file);
            saving = true;
            savingFile = file;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file. The loaded map only takes effect when
     * AudioCacheLoaderReceiver gets a LOADED broadcast naming loadingFile.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && cache != null) {
            if (file.equals(loadingFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME", file);
            loading = true;
            loadingFile = file;
            startService(intent);
            // Clearing pendingFile once its load has started stops a later save completion from
            // loading the same file a second time.
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Like every store method below, this forwards to the current map and returns a fixed default
     * when the map has been cleared.
     */
    @Override
    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(fromUri);
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Starts from CacheItem.empty(), so callers get an empty item rather than null once the
        // map has been cleared.
        CacheItem item = CacheItem.empty();
        if (cache != null) {
            item = cache.getItem(fromUri);
        }
        return item;
    }

    @Override
    public final String getCachePath() {
        String path = "";
        if (cache != null) {
            path = cache.getCachePath();
        }
        return path;
    }

    /**
     * Overrides the store interface but keeps the listener on the service itself.
     */
    @Override
    public final void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    /**
     * Setters forward to the map and silently do nothing once it has been cleared.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheItemState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItemState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(fromUri);
        }
        return result;
    }

    @Override
    public final String getPath(String fromUri) {
        String toPath = "";
        if (cache != null) {
            toPath = cache.getPath(fromUri);
        }
        return toPath;
    }

    @Override
    public final String getFileName(String fromUri) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getFileName(fromUri);
        }
        return fileName;
    }

    @Override
    public final String getTempPath(String fromUri) {
        String tempPath = "";
        if (cache != null) {
            tempPath = cache.getTempPath(fromUri);
        }
        return tempPath;
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setAvailable(String fromUri, boolean available) {
        if (cache != null) {
            cache.setAvailable(fromUri, available);
        }
    }

    @Override
    public final CacheItemState getStatus(String fromUri) {
        // NONE is the status reported for every uri once the map has been cleared.
        CacheItemState status = CacheItemState.NONE;
        if (cache != null) {
            status = cache.getStatus(fromUri);
        }
        return status;
    }

    /**
     * The broadcast helpers send implicit broadcasts tagged with CATEGORY_DEFAULT. Listeners must
     * match both the AudioCache action and the category.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Puts the error message in the FILE extra. broadcastErrorMessage instead puts the url in FILE
     * and the message in ERROR_MESSAGE, so ERROR listeners cannot read FILE the same way for both.
     */
    final void broadcastFileError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILE", message);
        sendBroadcast(intent);
    }

    /**
     * Returns true whenever the map reports the uri as downloaded while the device is online, even
     * before the asynchronous delete has finished. Offline, or for an entry that is not
     * downloaded, it returns false and changes nothing.
     */
    public final boolean deleteItem(String fromUri) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isOnline()) {
                if (cache.isDownloaded(fromUri)) {
                    result = true;
                    String toFile = cache.getPath(fromUri);
                    if (toFile != null && toFile.length() > 0) {
                        File file = new File(toFile);
                        // An existing file is removed by FileDeleteTask, which takes its request
                        // from DeleteRequest. A file already missing from disk is handled on the
                        // spot: the entry is marked unavailable and set back to READY.
                        if (file.exists()) {
                            DeleteRequest request = new DeleteRequest(this, fromUri, toFile);
                            FileDeleteTask task = new FileDeleteTask(request);
                            task.execute(toFile);
                        } else {
                            cache.setAvailable(fromUri, false);
                            cache.setStatus(fromUri, CacheItemState.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only an entry in the DOWNLOADING state leads to a CANCEL intent for FileDownloader. QUEUED
     * and every other state are left as they are. The state change itself arrives later through
     * the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItemState status = cache.getStatus(fromUri);
            if (status != CacheItemState.QUEUED) {
                if (status == CacheItemState.DOWNLOADING) {
                    Intent cancel = new Intent("com.brilezo.guitarinstrumental.af.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancel.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", fromUri);
                    startService(cancel);
                }
            }
        }
    }

    /**
     * With no file loaded, the new file loads at once. With another file loaded, the new name is
     * parked in pendingFile and the current map is saved first. For example, with currentFile
     * "a.dat", switchCache("b.dat") saves a.dat, and the SAVED, CANCELLED or ERROR broadcast for
     * a.dat then triggers loadCache("b.dat").
     */
    public final void switchCache(String file) {
        if (file != null && file.length() > 0) {
            if (currentFile == null || currentFile.length() == 0) {
                loadCache(file);
            } else {
                if (!file.equals(currentFile)) {
                    pendingFile = file;
                    saveCache(currentFile);
                } else {
                    // Switching to the file that is already loaded drops any earlier pending
                    // switch.
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Returns true when the file is already cached or a download was started. It returns false for
     * an empty uri, a cleared map, or no network with nothing cached.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            String filepath = "";
            boolean downloaded = false;
            // A cached entry only counts if its file still exists on disk. With overwrite set,
            // this check is skipped and a fresh download always follows when online.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                filepath = cache.getPath(fromUri);
                File file = new File(filepath);
                downloaded = file.exists();
            }
            if (downloaded) {
                result = true;
                // Served from cache: the status is reset to READY and ALREADY_IN_CACHE carries the
                // stored path and the autoplay flag, so listeners can treat it like a finished
                // download.
                cache.setStatus(fromUri, CacheItemState.READY);
                Intent intent = new Intent();
                intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", fromUri);
                intent.putExtra("com.brilezo.guitarinstrumental.af.extra.TO_PATH", filepath);
                intent.putExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
            } else if (NetworkChecker.isOnline()) {
                // The entry is QUEUED until FileDownloader reports DOWNLOADING. The cache
                // directory is created first so the downloader has a folder to write into.
                cache.setStatus(fromUri, CacheItemState.QUEUED);
                File targetDir = new File(cache.getCachePath());
                targetDir.mkdirs();
                // The entry's path is pointed at its temp path, and that path is read back as the
                // downloader's TO_PATH.
                cache.setPath(fromUri, cache.getTempPath(fromUri));
                Intent download = new Intent(this, FileDownloader.class);
                String dest = cache.getPath(fromUri);
                download.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", fromUri);
                download.putExtra("com.brilezo.guitarinstrumental.af.extra.TO_PATH", dest);
                download.putExtra("com.brilezo.guitarinstrumental.af.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false. The caller's overwrite flag only
                // decided above whether the cached copy was used.
                download.putExtra("com.brilezo.guitarinstrumental.af.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                download.putStringArrayListExtra("com.brilezo.guitarinstrumental.af.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                result = true;
                startService(download);
            }
        }
        return result;
    }

    final void broadcastDeleted(String url, String file) {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", url);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.TO_PATH", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILE", url);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", fromUri);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", fromUri);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.TO_PATH", toPath);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, for example "DOWNLOADED", so a listener must
     * turn it back with CacheItemState.valueOf.
     */
    final void broadcastStatusChange(String url, CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.brilezo.guitarinstrumental.af.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.STATUS", status.name());
        intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into state changes on the service's map. It only acts on
     * uris the map already holds, so downloads started by other code are ignored.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService svc) {
            service = svc;
        }

        @Override
        public void onReceive(Context context, Intent msg) {
            String action = msg.getAction();
            String fromUri;

            // DOWNLOADING updates the entry's state and re-broadcasts the temp path to AudioCache
            // listeners.
            if ("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.hasItem(fromUri)) {
                        String toPath = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.TO_PATH");
                        service.cache.setStatus(fromUri, CacheItemState.DOWNLOADING);

                        service.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // This starts a fresh if chain, but the actions are distinct strings, so at most one
            // branch runs for a broadcast.
            if ("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.hasItem(fromUri)) {
                        String toPath = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.TO_PATH");
                        // The entry is marked available before DOWNLOADED is set, so a listener
                        // reacting to the status change already sees it as present. The autoplay
                        // flag given to download is passed through unchanged.
                        service.cache.setAvailable(fromUri, true);
                        service.cache.setStatus(fromUri, CacheItemState.DOWNLOADED);
                        boolean autoplay = msg.getBooleanExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY", false);

                        service.broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.hasItem(fromUri)) {
                        // A cancelled download only changes the entry's state. No AudioCache
                        // broadcast is sent for it.
                        service.cache.setStatus(fromUri, CacheItemState.CANCELLED);
                    }
                }
            } else if ("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.hasItem(fromUri)) {
                        service.cache.setStatus(fromUri, CacheItemState.ERROR);
                        String errorMessage = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.ERROR_MESSAGE");
                        // A non-empty downloader error message goes out through
                        // broadcastFileError. Otherwise a generic ERROR with an empty FILE extra
                        // is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            service.broadcastFileError(errorMessage);
                        } else {
                            service.broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a save started by saveCache. Broadcasts for any file other than savingFile are ignored.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService svc) {
            service = svc;
        }

        @Override
        public void onReceive(Context context, Intent msg) {
            String action = msg.getAction();
            if ("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {
                    // All three outcomes tell listeners, clear the save state and then start the
                    // pending load. A switchCache therefore goes ahead even when saving the old
                    // file was cancelled or failed.
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        // loadCache has usually cleared pendingFile already. This clears it again
                        // for the case where loadCache returned early because that file was
                        // already loading.
                        service.pendingFile = "";
                    }
                }
            } else if ("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if ("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Ends a load started by loadCache. Only a LOADED broadcast naming loadingFile changes
     * currentFile and the map.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService svc) {
            service = svc;
        }

        @Override
        public void onReceive(Context context, Intent msg) {
            String action = msg.getAction();
            if ("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.currentFile = filename;
                    // The parcelled map replaces the whole in-memory cache, so entries held before
                    // the load are no longer reachable through the service.
                    service.cache = (AudioCacheMap) msg.getParcelableExtra("com.brilezo.guitarinstrumental.af.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingFile)) {
                        service.pendingFile = "";
                    }
                    // The new map gets its own listener. The CacheServiceListener attached in
                    // onCreate stays on the replaced map.
                    service.cache.setListener(new LoadedMapListener(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {
                    // A cancelled or failed load leaves currentFile and the existing map as they
                    // were and only clears the load state.
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
}

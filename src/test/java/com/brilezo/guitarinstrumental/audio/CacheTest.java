/*
 * Drives AudioCacheService end to end under Robolectric, with a local HTTP server on port 8765
 * serving a temporary folder. setUp registers a real AudioService and the created cache service so
 * the screens' bindService calls reach them; pump plays the system's part by handing each started
 * intent to the saver, loader, downloader or playlist manager, and await repeats pump until a
 * condition holds, because downloads and saves finish on other threads. Assertions read the
 * cache's fields and getters directly and the broadcasts found through sent.
 */
package com.brilezo.guitarinstrumental.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The download cache: the bound AudioCacheService, its saver, loader and downloader, over HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every extra key the cache service reads and broadcasts, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.brilezo.guitarinstrumental.af.extra.";
    // Audio103129's remote file and live stream, served by the stand-in on the port they name.
    private static final String REMOTE = "http://localhost:8765/guitar_radio.ogg";
    private static final String LIVE = "http://localhost:8765/";
    /**
     * Filled in setUp with i*31 cut to a byte, so the byte-for-byte check after a download
     * compares a varied pattern.
     */
    private static final byte[] TRACK = new byte[50000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service instance per worker class name, reused so that later intents reach the same
     * object, as with a running service.
     */
    private final Map<String, ServiceController<Service>> workers = new HashMap<>();
    /**
     * Every intent handed out by pump, kept so startedDownloads can still count starts already
     * taken from the shadow's queue.
     */
    private final List<Intent> pumped = new ArrayList<>();
    private ShoutcastServer server;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    /**
     * Shared by command and the worker starts, so every startCommand gets a fresh, rising start
     * id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Every data source reports a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) (i * 31);
        }
        Files.write(new File(folder.getRoot(), "guitar_radio.ogg").toPath(), TRACK);
        // A page whose download the cache must reject; the type test expects "text/html" in its
        // error.
        Files.write(new File(folder.getRoot(), "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        server = new ShoutcastServer(8765, folder.getRoot());
        server.start();
        Host.bindPlayer(app);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // The cache's own binder is registered for a plain intent to its class, so each screen
        // that binds it receives this same instance, which the first test checks with assertSame.
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
    }

    @After
    public void tearDown() {
        // Frees port 8765 for the next test's server.
        server.stop();
    }

    /** Runs the main looper and hands each started intent to its service, as the system would. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        Host.pump(app, intent -> {
            pumped.add(intent);
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            // Components whose class name ends in _PlaylistManager run at once on this thread
            // through Host.handle; other unknown components are recorded but not run.
            if (name.endsWith("_PlaylistManager")) {
                Host.handle(intent);
            } else if (name.equals(AudioCacheSaver.class.getName()) || name.equals(AudioCacheLoader.class.getName())
                    || name.equals(FileDownloader.class.getName())) {
                ServiceController<Service> worker = workers.get(name);
                if (worker == null) {
                    // Built with the first intent and created once; later intents go through
                    // withIntent and startCommand only.
                    worker = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                    workers.put(name, worker);
                }
                worker.withIntent(intent).startCommand(0, ++startId);
            }
        });
    }

    /** Pumps until done holds; the workers' tasks run on their own threads. */
    private void await(BooleanSupplier done) throws Exception {
        // Ten-second limit; each round pumps, checks, then sleeps 10 ms so the worker threads can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The last broadcast AudioCacheService sent with this action, or null. */
    private Intent sent(String action) {
        Intent found = null;
        // Scans all broadcasts in order, so the last match wins, e.g. the newest ERROR after
        // several.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.brilezo.guitarinstrumental.af.AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private int startedDownloads(String action) {
        int count = 0;
        List<Intent> started = new ArrayList<>(pumped);
        started.addAll(shadowOf(app).getAllStartedServices());
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())
                    && (action == null ? intent.getAction() == null : action.equals(intent.getAction()))) {
                count++;
            }
        }
        return count;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        // setup takes the screen through create, start and resume, after which pump delivers the
        // service starts it made.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        pump();
        return controller;
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        return start(screen).get();
    }

    private static void select(Activity screen, int group, int row) {
        // The item id carries the row and the group id the command, so group 11 with the row from
        // indexOfUri acts on that entry.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent("com.brilezo.guitarinstrumental.af.AudioCache.action." + action, null, app,
                AudioCacheService.class);
        // The extra key is EXTRA plus the given name, e.g. "FROM_URI".
        cacheController.withIntent(intent.putExtra(EXTRA + extra, value)).startCommand(0, ++startId);
    }

    @Test
    public void eachScreenBindsTheCacheAndSwitchesItToItsFile() throws Exception {
        ActivityController<Audio103074> firstScreen = start(Audio103074.class);
        Audio103074 first = firstScreen.get();
        await(() -> "Audio103074_cache.dat".equals(cache.currentFile));
        assertSame(cache, first.audioCacheService);
        assertTrue(sent("LOADED") != null);
        // An in-memory progress that must survive the save made at the next switch.
        cache.setProgress(REMOTE, 42);

        // A second screen started before the first stops: the first file is saved, then the second loads.
        ActivityController<Audio103129> secondScreen = start(Audio103129.class);
        Audio103129 second = secondScreen.get();
        assertTrue(second.cacheServiceBound);
        await(() -> "Audio103129_cache.dat".equals(cache.currentFile));
        // Leaving the first file broadcasts SAVED with its name, and the newly loaded second file
        // holds no entry for REMOTE.
        assertEquals("Audio103074_cache.dat", sent("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.hasItem(REMOTE));

        // Switching back reloads the saved first file, which brings the progress of 42 back.
        cache.switchCache("Audio103074_cache.dat");
        await(() -> "Audio103074_cache.dat".equals(cache.currentFile));
        assertEquals(42, cache.getItem(REMOTE).progress);

        // Stopped screens unbind; the service's destroy saves its current file.
        secondScreen.pause().stop();
        firstScreen.pause().stop();
        assertFalse(second.cacheServiceBound || first.cacheServiceBound);
        File saved = new File(app.getFilesDir(), "Audio103074_cache.dat");
        // The file must exist from the earlier saves; deleting it lets the wait below prove that
        // destroy writes it again.
        assertTrue(saved.delete());
        cacheController.destroy();
        await(saved::exists);
    }

    @Test
    public void contextMenuDownloadsReusesAndDeletesTheRowsFile() throws Exception {
        Audio103129 screen = open(Audio103129.class);
        // The playlist and the cache file are filled asynchronously, so both are awaited before
        // the row is looked up.
        await(() -> screen.playlist != null && "Audio103129_cache.dat".equals(cache.currentFile));
        int row = screen.playlist.indexOfUri(REMOTE);
        assertFalse(screen.isCached(REMOTE));

        // Group 11 starts a download whose DOWNLOADED broadcast is marked for autoplay.
        select(screen, 11, row);
        await(() -> cache.getStatus(REMOTE) == CacheItemState.DOWNLOADED);
        assertTrue(sent("DOWNLOADING") != null && sent("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(screen.isCached(REMOTE));
        // The cached file must equal the served bytes exactly.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getPath(REMOTE)).toPath()));

        select(screen, 12, row);
        // Group 12 on a cached row answers ALREADY_IN_CACHE, and the count of plain downloader
        // starts stays at one.
        assertEquals(REMOTE, sent("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, startedDownloads(null));

        // Group 19 deletes the file; the entry stays, reset to READY.
        select(screen, 19, row);
        await(() -> sent("DELETED") != null);
        assertFalse(screen.isCached(REMOTE));
        assertFalse(cache.isDownloaded(REMOTE));
        assertEquals(CacheItemState.READY, cache.getStatus(REMOTE));
    }

    @Test
    public void contextMenuCancelStopsTheDownloadInFlight() throws Exception {
        Audio103129 screen = open(Audio103129.class);
        await(() -> screen.playlist != null && screen.audioCacheService != null);
        // The live row's endless stream keeps its download running until cancelled.
        cache.download(LIVE, false, false);
        await(() -> cache.getStatus(LIVE) == CacheItemState.DOWNLOADING);
        // Group 13 on the live row cancels it; neither the finished file nor its .part file
        // remains.
        select(screen, 13, screen.playlist.indexOfUri(LIVE));
        await(() -> cache.getStatus(LIVE) == CacheItemState.CANCELLED);
        assertFalse(new File(cache.getPath(LIVE)).exists());
        assertFalse(new File(cache.getPath(LIVE) + ".part").exists());
    }

    @Test
    public void resetPositionClearsTheRowsCachedProgress() throws Exception {
        Audio103074 screen = open(Audio103074.class);
        await(() -> screen.playlist != null && screen.audioService != null && screen.audioCacheService != null);
        String uri = screen.playlist.getUriAt(1);
        cache.setProgress(uri, 5000);
        // Group 18 on row 1 resets that row's progress synchronously, so no await is needed before
        // the check.
        select(screen, 18, 1);
        assertEquals(0, cache.getItem(uri).progress);
    }

    @Test
    public void serviceIntentsDownloadSaveDeleteAndLoad() throws Exception {
        command("LOAD_CACHE", "FILENAME", "c.dat");
        await(() -> "c.dat".equals(cache.currentFile));
        command("DOWNLOAD", "FROM_URI", REMOTE);
        await(() -> cache.isDownloaded(REMOTE));
        command("SAVE_CACHE", "FILENAME", "c.dat");
        await(() -> sent("SAVED") != null);
        String path = cache.getPath(REMOTE);
        command("DELETE", "FROM_URI", REMOTE);
        await(() -> sent("DELETED") != null);
        assertFalse(new File(path).exists());

        // Loading c.dat again restores the entry from the record saved before the delete, with the
        // same path.
        command("LOAD_CACHE", "FILENAME", "c.dat");
        await(() -> cache.isDownloaded(REMOTE));
        assertEquals(path, cache.getPath(REMOTE));

        // Offline, nothing is queued.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        command("DOWNLOAD", "FROM_URI", LIVE);
        assertFalse(cache.hasItem(LIVE));
        assertEquals(1, startedDownloads(null));
    }

    @Test
    public void saverResultForAnotherFileIsIgnored() throws Exception {
        // Setting currentFile directly makes switchCache save a.dat before it loads b.dat.
        cache.currentFile = "a.dat";
        cache.switchCache("b.dat");
        Intent stale = new Intent("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.SAVED");
        // A SAVED result naming old.dat, not the file being saved, must leave the save running and
        // the switch pending.
        app.sendBroadcast(stale.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "old.dat"));
        ShadowLooper.idleMainLooper();
        assertTrue(cache.saving);
        assertEquals("b.dat", cache.pendingFile);
        assertEquals(null, sent("SAVED"));
        // The real save of a.dat then completes the switch.
        await(() -> "b.dat".equals(cache.currentFile));
    }

    @Test
    public void pendingSwitchGoesAheadAfterAFailedSave() throws Exception {
        // A folder where the saver writes its temporary file makes the save fail.
        assertTrue(new File(app.getFilesDir(), "a.dat.tmp").mkdirs());
        cache.currentFile = "a.dat";
        cache.switchCache("b.dat");
        // A failed save must not hold back the pending switch.
        await(() -> "b.dat".equals(cache.currentFile));
        assertTrue(sent("ERROR") != null);
        assertEquals(null, sent("SAVED"));
        assertFalse(new File(app.getFilesDir(), "a.dat").exists());
    }

    @Test
    public void downloadAnsweredWithAnUnacceptableTypeFails() throws Exception {
        String page = "http://localhost:8765/page.html";
        cache.download(page, false, false);
        await(() -> cache.getStatus(page) == CacheItemState.ERROR);
        // The ERROR broadcast's FILE extra carries the rejected content type.
        assertTrue(sent("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(cache.isDownloaded(page));
        assertFalse(new File(cache.getPath(page)).exists());
    }

    @Test
    public void cancelOfAQueuedDownloadLeavesItAlone() throws Exception {
        cache.download(REMOTE, false, false);
        // download only queues; nothing runs until pump hands the downloader its intent, so the
        // item is still QUEUED here.
        assertEquals(CacheItemState.QUEUED, cache.getStatus(REMOTE));
        cache.cancelDownload(REMOTE);
        // Cancelling a queued item sends no CANCEL to the downloader, and the later pumps let the
        // download finish.
        assertEquals(0, startedDownloads("com.brilezo.guitarinstrumental.af.FileDownloader.action.CANCEL"));
        await(() -> cache.getStatus(REMOTE) == CacheItemState.DOWNLOADED);
    }
}

/*
 * Tests the two playlist screens with their playlist managers, and the Playlist and PlaylistFile
 * types those managers use. Screen holds what differs per screen, so each scenario loops over
 * SCREENS. Robolectric only queues started services, so runManagers drains that queue, runs each
 * manager intent through handle and idles the looper; this lets the screen receive the broadcasts
 * and queue its next action. The action names collected are what the tests compare. listen records
 * broadcasts for direct checks, and setUp clears the static current playlists and leaves no player
 * bound, so nothing plays these playlists.
 */
package com.brilezo.guitarinstrumental.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Extras use one key prefix for both managers, while actions and broadcasts use each screen's
     * own prefix.
     */
    private static final String EXTRA = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.";

    /** What differs between the two playlist screens. */
    static final class Screen {
        final Class<? extends Activity> activity;
        final Class<? extends IntentService> manager;
        final String prefix, file, statusPrefs;
        final String[] titles;

        Screen(Class<? extends Activity> activity, Class<? extends IntentService> manager, String number,
                String statusPrefs, String... titles) {
            this.activity = activity;
            this.manager = manager;
            // For "103074" this gives
            // "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.", to which
            // "action.LOAD" or "broadcast.ERROR" is appended.
            this.prefix = "com.brilezo.guitarinstrumental.af.Audio" + number + ".PlaylistManager.";
            this.file = "Audio" + number + "_playlist.json";
            this.statusPrefs = statusPrefs;
            this.titles = titles;
        }
    }

    /**
     * Titles are listed in the row order a full expansion shows.
     */
    static final Screen S74 = new Screen(Audio103074.class, Audio103074_PlaylistManager.class, "103074",
            Audio103074_PlaylistManager.PREFERENCES_FILE, "Morning Strings", "Evening Chords", "Night Picking");
    static final Screen S129 = new Screen(Audio103129.class, Audio103129_PlaylistManager.class, "103129",
            Audio103129_PlaylistManager.PREFERENCES_FILE, "Slow Blues", "Flamenco Rain", "Guitar Radio Session",
            "Guitar Radio Live");
    static final Screen[] SCREENS = { S74, S129 };

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each manager keeps its current playlist statically, and it would otherwise carry over
        // from an earlier test.
        Audio103074_PlaylistManager.setCurrentPlaylist(null);
        Audio103129_PlaylistManager.setCurrentPlaylist(null);
        // The screens run here without a player or cache service: nothing plays this playlist.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    /** Runs every started intent of a playlist manager, as the system would, and delivers its broadcasts. */
    private List<String> runManagers() {
        List<String> actions = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // String.valueOf turns a missing component into "null", which matches no manager and
            // is skipped.
            String name = String.valueOf(intent.getComponent());
            for (Screen screen : SCREENS) {
                if (name.contains(screen.manager.getName())) {
                    // Keeps the last segment of the action, so "...action.EXPAND" is recorded as
                    // "EXPAND".
                    actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                    handle(screen, intent);
                }
            }
            // Idling after each intent delivers its broadcasts, and the next loop pass finds any
            // intent the screen started in reply. For example, LOAD answered with NOT_FOUND leads
            // to EXPAND.
            ShadowLooper.idleMainLooper();
        }
        return actions;
    }

    /** One intent on a manager's worker, which then stops as an IntentService does. */
    private void handle(Screen screen, Intent intent) {
        // The intent is handled on the test thread by calling onHandleIntent directly between
        // create and destroy.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(screen.manager, intent).create();
        if (controller.get() instanceof Audio103074_PlaylistManager) {
            ((Audio103074_PlaylistManager) controller.get()).onHandleIntent(intent);
        } else {
            ((Audio103129_PlaylistManager) controller.get()).onHandleIntent(intent);
        }
        controller.destroy();
        // Idles so broadcasts sent during handling reach their receivers before the caller
        // inspects them.
        ShadowLooper.idleMainLooper();
    }

    private Intent managerIntent(Screen screen, String action) {
        return new Intent(screen.prefix + "action." + action, null, app, screen.manager);
    }

    private void listen(Screen screen) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(screen.prefix + "broadcast." + b);
        }
        // An intent's categories must all appear in the filter, so adding the default one lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String lastBroadcast() {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // Gives, for example, "PLAYLIST_NOT_LOADED NOT_FOUND"; a broadcast without a status extra
        // ends in "null".
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + " "
                + last.getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus status(Screen screen) {
        // With no status saved this reads UNKNOWN; valueOf throws on a stored string that is not a
        // PlaylistStatus name.
        return PlaylistStatus.valueOf(app.getSharedPreferences(screen.statusPrefs, 0).getString("STATUS", "UNKNOWN"));
    }

    private static List<String> shownTitles(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        // A screen without an adapter yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return titles;
    }

    /** The row shown in bold, -1 when none is. */
    private static int markedRow(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are TextViews, and the marked one is the row whose typeface is the shared bold
            // instance.
            if (((TextView) list.getAdapter().getView(i, null, list)).getTypeface() == Typeface.DEFAULT_BOLD) return i;
        }
        return -1;
    }

    /** The refresh action shows the spinner as its action view. */
    private static boolean spinnerShown(Activity activity) throws Exception {
        // The two screens keep their refresh item in differently named fields, read here by
        // reflection.
        Field field = activity.getClass().getDeclaredField(activity instanceof Audio103074 ? "refreshMenuItem" : "refreshItem");
        field.setAccessible(true);
        return ((com.actionbarsherlock.view.MenuItem) field.get(activity)).getActionView() != null;
    }

    private static Playlist playlistOf(Activity activity) {
        return activity instanceof Audio103074 ? ((Audio103074) activity).playlist : ((Audio103129) activity).playlist;
    }

    /** Starts the screen and runs what it asks of its manager. */
    private ActivityController<? extends Activity> start(Screen screen, String... managerActions) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.activity).setup();
        // Setup must have queued exactly these manager actions, in this order, follow-ups
        // included.
        assertEquals(Arrays.asList(managerActions), runManagers());
        return controller;
    }

    private void setFileTimestamp(Screen screen, long millis) throws Exception {
        File file = new File(app.getFilesDir(), screen.file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the stored timestamp changes, so the file's age can be set without touching its
        // tracks.
        json.put("timestamp", millis);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void firstStartExpandsTheTrackArraysShowsEveryTitleAndSavesTheFile() throws Exception {
        for (Screen screen : SCREENS) {
            listen(screen);
            Activity activity = Robolectric.buildActivity(screen.activity).setup().get();
            // The LOAD is taken off the queue by hand so its extras can be checked before it runs.
            Intent load = shadowOf(app).getNextStartedService();
            assertEquals(screen.prefix + "action.LOAD", load.getAction());
            assertEquals(screen.file, load.getStringExtra(EXTRA + "FILENAME"));
            // 86400000 ms is 24 hours.
            assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));

            handle(screen, load);
            // No file exists yet, so LOAD answers NOT_FOUND; the screen shows the spinner and
            // queues EXPAND.
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
            assertTrue("spinner while expanding", spinnerShown(activity));
            assertEquals(Arrays.asList("EXPAND"), runManagers());

            assertFalse(spinnerShown(activity));
            assertEquals(Arrays.asList(screen.titles), shownTitles(activity));
            // After expanding, the playlist is saved: the status reaches SAVED and the file is
            // written.
            assertEquals(PlaylistStatus.SAVED, status(screen));
            assertTrue(new File(app.getFilesDir(), screen.file).exists());
        }
    }

    @Test
    public void nextStartLoadsTheSavedFileWithTheSavedModesAndExpandsAStaleOne() throws Exception {
        for (Screen screen : SCREENS) {
            // Cleared so the modes clicked in one pass do not carry into the next screen's pass.
            app.getSharedPreferences("com.brilezo.guitarinstrumental.af.AudioActivity", 0).edit().clear().commit();
            ActivityController<? extends Activity> first = start(screen, "LOAD", "EXPAND");
            // The user's modes, saved by the screen; the file then holds one track in other modes.
            first.get().findViewById(R.id.indicator_shuffle_box).performClick();
            first.get().findViewById(R.id.indicator_repeat_box).performClick();
            // The file rewritten below reuses this id, so its playlist is taken as the same one.
            String id = playlistOf(first.get()).getId();
            first.pause().stop().destroy();
            assertEquals(Arrays.asList("SAVE"), runManagers());
            Playlist saved = new PlaylistBuilder(id, "folder")
                    .addTracks(new String[] { "kept.ogg" }, new String[] { "Kept Title" }, null, null).build();
            saved.setRepeatMode(RepeatMode.ALL_TRACKS);
            // One track under the same id, with ALL_TRACKS repeat, replaces what the first screen
            // saved.
            new PlaylistFile(saved).write(app, screen.file);

            // The fresh file is loaded and then saved again. The screen shows its one title but
            // keeps the modes the user clicked rather than those in the file.
            ActivityController<? extends Activity> next = start(screen, "LOAD", "SAVE");
            assertEquals(Arrays.asList("Kept Title"), shownTitles(next.get()));
            assertEquals(PlaylistMode.SHUFFLE, playlistOf(next.get()).getPlaylistMode());
            assertEquals(RepeatMode.ONE_TRACK, playlistOf(next.get()).getRepeatMode());
            next.pause().stop().destroy();
            assertEquals(Arrays.asList("SAVE"), runManagers());

            // 90000000 ms is 25 hours, over the 24-hour maximum, so the next start expands again
            // and shows every title.
            setFileTimestamp(screen, System.currentTimeMillis() - 90000000L);
            Activity later = start(screen, "LOAD", "EXPAND").get();
            assertEquals(Arrays.asList(screen.titles), shownTitles(later));
        }
    }

    @Test
    public void refreshExpandsAgainStopSavesUnlessBusyAndRestartReloadsByStatus() {
        for (Screen screen : SCREENS) {
            ActivityController<? extends Activity> controller = start(screen, "LOAD", "EXPAND");
            // Refresh expands the list again, and the status ends at SAVED once more.
            assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.refresh));
            assertEquals(Arrays.asList("EXPAND"), runManagers());
            assertEquals(PlaylistStatus.SAVED, status(screen));

            controller.pause().stop();
            // Stopping saves; a restart after that loads the file and saves again.
            assertEquals(Arrays.asList("SAVE"), runManagers());
            controller.restart();
            assertEquals(Arrays.asList("LOAD", "SAVE"), runManagers());

            app.getSharedPreferences(screen.statusPrefs, 0).edit().putString("STATUS", "EXPANDED").commit();
            controller.pause().stop().restart();
            // With EXPANDED stored, the stop still saves, but the restart expands instead of
            // loading.
            assertEquals(Arrays.asList("SAVE", "EXPAND"), runManagers());

            app.getSharedPreferences(screen.statusPrefs, 0).edit().putString("STATUS", "EXPANDING").commit();
            controller.pause().stop();
            // With EXPANDING stored, stopping sends no SAVE.
            assertEquals(new ArrayList<String>(), runManagers());
        }
    }

    @Test
    public void previousAndNextMoveTheMarkedRowWhileNothingPlaysThisPlaylist() {
        for (Screen screen : SCREENS) {
            Activity activity = start(screen, "LOAD", "EXPAND").get();
            // Nothing is marked until next is pressed. With no player bound, next and prev only
            // move the bold row: 0, 1, then back to 0.
            assertEquals(-1, markedRow(activity));
            View next = activity.findViewById(R.id.next);
            next.performClick();
            assertEquals(0, markedRow(activity));
            next.performClick();
            assertEquals(1, markedRow(activity));
            activity.findViewById(R.id.prev).performClick();
            assertEquals(0, markedRow(activity));
        }
    }

    @Test
    public void loadAnswersNotFoundStaleOrFreshByTheFileAndTheMaxAge() throws Exception {
        listen(S74);
        // This LOAD carries no max-age extra.
        Intent load = managerIntent(S74, "LOAD").putExtra(EXTRA + "FILENAME", S74.file);
        handle(S74, load);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        Playlist playlist = new PlaylistBuilder("id", "folder").addTracks(new String[] { "a.ogg" }, null, null, null)
                .build();
        new PlaylistFile(playlist).write(app, S74.file);
        // A file 25 hours old is answered as stale.
        setFileTimestamp(S74, System.currentTimeMillis() - 90000000L);
        handle(S74, load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
        // A file 60 seconds in the future is stale too, so a negative age is refused.
        setFileTimestamp(S74, System.currentTimeMillis() + 60000L);
        handle(S74, load);
        assertEquals("a file from the future is stale", "PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        setFileTimestamp(S74, System.currentTimeMillis() - 90000000L);
        // With a max age of 0, the same 25-hour-old file loads, the status becomes FRESH and the
        // manager's current playlist matches what was written.
        handle(S74, new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, status(S74));
        assertTrue(playlist.contentEquals(Audio103074_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelEndsLoadAndExpandAsCancelledAndSavingNoPlaylistIsAnError() {
        listen(S129);
        Intent cancel = managerIntent(S129, "CANCEL");
        Audio103129_PlaylistManager manager = Robolectric.buildService(Audio103129_PlaylistManager.class, cancel)
                .create().get();
        // CANCEL goes through onStartCommand, while the LOAD below is handled directly; that LOAD
        // then ends as CANCELLED_LOADING.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(managerIntent(S129, "LOAD").putExtra(EXTRA + "FILENAME", S129.file));
        ShadowLooper.idleMainLooper();
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());

        Audio103129_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder("id", "folder").build());
        Playlist empty = Audio103129_PlaylistManager.getCurrentPlaylist();
        // Cleared so the first broadcast after EXPAND can be read at index 0.
        broadcasts.clear();
        manager.onHandleIntent(managerIntent(S129, "EXPAND"));
        ShadowLooper.idleMainLooper();
        assertEquals(S129.prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expand leaves the very same playlist instance in place.
        assertTrue(empty == Audio103129_PlaylistManager.getCurrentPlaylist());

        Audio103129_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE reports ERROR_SAVING and writes no file.
        handle(S129, managerIntent(S129, "SAVE").putExtra(EXTRA + "FILENAME", S129.file));
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
        assertFalse(new File(app.getFilesDir(), S129.file).exists());
    }

    @Test
    public void playlistFileKeepsThePlaylistAndRefusesMissingOrMalformedFiles() throws Exception {
        // One track of each kind named in the fourth array, so each kind's reading can be checked
        // after the round trip.
        Playlist playlist = new PlaylistBuilder("id", "Audio/folder")
                .addTracks(new String[] { "a.ogg", "http://h/b.ogg", "http://h/live", "http://h/page" },
                        new String[] { "A", "B", "C", "D" }, new String[] { "a", "b", "c", "d" },
                        new String[] { "asset", "remote", "live", "link" })
                .build();
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        long before = System.currentTimeMillis();
        // before is taken first, so the written timestamp cannot be earlier than it.
        new PlaylistFile(playlist).write(app, "round.json");

        PlaylistFile file = new PlaylistFile();
        file.read(app, "round.json");
        assertTrue(file.timestampMillis >= before);
        Playlist read = file.toPlaylist(app);
        assertTrue(read.contentEquals(playlist));
        assertEquals(3, read.getCurrentIndex());
        assertEquals(PlaylistMode.SHUFFLE, read.getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, read.getRepeatMode());
        // A local track's path joins the playlist folder and its file name.
        assertEquals("Audio/folder/a.ogg", read.getItem(0).getPath());
        assertTrue(read.getItem(1).isDownloadable() && !read.getItem(1).getLocation().isLocal());
        assertTrue(read.getItem(2).getStreamType().isLive());
        assertTrue(read.getItem(3).isLink());

        try {
            new PlaylistFile().read(app, "missing.json");
            // Reached only if read fails to throw.
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A lone "{" is malformed JSON, so read throws an IOException and hasFailed then reports
        // the failure.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        PlaylistFile bad = new PlaylistFile();
        try {
            bad.read(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void comparisonsTellSamePlaylistSameContentAndSameOrder() {
        String[] files = { "a.ogg", "b.ogg", "c.ogg" };
        Playlist one = new PlaylistBuilder("one", "f").addTracks(files, null, null, null).build();
        Playlist sameTracks = new PlaylistBuilder("two", "f").addTracks(files, null, null, null).build();
        Playlist fewer = new PlaylistBuilder("one", "f").addTracks(new String[] { "a.ogg" }, null, null, null)
                .build();

        // isSameAs goes by id alone: one and fewer share "one", while sameTracks has "two".
        assertTrue(one.isSameAs(fewer));
        assertFalse(one.contentEquals(fewer));
        assertFalse(one.hasSameOrder(fewer));
        assertFalse(one.isSameAs(sameTracks));
        assertFalse(one.contentEquals(sameTracks));
        // hasSameOrder ignores the id and compares the track sequence, so it holds for sameTracks
        // but not for fewer. contentEquals fails on either difference.
        assertTrue(one.hasSameOrder(sameTracks));

        // Reusing one's track ids gives a copy equal in content. After setting index 2 and
        // shuffling, only isSameAs still holds.
        Playlist copy = new PlaylistBuilder("one", "f").addTrackIds(one.getTrackIds())
                .addTracks(files, null, null, null).build();
        assertTrue(one.contentEquals(copy));
        copy.setCurrentIndex(2);
        copy.shuffle();
        assertFalse("another play order", one.hasSameOrder(copy));
        assertFalse(one.contentEquals(copy));
        assertTrue(one.isSameAs(copy));

        assertFalse(one.isSameAs(null));
        assertFalse(one.contentEquals(null));
        assertFalse(one.hasSameOrder(null));
        // Two nulls do not count as equal here.
        assertFalse(AudioItem.areEqual(null, null));
        assertTrue(AudioItem.areEqual(one.getItem(0), copy.getItem(0)));
        // indexOf matches an item from another playlist instance, found at the same row 1.
        assertEquals(1, one.indexOf(copy.getItem(1)));
    }
}

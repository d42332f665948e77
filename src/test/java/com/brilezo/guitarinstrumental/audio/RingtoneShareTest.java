/*
 * Robolectric tests that set a track as the ringtone, notification or alarm sound, or share it,
 * from both playlist screens, and that check each refusal. A fake media store provider, registered
 * under the media store authority, records the file path of every inserted row, so a default-sound
 * URI can be traced back to the copied file. pump() runs the main looper and routes each service
 * start. Player starts go to the bound AudioService and playlist manager starts are handled at
 * once. Ringtone requests wait in ringtoneIntents until a test hands them to Host.handle, possibly
 * after changing their extras.
 */
package com.brilezo.guitarinstrumental.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound, and sharing it, from both screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Prefix of the service's extra names and broadcast actions; the trailing dot lets a suffix be
     * appended, as in SERVICE + "RINGTONE_TYPE".
     */
    private static final String SERVICE = "com.brilezo.guitarinstrumental.af.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * SetRingtoneService starts caught by pump, oldest first; tests take them with remove(0), and
     * a screen that refuses leaves the list empty.
     */
    private final List<Intent> ringtoneIntents = new ArrayList<>();
    private AudioService player;
    private MediaProvider media;
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The device's media store, as far as SetRingtoneService and RingtoneManager use it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * DATA path of every inserted row in insert order, so the row with id n sits at index n -
         * 1; delete nulls entries instead of removing them, so later ids keep pointing at their
         * own paths.
         */
        final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Treats the first selection argument as the path and nulls every matching entry,
         * answering 1 if one matched and 0 otherwise; it expects at least one selection argument.
         */
        @Override public int delete(Uri u, String s, String[] a) { return Collections.replaceAll(paths, a[0], null) ? 1 : 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            // The id is the list size after the add, so the first insert gets id 1 and the second
            // id 2, matching the index n - 1 rule of paths.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        /** The type of a row's file, from its extension ("a.ogg" is audio/ogg). */
        @Override
        public String getType(Uri uri) {
            // Ids start at 1, so id 1 reads index 0; a path without a dot yields "audio/" plus the
            // whole path, since lastIndexOf gives -1 and the substring starts at 0.
            String path = paths.get((int) ContentUris.parseId(uri) - 1);
            return "audio/" + path.substring(path.lastIndexOf('.') + 1);
        }
    }

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and prepares without delay, so the player
        // service can prepare any track the screens pick.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Screens check for mounted external storage before requesting a copy; one test unmounts
        // it to see the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY routes the service's and RingtoneManager's media
        // store calls to this fake, whose paths the tests then read.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        player = Host.bindPlayer(app);
        // Binding to AudioCacheService fails, so these tests run the screens without the cache
        // service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    /** Runs the main looper and the services the screens start; ringtone requests are kept. */
    private void pump() throws Exception {
        // The callback sees each service start the screens issue; starts of any other class are
        // dropped.
        Host.pump(app, intent -> {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // Not run here, so a test can read or alter the extras before passing the intent
                // to Host.handle.
                ringtoneIntents.add(intent);
            } else if (name.endsWith("_PlaylistManager")) {
                Host.handle(intent);
            }
        });
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // setup() takes the screen through create, start and resume; the pump then lets the
        // playlist load before a test touches its rows.
        T activity = Robolectric.buildActivity(screen).setup().get();
        pump();
        return activity;
    }

    /** Long-presses a row; returns the entries of its context menu. */
    private List<String> longPress(Activity screen, int row) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        // getChildAt counts visible children, so row is a position on screen; the menu's entries
        // are then read from the latest alert dialog.
        list.showContextMenuForChild(list.getChildAt(row));
        pump();
        List<String> entries = new ArrayList<>();
        ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(menu.getItem(i).toString());
        }
        return entries;
    }

    /** Long-presses a row and picks the entry of that title. */
    private void choose(Activity screen, int row, String entry) throws Exception {
        List<String> entries = longPress(screen, row);
        // Clicks by position in the shown list, so when an entry is hidden, as the ringtone entry
        // is without a phone, the title lookup still finds the right position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entries.indexOf(entry));
        pump();
    }

    private void contextItem(Activity screen, int group, int row) throws Exception {
        // Calls onContextItemSelected directly with the given group and an item id equal to the
        // row, skipping the menu, so a row the list lacks (such as 99) or a hidden entry can still
        // be requested.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Action of the most recent broadcast, or null when none was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void contextMenuSetsTheTrackAsEachDefaultSound() throws Exception {
        // The third is a remote track of the other screen, read from its server.
        Files.write(new File(folder.getRoot(), "guitar_radio.ogg").toPath(), new byte[] {1, 2, 3});
        ShoutcastServer server = new ShoutcastServer(8765, folder.getRoot());
        server.start();
        Audio103074 first = open(Audio103074.class);
        // Audio103074 supplies the first two cases from row 1 and Audio103129 the third from row
        // 2; index i of every array below describes one case.
        Activity[] screens = {first, first, open(Audio103129.class)};
        int[] rows = {1, 1, 2};
        String[] files = {"evening_chords.ogg", "evening_chords.ogg", "guitar_radio.ogg"};
        int asset = app.getAssets().open("Audio103074/playlist_550765_495624_103074/evening_chords.ogg")
                .readAllBytes().length;
        // The first two copies must match the asset's byte length; the remote copy must be the 3
        // bytes written above.
        int[] sizes = {asset, asset, 3};
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        try {
            for (int i = 0; i < 3; i++) {
                choose(screens[i], rows[i], entries[i]);
                Intent intent = ringtoneIntents.remove(0);
                // Each case picks a different entry, so its request must carry the matching
                // RingtoneManager type.
                assertEquals(types[i], intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
                // Running the request as the service would copies the track into the public folder
                // of that type and makes it the default.
                Host.handle(intent);
                File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), files[i]);
                assertEquals(sizes[i], copy.length());
                Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                // The default URI's id minus 1 indexes paths, showing the default points at a
                // media row whose path is the copy.
                assertEquals(copy.getAbsolutePath(), media.paths.get((int) ContentUris.parseId(set) - 1));
                assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast());
            }
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void serviceReportsAnErrorWhenTheTrackCannotBeCopied() throws Exception {
        choose(open(Audio103074.class), 0, "Set as alarm sound");
        Intent intent = ringtoneIntents.remove(0);
        // Pointing the request at a folder named "missing" makes the copy fail, so the service
        // broadcasts ERROR and no default alarm sound is set.
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "missing");
        Host.handle(intent);
        assertEquals(SERVICE + "ERROR", lastBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contextMenuSharesTheTrack() throws Exception {
        choose(open(Audio103129.class), 2, "Share");
        // Sharing starts an activity rather than a service, so it is read from the application's
        // started activities.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Guitar Radio Session", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareItemCarriesTheAppTitleThenThePlayingOrCurrentTrack() throws Exception {
        Audio103129 screen = open(Audio103129.class);
        // A real MenuBuilder lets the screen inflate its options menu and create the share action
        // provider that the next line unwraps.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        android.view.MenuItem share = menu.findItem(R.id.share);
        assertTrue(((ActionProviderWrapper) share.getActionProvider()).unwrap() instanceof ShareActionProvider);
        // ActivityChooserModel is reached by reflection to read the intent the share provider
        // currently offers; get returns the model kept for the named history file.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent shared = (Intent) getIntent.invoke(get.invoke(null, screen, "share_history.xml"));
        assertEquals("Listening to Guitar Instrumental", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Clicking row 1 plays it, so the share item must now name that track instead of the app.
        screen.getListView().performItemClick(null, 1, 1);
        pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Flamenco Rain",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // After stop the track stays current, so sharing still names it.
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Flamenco Rain",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusesWithoutPlaylistValidRowOrExternalStorage() throws Exception {
        // Built without pump, so the playlist has not loaded and the first request meets no
        // playlist; contextItem pumps afterwards, so by the second request the playlist is loaded
        // and row 99 lies outside it.
        Audio103074 screen = Robolectric.buildActivity(Audio103074.class).setup().get();
        contextItem(screen, 2, 0);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        contextItem(screen, 2, 99);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // With the playlist loaded only the unmounted storage stops the alarm request, and no
        // request reaches the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 0, "Set as alarm sound");
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(ringtoneIntents.isEmpty());
    }

    @Test
    public void refusesALiveStreamAndARingtoneWithoutPhone() throws Exception {
        Audio103129 screen = open(Audio103129.class);
        // Row 3 of Audio103129 is the live stream.
        choose(screen, 3, "Set as ringtone");
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> entries = longPress(screen, 0);
        assertFalse(entries.contains("Set as ringtone"));
        assertTrue(entries.contains("Set as notification sound"));
        // Asking for the ringtone group (1) directly still ends in a toast, so the phone check
        // does not rest on the menu hiding the entry.
        contextItem(screen, 1, 0);
        assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(ringtoneIntents.isEmpty());
    }
}

/*
 * Robolectric tests of the track info dialog of both screens. Requesting info shows a progress
 * dialog and runs a TrackInfoTask; because the AsyncTask executor is replaced, the background half
 * only runs when a test calls runBackground, so a test can look at the screen mid-load, cancel it,
 * or save and restore it. Tags come from ShadowMediaMetadataRetriever entries keyed by the same
 * DataSource the screen builds, and live stream status comes from a ShoutcastServer or a local
 * HttpServer status page. Besides the dialog's text views, the tests check screen fields such as
 * showingTrackInfo, trackInfoTask and lastBadHtml.
 */
package com.brilezo.guitarinstrumental.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog of both screens: asset tags, remote tags, live stream status, cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** The live stream and remote file of Audio103129's track arrays are served on this port. */
    private static final int STREAM_PORT = 8765;

    /** Background work of the AsyncTasks, run by the test when it chooses. */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Started only by the tests that need them; tearDown stops whichever is set.
     */
    private ShoutcastServer server;
    private HttpServer pageServer;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every AsyncTask's background work is queued in background instead of running, in the
        // order the tasks were executed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Host.bindPlayer(app);
        // Binding to AudioCacheService fails, so these screens run without the cache service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (pageServer != null) pageServer.stop(0);
    }

    /** Opens the screen and hands its playlist manager's intents to the manager, as the system would. */
    private <T extends Activity> T open(ActivityController<T> controller) throws Exception {
        // The controller arrives already set up; player starts are not delivered, so only the
        // playlist manager's work runs here.
        Host.pump(app, intent -> {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                Host.handle(intent);
            }
        });
        return controller.get();
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        return open(Robolectric.buildActivity(screen).setup());
    }

    private void runBackground() {
        // Runs in order until empty, including work queued by earlier work, then idles the main
        // looper so each task's result reaches the screen and its dialog shows.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Long-press row {@code row} and pick "Track info" (context group 6). */
    private static void requestTrackInfo(Activity activity, int row) {
        // The item id is the row index, so row selects the track.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Idling lets the screen show its progress dialog and queue the task.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views give null, so assertNull means the line is not shown, while an empty
        // visible view would give "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Audio103074 activity = open(Audio103074.class);
        // The asset's tags, as the decoder would read them from the file's bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = activity.getAssets()
                .openFd(activity.playlist.getFolder() + "/morning_strings.ogg");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Ana Ruiz");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        requestTrackInfo(activity, 0);
        // Until the background work runs, only the progress dialog is up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runBackground();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Morning Strings", text(dialog, R.id.title_text));
        assertEquals("Ana Ruiz", text(dialog, R.id.artist_text));
        assertEquals("Sunrise", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The pending item is cleared once the result is shown.
        assertNull(activity.gettingTrackInfoItem);

        // OK clears the flag.
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.showingTrackInfo);
    }

    /**
     * A device shows the "Getting track info" dialog again after a restart, and prepares it before
     * the playlist has reloaded. The test host does not restore it, so the test makes that call
     * with the dialog id (3) of both screens.
     */
    @Test
    public void restoredDialogReadsTheAssetBeforeThePlaylistReloads() throws Exception {
        Audio103074 first = restoredWhileGettingTrackInfo(Audio103074.class);
        // The restored screen has no playlist yet, but preparing the dialog must still queue
        // exactly one load for the saved item.
        assertNull(first.playlist);
        first.onPrepareDialog(3, new ProgressDialog(first));
        assertEquals(1, background.size());
        runBackground();
        // The title is read from the asset itself, since no playlist is loaded.
        assertEquals("Morning Strings", first.trackInfoTitle);

        Audio103129 second = restoredWhileGettingTrackInfo(Audio103129.class);
        assertNull(second.playlist);
        second.onPrepareDialog(3, new ProgressDialog(second));
        assertEquals(1, background.size());
        runBackground();
        assertEquals("Slow Blues", second.trackInfoTitle);
    }

    private <T extends Activity> T restoredWhileGettingTrackInfo(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Requests info for row 0, which queues a task, and saves state while that task is
        // pending.
        requestTrackInfo(open(controller), 0);
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // The destroyed screen's queued task is dropped, so only the restored screen's load can
        // run.
        background.clear();
        // Only create, start and restoreInstanceState: no resume and no pump, so the playlist
        // stays unloaded.
        return Robolectric.buildActivity(screen).create(state).start().restoreInstanceState(state).get();
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        Audio103129 activity = open(Audio103129.class);
        String uri = activity.playlist.getItem(2).getUri();
        // A URI DataSource with empty headers equals the one the task builds from the same URI, so
        // these are the tags it finds.
        DataSource source = DataSource.toDataSource(uri, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio Trio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sessions");

        requestTrackInfo(activity, 2);
        runBackground();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Guitar Radio Session", text(dialog, R.id.title_text));
        assertEquals("Radio Trio", text(dialog, R.id.artist_text));
        assertEquals("Sessions", text(dialog, R.id.album_text));
        // No year was added, so that line is hidden.
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        // The song title, 50 and 128 passed here reappear in the expected status below.
        server = new ShoutcastServer(STREAM_PORT, null, "Blue Rain, Take 2", 50, 128);
        server.start();
        // One listener tunes in.
        InputStream listener = new URL("http://127.0.0.1:" + STREAM_PORT + "/").openStream();
        // Reading a byte makes sure the server has accepted the listener before the status is
        // asked for, so one listener is counted.
        listener.read();
        Audio103129 activity = open(Audio103129.class);

        requestTrackInfo(activity, 3);
        runBackground();
        listener.close();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // The dialog joins lines with the JVM's line separator, so the expected text is built the
        // same way.
        String nl = System.getProperty("line.separator");
        // Title, a blank line, then the stream's current song.
        assertEquals("Guitar Radio Live" + nl + nl + "Blue Rain, Take 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                + "Max listeners: 50" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("The radio's live stream.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        // The page loaded, so no URL is remembered as bad.
        assertNull(activity.lastBadHtml);

        // A file track's info next shows none of the stream's description.
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        requestTrackInfo(activity, 0);
        runBackground();
        // A device prepares the reused dialog on every show; Robolectric only when it creates it.
        dialog = ShadowDialog.getLatestDialog();
        // Dialog id 2 is the info dialog; preparing it again must refill the title and hide the
        // stream's description.
        activity.onPrepareDialog(2, dialog);
        assertEquals("Slow Blues", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.description_text));
    }

    @Test
    public void cancelledLoadShowsNothing() throws Exception {
        Audio103129 activity = open(Audio103129.class);

        requestTrackInfo(activity, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled while the background work is still queued; running that work afterwards must
        // show no info dialog.
        progress.cancel();
        ShadowLooper.idleMainLooper();
        runBackground();

        // The latest dialog is still the progress dialog, so the finished task showed nothing.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.trackInfoTask);
        assertNull(activity.trackInfoItem);

        // No pending item: the toast instead of a load.
        activity.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertTrue(background.isEmpty());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Runs a TrackInfoTask against {@code uri} and returns what its listener heard. */
    private List<String> readStatus(String uri) {
        List<String> heard = new ArrayList<>();
        new TrackInfoTask(new TrackLoadListener() {
            @Override public void onLoaded(TrackMetadata metadata) {
                // empty() is compared by identity, so only the shared empty instance counts as
                // empty.
                heard.add(metadata == TrackMetadata.empty() ? "empty" : metadata.getSongTitle());
            }
            @Override public void onError(String url, int code) {
                heard.add(url + " " + code);
            }
        }).execute(uri);
        // execute only queues the work; this runs it and delivers the listener calls before
        // returning.
        runBackground();
        return heard;
    }

    @Test
    public void badStatusPagesAreReportedAsErrors() throws Exception {
        // A one-element array lets each assertion change the page the handler serves.
        String[] page = new String[1];
        pageServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // The stream URL ends in ;stream.mp3, and the task asks the same host and port for
        // /7.html, the only path served here.
        pageServer.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pageServer.start();
        String stream = "http://127.0.0.1:" + pageServer.getAddress().getPort() + "/;stream.mp3";

        // A full line is split into fields with the last keeping its commas, so the song title is
        // "Song, with comma".
        page[0] = "<html><body>3,1,9,100,2,64,Song, with comma</body></html>";
        assertEquals(List.of("Song, with comma"), readStatus(stream));
        page[0] = "<html><body>3,1,9</body></html>";
        // Too few fields gives code -3 and then an empty result, in that order.
        assertEquals(List.of(stream + " -3", "empty"), readStatus(stream));
        page[0] = "<html><body>three,1,9,100,2,64,Song</body></html>";
        // A non-number in the first field also gives -3.
        assertEquals(List.of(stream + " -3", "empty"), readStatus(stream));

        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves a port with nothing
        // listening, so the fetch fails with -1.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/";
        assertEquals(List.of(unreachable + " -1", "empty"), readStatus(unreachable));
    }

    @Test
    public void failedPageIsRememberedAndNotFetchedAgain() throws Exception {
        // No server on the stream's port: the page fails (-1).
        ActivityController<Audio103129> controller = Robolectric.buildActivity(Audio103129.class).setup();
        open(controller);
        requestTrackInfo(controller.get(), 3);
        runBackground();
        String live = controller.get().playlist.getItem(3).getUri();
        // The failed stream's URI is remembered, and the dialog shows the title without a status.
        assertEquals(live, controller.get().lastBadHtml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Guitar Radio Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Kept across recreation; now the server is up, but the page is not asked for again.
        Audio103129 activity = open(controller.recreate());
        assertEquals(live, activity.lastBadHtml);
        server = new ShoutcastServer(STREAM_PORT, null, "Never fetched", 50, 128);
        server.start();
        requestTrackInfo(activity, 3);
        // background staying empty proves no fetch was started; the dialog appears after idling
        // the main looper alone.
        assertTrue(background.isEmpty());
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Guitar Radio Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }
}

/*
 * Drives the two playlist screens, Audio103074 and Audio103129, against the AudioService from
 * Host.bindPlayer, whose player is Robolectric's ShadowMediaPlayer with fixed durations.
 * Robolectric does not run started intents, so pump idles the main looper and hands each one to
 * the service, or to Host.handle for a playlist manager. Every helper performs one action and then
 * pumps, so the service state and the screen have caught up before an assertion reads them.
 * advance moves the looper clock to simulate playing time, which fires the per-interval refreshes
 * and the track ends.
 */
package com.brilezo.guitarinstrumental.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screens' controls against the real AudioService, whose MediaPlayer is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        // The bundled tracks last one second each.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every assertion reads this one service instance, so each intent the screens start must
        // be routed to it by pump.
        service = Host.bindPlayer(app);
        // Declaring the cache service unbindable makes the screens' bind attempts to it fail, so
        // only the player is attached.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    /** Runs the main looper and hands every started intent to its service, as the system would. */
    private void pump() throws Exception {
        Host.pump(app, intent -> {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                Host.handle(intent);
            }
        });
    }

    private void advance(long millis) throws Exception {
        // Moving the looper clock by millis fires the refreshes and track ends due in that span.
        // pump then delivers whatever intents those timers started.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        pump();
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        pump();
        return activity;
    }

    private void tapRow(Activity screen, int row) throws Exception {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // No row view is needed; position and id are both the row number.
        list.performItemClick(null, row, row);
        pump();
    }

    private void contextItem(Activity screen, int group, int row) throws Exception {
        // The item id carries the row and the group id chooses the action, so contextItem(screen,
        // 14, 1) acts on row 1.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void assertPlaying(Activity screen, String title) {
        // Checks the service and the screen together: state and title on the service, and the
        // pause button shown in place of play with the title on screen.
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().getTitle());
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        assertEquals(View.GONE, visibility(screen, R.id.play));
        assertEquals(title, text(screen, R.id.track_title));
    }

    @Test
    public void tappedRowOrStartGroupPlaysTheTrackWithItsTimes() throws Exception {
        // A longer track shows the m:ss times and the updates each second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        Audio103074 first = open(Audio103074.class);
        tapRow(first, 1);
        assertPlaying(first, "Evening Chords");
        SeekBar bar = (SeekBar) first.findViewById(R.id.seekbar);
        assertEquals(61000, bar.getMax());
        assertEquals("1:01", text(first, R.id.time_total));
        advance(2500);
        // The shown time counts whole seconds, so 2500 ms reads "0:02"; progress is only required
        // to have reached 2000 ms.
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("0:02", text(first, R.id.time_current));

        Audio103129 second = open(Audio103129.class);
        // Group 14 on row 1 starts Flamenco Rain from the second screen. The times restart with
        // the new track, so 1500 ms shows "0:01".
        contextItem(second, 14, 1);
        assertPlaying(second, "Flamenco Rain");
        assertEquals("1:01", text(second, R.id.time_total));
        advance(1500);
        assertEquals("0:01", text(second, R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopClears() throws Exception {
        Audio103074 first = open(Audio103074.class);
        Audio103129 second = open(Audio103129.class);
        // The same pause, blink and resume steps run on both screens, and the second takes
        // playback over from the first.
        for (Activity screen : new Activity[] {first, second}) {
            tapRow(screen, 0);
            advance(300);
            click(screen, R.id.pause);
            int pausedAt = service.getPosition();
            assertTrue(pausedAt >= 300);
            assertEquals(PlaybackState.Paused, service.getState());
            assertEquals(View.VISIBLE, visibility(screen, R.id.play));
            // Two samples one refresh interval apart must differ, so the paused time view toggles
            // its visibility on each tick.
            advance(ActionRefresher.INTERVAL_MILLIS);
            int blink = visibility(screen, R.id.time_current);
            advance(ActionRefresher.INTERVAL_MILLIS);
            assertTrue("the time blinks while paused", blink != visibility(screen, R.id.time_current));

            click(screen, R.id.play);
            assertEquals(PlaybackState.Playing, service.getState());
            assertTrue("resumed, not restarted", service.getPosition() >= pausedAt);
            advance(ActionRefresher.INTERVAL_MILLIS * 3);
            // Three intervals after resuming the time is visible, so the blinking ends with the
            // pause.
            assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
        }

        // Stop is reached through the options menu. It resets the bar, the time and the title as
        // well as the service state.
        shadowOf(second).clickMenuItem(R.id.stop);
        pump();
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(0, ((SeekBar) second.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(second, R.id.time_current));
        assertEquals("", text(second, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(second, R.id.play));
    }

    @Test
    public void previousAndNextGoThroughTheServiceOnItsPlaylist() throws Exception {
        Audio103129 screen = open(Audio103129.class);
        tapRow(screen, 0);
        // next and prev go through the service on this screen's playlist: row 0 Slow Blues, then
        // row 1 Flamenco Rain, and back again.
        click(screen, R.id.next);
        assertPlaying(screen, "Flamenco Rain");
        click(screen, R.id.prev);
        assertPlaying(screen, "Slow Blues");
    }

    @Test
    public void previousAtTheFirstTrackStartsItAgain() throws Exception {
        Audio103074 screen = open(Audio103074.class);
        tapRow(screen, 0);
        advance(600);
        // At index 0 there is no earlier track, so prev restarts the current one; 600 ms in, the
        // position drops under 100.
        click(screen, R.id.prev);
        assertPlaying(screen, "Morning Strings");
        assertTrue("started again", service.getPosition() < 100);
    }

    @Test
    public void draggingTheSeekBarSeeksOnlyWhileThisPlaylistIsActive() throws Exception {
        Audio103129 second = open(Audio103129.class);
        tapRow(second, 0);
        Audio103074 first = open(Audio103074.class);
        tapRow(first, 0);
        SeekBar bar = (SeekBar) first.findViewById(R.id.seekbar);
        // fromUser true marks this as a drag. The first screen's playlist is the active one, so
        // the service seeks to 700 ms (within 50 ms), while this label stays "0:00".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 700, true);
        pump();
        assertEquals(700, service.getPosition(), 50);
        assertEquals("0:00", text(first, R.id.time_current));

        SeekBar other = (SeekBar) second.findViewById(R.id.seekbar);
        // The second screen no longer plays, so its drag to 61000 only sets its own label to
        // "1:01" and the service stays near 700.
        shadowOf(other).getOnSeekBarChangeListener().onProgressChanged(other, 61000, true);
        pump();
        assertEquals("the service did not seek", 700, service.getPosition(), 50);
        assertEquals("1:01", text(second, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetOnTheServiceToo() throws Exception {
        Audio103129 screen = open(Audio103129.class);
        tapRow(screen, 0);
        // One click on each indicator sets the mode on the service, not only on the screen: repeat
        // to ONE_TRACK, shuffle to SHUFFLE.
        click(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(screen, R.id.indicator_shuffle_box);
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
    }

    @Test
    public void aScreenConnectingToAPausedServiceShowsThePausedLook() throws Exception {
        ActivityController<Audio103074> gone = Robolectric.buildActivity(Audio103074.class).setup();
        pump();
        tapRow(gone.get(), 2);
        click(gone.get(), R.id.pause);
        // Destroying the first screen leaves the service paused on row 2, so the next screen must
        // take its look from the service when it connects.
        gone.pause().stop().destroy();
        pump();

        Audio103074 again = open(Audio103074.class);
        assertEquals(View.VISIBLE, visibility(again, R.id.play));
        assertEquals(View.GONE, visibility(again, R.id.pause));
        assertTrue(again.findViewById(R.id.seekbar).isEnabled());
        int blink = visibility(again, R.id.time_current);
        advance(ActionRefresher.INTERVAL_MILLIS);
        assertTrue("the time blinks", blink != visibility(again, R.id.time_current));

        Audio103129 other = open(Audio103129.class);
        // While another playlist is paused in the service, this screen keeps its seek bar
        // disabled.
        assertFalse("another playlist plays: no seeking here", other.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void contextPauseStopAndResetActOnlyOnTheCurrentTrack() throws Exception {
        Audio103129 screen = open(Audio103129.class);
        tapRow(screen, 0);
        advance(500);
        // Groups 16, 17 and 18 on row 1 change nothing, since row 0 is the current track. The same
        // groups on row 0 pause, reset the position to 0 and stop, as the asserts below show.
        contextItem(screen, 16, 1);
        contextItem(screen, 17, 1);
        contextItem(screen, 18, 1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertTrue(service.getPosition() >= 500);

        contextItem(screen, 16, 0);
        assertEquals(PlaybackState.Paused, service.getState());
        contextItem(screen, 18, 0);
        assertEquals(0, service.getPosition());
        contextItem(screen, 17, 0);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        Audio103074 screen = open(Audio103074.class);
        tapRow(screen, 2);
        // Each track lasts 1000 ms, so one second ends row 2, the last of three. With repeat off,
        // playback stops and the title clears.
        advance(1000);
        assertEquals("repeat off: the last track ends it", PlaybackState.Stopped, service.getState());
        assertEquals("", text(screen, R.id.track_title));

        // The first click sets ONE_TRACK, so the ended track plays again.
        click(screen, R.id.indicator_repeat_box);
        tapRow(screen, 2);
        advance(1000);
        assertPlaying(screen, "Night Picking");

        // After the second click the end of the last track wraps to row 0 and then goes on to row
        // 1.
        click(screen, R.id.indicator_repeat_box);
        advance(1000);
        assertPlaying(screen, "Morning Strings");
        advance(1000);
        assertPlaying(screen, "Evening Chords");
    }

    @Test
    public void shuffledTracksEndInTheShuffledOrder() throws Exception {
        Audio103074 screen = open(Audio103074.class);
        click(screen, R.id.indicator_shuffle_box);
        // Track ids are row numbers here. The order is read after the shuffle click, its first id
        // is tapped as a row, and each later track end must land on the next id in that order.
        List<Integer> order = screen.playlist.getTrackIds();
        tapRow(screen, order.get(0));
        for (int i = 1; i < order.size(); i++) {
            advance(1000);
            assertEquals(PlaybackState.Playing, service.getState());
            assertEquals(order.get(i).intValue(), screen.playlist.getCurrentIndex());
        }
        // Repeat is off, so the end of the last shuffled track stops playback.
        advance(1000);
        assertEquals(PlaybackState.Stopped, service.getState());
    }
}

/*
 * Robolectric tests of what both playlist screens share: action bar title and display options,
 * theme, background and title colours, the cache service start, the about and go-to-current-track
 * items, and the forwarding of lifecycle calls to the ad networks, plus the launcher and fallback
 * helpers. Test doubles that production code creates or calls write into the static calls list,
 * which setUp clears. Private statics of AdFallbackManager are read and set by reflection, and
 * tearDown puts firstNetwork back to null so a recording network never outlives its test.
 */
package com.brilezo.guitarinstrumental.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Static because RecordingNetwork and RunIntentTarget are reached through production code, not
     * through test fields; cleared before each test.
     */
    private static final List<String> calls = new ArrayList<>();

    /** Records the lifecycle calls AdFallbackManager forwards to its first network. */
    static class RecordingNetwork extends AdNetworkOne {
        /**
         * Only create, start and resume are overridden, so pause, stop and destroy leave no entry.
         */
        @Override
        void onCreate(Activity activity) {
            calls.add("create " + activity.getClass().getSimpleName());
        }

        @Override
        void onStart(Activity activity) {
            calls.add("start " + activity.getClass().getSimpleName());
        }

        @Override
        void onResume(Activity activity) {
            calls.add("resume " + activity.getClass().getSimpleName());
        }
    }

    /** Not an Activity: ActivityLauncher calls each of its runIntent methods. */
    public static class RunIntentTarget {
        public void runIntent(Activity activity) {
            calls.add("runIntent(Activity)");
            // Throws after recording, so the test shows a failing runIntent does not keep the
            // launcher from calling the other; reflection gives no fixed method order, hence
            // containsAll.
            throw new IllegalStateException("must not stop the other runIntent");
        }

        public void runIntent(Context context) {
            calls.add("runIntent(Context)");
        }
    }

    @Before
    public void setUp() {
        calls.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screens bind the real services, as the system would hand them over.
        Application app = RuntimeEnvironment.getApplication();
        Host.bindPlayer(app);
        Intent bindCache = new Intent(app, AudioCacheService.class);
        // Creates a real AudioCacheService and answers any bind with bindCache's component with
        // its binder, so the screens connect to a working cache service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(bindCache));
    }

    @After
    public void tearDown() throws Exception {
        // firstNetwork is static, so a RecordingNetwork left in it would record calls in later
        // tests.
        staticField("firstNetwork").set(null, null);
    }

    /**
     * Private static fields of AdFallbackManager; callers pass null as the receiver to get and set
     * them.
     */
    private static Field staticField(String name) throws Exception {
        Field field = AdFallbackManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void screenOpensWithTitledThemedActionBarBackgroundAndTitleColour() {
        Application app = RuntimeEnvironment.getApplication();
        Class<?>[] screens = { Audio103074.class, Audio103129.class };
        int[] backgrounds = { R.drawable.audio103074_background_image, R.drawable.audio103129_background_image };
        String[] titles = { "Guitar Instrumentals", "Guitar Moods" };
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            SherlockListActivity screen = Robolectric.buildActivity(
                    (Class<? extends SherlockListActivity>) screens[i]).setup().get();

            ActionBar actionBar = screen.getSupportActionBar();
            assertEquals(titles[i], actionBar.getTitle().toString());
            int shown = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
            // Masking with all three flags checks that home and title are shown and the up arrow
            // is not: with DISPLAY_HOME_AS_UP also set, the masked value would differ from shown.
            assertEquals(shown, actionBar.getDisplayOptions() & (shown | ActionBar.DISPLAY_HOME_AS_UP));
            // The two screens keep their theme in differently named fields.
            int theme = screen instanceof Audio103074 ? ((Audio103074) screen).themeIndex : ((Audio103129) screen).themeId;
            assertEquals(R.style.AppTheme, theme);

            ImageView background = (ImageView) screen.findViewById(R.id.background_image);
            assertEquals(backgrounds[i], shadowOf(background.getDrawable()).getCreatedFromResId());
            ColorDrawable frosting = (ColorDrawable) screen.findViewById(R.id.background_frosting).getBackground();
            assertEquals(0x7F333333, frosting.getColor());
            TextView trackTitle = (TextView) screen.findViewById(R.id.track_title);
            assertEquals(0xFFBEBEBE, trackTitle.getCurrentTextColor());

            // StartupHelper starts the cache service with its START action.
            boolean cacheStarted = false;
            // Drains every started service, so the next screen's check sees only its own starts;
            // the flag is OR-ed, so the START intent may come at any position.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                cacheStarted |= "com.brilezo.guitarinstrumental.af.AudioCache.action.START".equals(started.getAction())
                        && AudioCacheService.class.getName().equals(started.getComponent().getClassName());
            }
            // The screen's name labels a failure.
            assertTrue(screens[i].getSimpleName(), cacheStarted);
        }
    }

    @Test
    public void aboutItemShowsTheAboutDialogAndGoToCurrentTrackItsToast() {
        Audio103074 screen = Robolectric.buildActivity(Audio103074.class).setup().get();

        // onOptionsItemSelected takes the library's MenuItem, so the fake item is wrapped.
        assertTrue(screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.about))));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("About Guitar Instrumental", shadowOf(dialog).getTitle().toString());
        View content = shadowOf(dialog).getView();
        assertEquals("Version 1.0", text(content, R.id.app_version));
        assertEquals("Developed by Example Developer", text(content, R.id.app_developer));
        assertEquals(View.VISIBLE, content.findViewById(R.id.app_developer).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.about_separator).getVisibility());
        assertEquals("Build 4.6.2/336", text(content, R.id.build_version));
        assertEquals("Copyright 2016", text(content, R.id.copyright));

        assertTrue(screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.goto_current_track))));
        // Nothing has played yet, so there is no track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyLifecycleCallOfTheScreensReachesTheAdNetworks() throws Exception {
        // Installed before the screens are built, so their first onCreate already reaches it.
        staticField("firstNetwork").set(null, new RecordingNetwork());
        for (Class<? extends Activity> screen : List.of(Audio103074.class, Audio103129.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // setup() gives create, start and resume; this chain adds a second resume plus pause,
            // stop and destroy, which RecordingNetwork ignores, so each screen yields four
            // entries.
            controller.pause().resume().pause().stop().destroy();
        }
        assertEquals(List.of(
                "create Audio103074", "start Audio103074", "resume Audio103074", "resume Audio103074",
                "create Audio103129", "start Audio103129", "resume Audio103129", "resume Audio103129"), calls);
    }

    @Test
    public void launchIntentStartsTheIntentThroughTheLifecycleHelper() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(activity, Audio103129.class);

        // launchIntent must start exactly the intent it was given.
        ActivityLauncher.launchIntent(activity, intent);

        assertEquals(intent, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchByNameIgnoresAnUnknownClassAndRunsEveryRunIntentOfAnotherClass() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // An unknown name starts nothing and calls nothing, without throwing.
        ActivityLauncher.launchActivityByName(activity, "NoSuchScreen", "Home");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(calls.isEmpty());

        // The nested class is named in its $ form; since it is not an Activity nothing starts, and
        // both runIntent methods run although the first throws.
        ActivityLauncher.launchActivityByName(activity, "ShellTest$RunIntentTarget", "Home");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, calls.size());
        assertTrue(calls.containsAll(List.of("runIntent(Activity)", "runIntent(Context)")));
    }

    @Test
    public void fallbackIndexRisesPerShowWithAViewAndResetsToZero() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field index = staticField("currentFallbackIndex");
        AdFallbackManager manager = new AdFallbackManager();
        View adView = new FrameLayout(activity);

        // Reset first, as the index is static and earlier tests may have moved it.
        manager.resetFallbackIndex();
        // A null view leaves the index at 0: only shows with a view are counted.
        manager.showNextFallbackNetwork(activity, null);
        assertEquals(0, index.getInt(null));
        // Each show with a view raises the index by one, reaching 11 after eleven shows without
        // wrapping.
        for (int shown = 1; shown <= 11; shown++) {
            manager.showNextFallbackNetwork(activity, adView);
            assertEquals(shown, index.getInt(null));
        }
        // With fallback enabled no index picks LeadBolt, so it is never created.
        assertNull(staticField("leadBoltNetwork").get(null));

        // Reset returns the index to 0, and counting starts again from 1.
        manager.resetFallbackIndex();
        assertEquals(0, index.getInt(null));
        manager.showNextFallbackNetwork(activity, adView);
        assertEquals(1, index.getInt(null));
    }
}

/*
 * Launches HomeActivity under Robolectric and waits for its entry icons to arrive from a
 * background thread. It then checks for two entries, each with an icon and its title, and that
 * tapping the second starts Audio103129 with the clear-top flag.
 */
package com.brilezo.guitarinstrumental.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Runs the main looper until the icon thread has delivered every icon. */
    static void awaitIcons(ViewGroup entries) throws InterruptedException {
        // Polls at most 200 times with a 10 ms sleep, about two seconds. On timeout it returns
        // quietly, leaving the test's own icon asserts to fail.
        for (int tries = 0; tries < 200; tries++) {
            // Idling the main looper runs any icon deliveries the worker thread has posted since
            // the last pass.
            ShadowLooper.idleMainLooper();
            boolean all = true;
            for (int i = 0; i < entries.getChildCount(); i++) {
                all &= ((ImageView) ((ViewGroup) entries.getChildAt(i)).getChildAt(0)).getDrawable() != null;
            }
            if (all) return;
            Thread.sleep(10);
        }
    }

    @Test
    public void launcherShowsBothScreensWithIconsAndOpensTheTappedOne() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup entries = (ViewGroup) home.findViewById(android.R.id.content);
        // The content root's first child is the list of entries; each entry holds its icon at
        // index 0 and its title at index 1.
        entries = (ViewGroup) entries.getChildAt(0);
        awaitIcons(entries);

        assertEquals(2, entries.getChildCount());
        String[] titles = { "Guitar Instrumentals", "Guitar Moods" };
        for (int i = 0; i < 2; i++) {
            ViewGroup entry = (ViewGroup) entries.getChildAt(i);
            ImageView icon = (ImageView) entry.getChildAt(0);
            assertNotNull("icon " + i, icon.getDrawable());
            assertNull("a delivered icon clears its tag", icon.getTag());
            assertEquals(titles[i], ((TextView) entry.getChildAt(1)).getText().toString());
        }

        entries.getChildAt(1).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio103129.class.getName(), started.getComponent().getClassName());
        // Masking keeps the check true whatever other flags the launcher adds.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}

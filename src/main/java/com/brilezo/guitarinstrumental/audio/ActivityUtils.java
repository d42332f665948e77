/*
 * Static helpers the screens share. getThemeId reads the manifest theme, which applyTheme and
 * updateActionBar use to title the action bar and copy the theme's action bar background onto it.
 * handleOptionsItem maps the About item to ABOUT_DIALOG. A theme id of 0 makes updateActionBar do
 * nothing, so a screen missing from the manifest keeps its default background.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

// 画面のテーマ、アクションバー、共通メニューを扱う
final class ActivityUtils {
    /** The dialog id that the screens' onCreateDialog builds with AboutDialogFactory. */
    static final int ABOUT_DIALOG = 0;

    /**
     * The activity's theme as the manifest gives it (the application's when the activity has
     * none), or 0 when the activity is not in the manifest.
     */
    static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The application's label, the title shared when a screen has nothing else to share. */
    static String getAppTitle(Activity activity, int themeId) {
        // themeId is not used; the label is the same for every theme.
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /**
     * @param displayOptions ActionBar.DISPLAY_* flags, as AudioHelper.forScreen gives them.
     */
    static void setUpActionBar(ActionBar actionBar, boolean homeAsUp, int displayOptions) {
        actionBar.setDisplayOptions(displayOptions);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Titles the action bar with the screen's title and gives it the theme's background. */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        actionBar.setTitle(activity.getTitle());
        updateActionBar(actionBar, themeId);
    }

    /** Sets the background of the theme's action bar style, when the theme has one. */
    static void updateActionBar(ActionBar actionBar, int themeId) {
        if (actionBar == null || themeId == 0) {
            return;
        }
        // Wrapping the action bar's themed context in themeId makes actionBarStyle resolve against
        // this theme rather than the context's own.
        Context themed = new ContextThemeWrapper(actionBar.getThemedContext(), themeId);
        // Reads android:background from the style that the theme's actionBarStyle points to; the
        // drawable is taken out before recycle because the array must not be used afterwards.
        TypedArray style = themed.obtainStyledAttributes(null, new int[] {android.R.attr.background},
                android.R.attr.actionBarStyle, 0);
        Drawable background = style.getDrawable(0);
        style.recycle();
        // A style with no background leaves the current one in place.
        if (background != null) {
            actionBar.setBackgroundDrawable(background);
        }
    }

    /** Handles the items of default_options_menu: "About" shows the about dialog. */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(ABOUT_DIALOG);
            return true;
        }
        // Returning false lets the caller handle other items itself.
        return false;
    }
}

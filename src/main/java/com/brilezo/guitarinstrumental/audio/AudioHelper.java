/*
 * Maps a kind of screen to ActionBarSherlock display flags, returning the home icon and title
 * flags together for every kind.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

// 画面の種類ごとのアクションバーの表示形式
final class AudioHelper {
    /**
     * The action bar display options of a kind of screen; the playlist screens ask for "list":
     * the home icon and the title.
     */
    int forScreen(Context context, String screen) {
        return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
    }
}

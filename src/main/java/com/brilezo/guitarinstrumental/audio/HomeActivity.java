/*
 * Builds the launcher screen in code: a vertical list with one row per entry of the parallel
 * SCREENS and TITLES arrays, each row an icon and a title. Every icon request is queued on one
 * shared IconLoader before its thread starts. Each row carries its screen name as a tag, which
 * onClick reads to open that screen.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher: one entry per playlist screen, its icon from R.array.activity_000_icons loaded
 * through IconLoader. A tap opens the screen by name.
 */
public class HomeActivity extends Activity implements View.OnClickListener {

    /**
     * Parallel to TITLES: row i pairs SCREENS[i] with TITLES[i], so both arrays must keep the same
     * length and order.
     */
    private static final String[] SCREENS = { "Audio103074", "Audio103129" };
    private static final int[] TITLES = { R.string.audio103074_title, R.string.audio103129_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout entries = new LinearLayout(this);
        entries.setOrientation(LinearLayout.VERTICAL);
        IconLoader loader = new IconLoader(new LruDrawableCache(this), this);
        for (int i = 0; i < SCREENS.length; i++) {
            ImageView icon = new ImageView(this);
            // SoftImageTarget delivers only to a view still tagged with the icon's index.
            icon.setTag(Integer.valueOf(i));
            // The index i ties the request to this row's icon and to the tag set on the view
            // above.
            IconLoadRequest request = new IconLoadRequest(loader, (byte) 0);
            request.index = i;
            request.target = new SoftImageTarget(icon, i);
            loader.queue.add(request);

            TextView title = new TextView(this);
            title.setText(TITLES[i]);
            title.setTextSize(20);
            title.setPadding(24, 0, 0, 0);

            LinearLayout entry = new LinearLayout(this);
            entry.setGravity(Gravity.CENTER_VERTICAL);
            entry.setPadding(24, 24, 24, 24);
            entry.setTag(SCREENS[i]);
            entry.setOnClickListener(this);
            entry.addView(icon);
            entry.addView(title);
            entries.addView(entry);
        }
        setContentView(entries);
        // Started only after every request is queued and the views are in place.
        loader.thread.start();
    }

    @Override
    public void onClick(View entry) {
        ActivityLauncher.launchActivityByName(this, (String) entry.getTag(), "HomeActivity");
    }
}

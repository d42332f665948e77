/*
 * Adapts a Playlist to a list view. The count and items come from the playlist, and each row is
 * inflated from rowLayout or recycled. The title goes in android.R.id.text1, set in bold only for
 * the current track. setPlaylist swaps the data and redraws.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one per track, showing its title, the current track in bold.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final Activity activity;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows as an empty list, so no rows are requested from it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(rowLayout, parent, false);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        title.setText(getItem(position).getTitle());
        // Both typefaces are set on every call because a recycled row may still be bold from
        // another track.
        title.setTypeface(playlist.isCurrentIndex(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return row;
    }
}

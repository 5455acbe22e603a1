/*
 * Adapts a Playlist to a list view: the count and the items come from the playlist, and each row
 * is reused or inflated from the given layout. The row at the playlist's current index is set in
 * bold. setPlaylist swaps in another playlist and refreshes the list.
 */
package com.dalteria.songs;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in a screen's row layout: the title, and the description below it; the current
 * track in bold.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Activity activity;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Activity activity, Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows as an empty list.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow a track when a different playlist is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout must hold TextViews with the ids android.R.id.text1 and
        // android.R.id.text2.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(rowLayout, parent, false);
        AudioItem item = getItem(position);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        title.setText(item.getTitle());
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        return row;
    }
}

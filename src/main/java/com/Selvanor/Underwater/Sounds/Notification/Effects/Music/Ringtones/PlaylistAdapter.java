/*
 * Feeds a RecyclerView with one TextView row per playlist track, showing each title and marking
 * the current track in bold on a highlight colour. The playlist can be swapped at any time through
 * setPlaylist, which redraws every row; with no playlist the list is empty. Taps and long presses
 * on a row go to the two listeners with the row's adapter position, so the owner decides what
 * playing a track or building its menu means.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks by title, the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;

    private final TrackClickListener clickListener;

    private final TrackContextMenuListener contextMenuListener;

    /**
     * May be null; then getItemCount reports 0 and getItem returns null, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list is redrawn because nothing tells which rows differ between the old and
        // the new playlist.
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The row layout's root must be a TextView or the cast fails; attachToRoot is false
        // because the RecyclerView adds the row itself.
        return new TrackHolder((TextView)LayoutInflater.from(this.context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = this.getItem(position);
        // The playlist is non-null here, since with none no row is bound.
        boolean current = this.playlist.isCurrentTrack(position);
        holder.titleView.setText(item != null ? item.title : "");
        // Rows are reused, so both branches must set typeface and background; a background of 0 is
        // transparent and clears a highlight left from another track.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.titleView.setBackgroundColor(current ? ContextCompat.getColor(this.context, R.color.current_track) : 0);
    }

    /**
     * One row: a tap plays the track, a long press opens its context menu.
     */
    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;

        TrackHolder(TextView titleView)
        {
            super(titleView);
            this.titleView = titleView;
            titleView.setOnClickListener(this);
            titleView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at click time, so it follows inserts and removals; it is
            // RecyclerView.NO_POSITION (-1) while the row is not bound to a position.
            PlaylistAdapter.this.clickListener.onTrackClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            PlaylistAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, this.getAdapterPosition());
        }
    }
}

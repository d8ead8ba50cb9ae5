/*
 * Binds each track of the current playlist to a row and passes taps and context-menu requests, by
 * adapter position, to two listeners the caller supplies. The status text is looked up by the
 * ordinal of the playlist's playback state in a string-array resource, so that array needs one
 * word per state, in enum order. setPlaylist swaps the whole data set and redraws every row.
 */
package com.music.tulsikumarsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title and description; the current track's row also shows the
 * playlist's playback state. A tap plays the track; a long press opens the row's context menu,
 * which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface PlaylistAdapterTrackListener
    {
        void onTrackClicked(int position);
    }

    public interface PlaylistAdapterMenuListener
    {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistAdapterTrackListener trackListener;
    private final PlaylistAdapterMenuListener menuListener;
    private Playlist playlist;
    /**
     * A word for each AudioService.PlaybackState, in its order.
     */
    private final String[] stateWords;

    public PlaylistAdapter(Context context, PlaylistAdapterTrackListener trackListener,
                           PlaylistAdapterMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.trackListener = trackListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.stateWords = context.getResources().getStringArray(R.array.playback_states);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        // Null when there is no playlist or the position is out of range.
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // With no playlist the list has no rows, so onBindViewHolder is not reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        final AudioItem item = playlist.itemAt(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Rows other than the current one get empty text, which clears a recycled holder that
        // showed a state before.
        holder.state.setText(playlist.isCurrentIndex(position) ? stateWords[playlist.playbackState.ordinal()] : "");
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.track_name);
            description = (TextView) view.findViewById(R.id.track_description);
            state = (TextView) view.findViewById(R.id.track_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a layout is pending,
            // so the listener can receive -1 and must check it.
            trackListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            // Receives the same position as a tap, including -1 during a pending layout.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}

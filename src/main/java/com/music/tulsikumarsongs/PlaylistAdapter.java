package com.music.tulsikumarsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title and description. A tap plays the track; a long press opens the
 * row's context menu, which the menu listener fills.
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

    public PlaylistAdapter(Context context, PlaylistAdapterTrackListener trackListener,
                           PlaylistAdapterMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.trackListener = trackListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount()
    {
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
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.track_name);
            description = (TextView) view.findViewById(R.id.track_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            trackListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}

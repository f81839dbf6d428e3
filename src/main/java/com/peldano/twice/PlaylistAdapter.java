/*
 * Binds a Playlist to a RecyclerView, inflating one row per track from the given layout id and
 * filling in the title, the description and a play-state icon. Row taps and context-menu requests
 * go to the two listeners along with the row's adapter position. setPlaylist swaps the data and
 * redraws every row. While the playlist is null, the list shows no rows and getItem returns null.
 */
package com.peldano.twice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout: title, description, and on
 * the current row a mark that shows whether it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemClickListener {

        void onItemClick(int position);
    }

    public interface PlaylistContextMenuListener {

        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the three row views once for each inflated row, so binding does not search the view
     * tree again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(final View row) {
            super(row);
            this.title = row.findViewById(R.id.row_title);
            this.description = row.findViewById(R.id.row_description);
            this.state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain views with the ids row_title,
     * row_description and row_state.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final PlaylistItemClickListener clickListener,
        final PlaylistContextMenuListener menuListener, final Playlist playlist,
        final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(final int position) {
        return (this.playlist != null ? this.playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null ? this.playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated with attachToRoot set to false because RecyclerView attaches the row itself.
        final RowHolder holder =
            new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The position is read when the tap happens rather than captured here, because a
                // holder is reused for different rows.
                PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view,
                final ContextMenu.ContextMenuInfo menuInfo) {
                PlaylistAdapter.this.menuListener.onCreateContextMenu(menu,
                    holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // This is only called for positions below getItemCount, so playlist is non-null here.
        final AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description takes no space, so the title stands alone.
        holder.description.setVisibility(
            (item.description != null) && (item.description.length() > 0) ? View.VISIBLE
                : View.GONE);
        final boolean current = this.playlist.isCurrent(position);
        holder.itemView.setSelected(current);
        final AudioService.PlayerState state = this.playlist.playerState;
        // The icon shows only on the current row and only while not Stopped: Paused gives the
        // pause icon, and any other state gives the play icon.
        if (current && (state != AudioService.PlayerState.Stopped)) {
            holder.state.setImageResource(state == AudioService.PlayerState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the icon's space so rows line up, and it clears an
            // icon left by an earlier bind of a reused holder.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}

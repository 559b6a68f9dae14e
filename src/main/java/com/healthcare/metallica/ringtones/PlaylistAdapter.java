/*
 * Shows the tracks of a Playlist in a RecyclerView, one row per item, inflating each row from the
 * layout id it is given. Binding fills a row with the item's title and description, and marks the
 * row at the playlist's current index as activated and bold. Taps and context-menu requests on a
 * row pass the row's adapter position to the two listeners. A null playlist yields no rows, and
 * setPlaylist replaces the list and redraws every row.
 */
package com.healthcare.metallica.ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks, one row each, and passes taps and context menus on to the screen. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /** Told which row was tapped */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /** Builds the context menu of a row */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final TrackClickListener clickListener;

    private final TrackContextMenuListener contextMenuListener;

    private final int rowLayout;

    private Playlist playlist;

    public PlaylistAdapter(
            Context context,
            TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener,
            Playlist playlist,
            int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so every row is redrawn rather than only the ones that
        // changed.
        notifyDataSetChanged();
    }

    /** The item at a position, null when there is none. */
    public AudioItem getItemAt(int position) {
        // Playlist.getItem checks the range, so an out-of-range position gives null here as well.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItemAt(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The playlist is non-null here, because rows exist only when getItemCount counts them
        // from a playlist.
        boolean current = position == playlist.getCurrentIndex();
        // Both the activated state and the typeface are set on every bind, because a recycled
        // holder keeps them from the row it showed before; a reused row would otherwise stay bold.
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** Views of one row */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        final TextView description;

        TrackHolder(View view) {
            super(view);
            // The row layout must contain TextViews with the ids title and description.
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // While a layout is pending, getAdapterPosition can return RecyclerView.NO_POSITION
            // (-1), and it is passed on as is; Playlist.getItem returns null for it.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

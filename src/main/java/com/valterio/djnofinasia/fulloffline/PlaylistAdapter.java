/*
 * Binds a Playlist to RecyclerView rows: the item count and each row's track come from the
 * playlist, and a row is marked current by comparing its position with the playlist's cursor and
 * reading its playerState. The adapter does not watch the playlist, so rows change only when
 * notified, and setPlaylist notifies a full refresh. Each RowHolder passes taps and context-menu
 * creation to the listeners with its adapter position, and both listeners may be null.
 */
package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description of each track. The playlist's current track is shown
 * in bold with an icon for the playlist's player state (play while playing or preparing, pause
 * while paused). A tap goes to the ItemClickListener, a long press opens a context menu that the
 * ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, which shows an empty list; the adapter reads it on every bind.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, since the new playlist's size, tracks and current index may all
        // differ.
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or for a position outside it.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the row's layout params, and attachToRoot is false because the
        // RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // With no cursor (current index -1), no row is current; a null item is never current.
        boolean current = item != null && position == playlist.currentIndex();
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than empty text, so a row without a description takes no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // The activated state lets a state-list background mark the current row.
        holder.itemView.setActivated(current);
        // 0 means no icon: a current track in any other state, such as Stopped, gets none.
        int icon = 0;
        if (current) {
            switch (playlist.playerState) {
                case Playing:
                case Preparing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (icon != 0) {
            holder.state.setImageResource(icon);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so the image is cleared, or a reused row would keep another
            // row's icon; INVISIBLE keeps the space so titles stay aligned.
            holder.state.setImageDrawable(null);
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and it is passed on unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // Gets the same position as a tap, including NO_POSITION during a data change.
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

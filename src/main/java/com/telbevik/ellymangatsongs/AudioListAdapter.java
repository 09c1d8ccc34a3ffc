/*
 * Adapts a Playlist, which may be null (an empty list), to a RecyclerView. Row count and contents
 * come from the playlist. Click and long-press listeners are attached once per created row and
 * look up the holder's adapter position when the event fires, so reused rows report the right
 * index. setPlaylist redraws every row. The current-track mark is read on each bind, so a new
 * current track shows only once the rows are bound again.
 */
package com.telbevik.ellymangatsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked. A tap selects the
 * track and a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Told when a track is tapped.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int trackIndex);
    }

    /**
     * Fills the context menu of a long-pressed track.
     */
    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private Playlist playlist;
    private final int rowLayoutResId;   /// Row layout with the ids title and description.

    public AudioListAdapter(Context context, TrackSelectListener selectListener,
            TrackMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Shows another playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns the track at the position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed
        // only for layout params.
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        final ViewHolder holder = new ViewHolder(row);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. It is NO_POSITION while the row is being
                // removed or the data changed without a new layout, and such taps are dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    selectListener.onTrackSelected(position);
                }
            }
        });

        // A long press shows the row's context menu; the chosen entry reaches the activity's
        // onContextItemSelected.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position check as for taps: no menu entries are added for a row without a
                // position.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item leaves both text views empty instead of failing.
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");

        // The current track is selected and has a bold title.
        boolean current = playlist.isCurrentIndex(position);
        // The selected flag feeds the row's drawable state, alongside the bold title.
        holder.itemView.setSelected(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Holds the two text views found once per row, so binding does not search the row each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            // The row layout must have views with the ids title and description, or these are null
            // and binding fails.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }
}

/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read whichever playlist is
 * current, giving zero rows and null items while it is null. onCreateViewHolder inflates the given
 * row layout into a RowHolder, and onBindViewHolder fills the title, the play-state icon and the
 * offline label from the playlist's current index, its three state fields and the optional cache
 * source. Each RowHolder registers itself as its row's click and context-menu listener and passes
 * its adapter position to the first method of the matching listener chain. setPlaylist and
 * setCacheSource replace their field and call notifyDataSetChanged, so every visible row is bound
 * again.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen. Each row (the screen's own row layout) shows a track's title,
 * whether it is the playlist's current track and playing or paused, and, when the adapter has a
 * cache source, whether the track is kept offline (its cache state, with the progress while it
 * downloads). A tap goes to the screen's ItemClickListener and a long press builds the screen's
 * context menu through its ContextMenuListener, both with the row's position.
 * The adapter is created once; later the screens only swap its playlist.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * A row was tapped. The screens implement this under one of the names below, so each name
     * passes the call on to the next one and the screen's own method ends the chain.
     */
    public interface ItemClickListener {
        /**
         * The adapter only ever calls this method. Because each default passes the call to the
         * next, a screen that overrides any one method of the chain receives the tap. A screen
         * that overrides none reaches the empty onEpisodeSelected, and the tap has no effect.
         */
        default void onItemClick(int position) {
            onTrackSelected(position);
        }

        default void onTrackSelected(int position) {
            openEpisode(position);
        }

        default void openEpisode(int position) {
            onTrackClick(position);
        }

        default void onTrackClick(int position) {
            onItemClicked(position);
        }

        default void onItemClicked(int position) {
            onTrackClicked(position);
        }

        default void onTrackClicked(int position) {
            onItemSelected(position);
        }

        default void onItemSelected(int position) {
            onPlaylistItemPlay(position);
        }

        default void onPlaylistItemPlay(int position) {
            onPlaylistItemClick(position);
        }

        default void onPlaylistItemClick(int position) {
            openEpisodeAt(position);
        }

        default void openEpisodeAt(int position) {
            onPlay(position);
        }

        default void onPlay(int position) {
            onEpisodeSelected(position);
        }

        /**
         * Last link of the chain: its body is empty, so it does nothing unless a screen overrides
         * it or an earlier link.
         */
        default void onEpisodeSelected(int position) {
        }
    }

    /**
     * A row's context menu is being built: the screen adds its items. As with ItemClickListener,
     * each name passes the call on until it reaches the screen's own method.
     */
    public interface ContextMenuListener {
        /**
         * The adapter only ever calls this method, and it travels down the chain like
         * ItemClickListener. If a screen overrides no method, the call ends at the empty onContext
         * and the menu gets no items.
         */
        default void onCreateItemContextMenu(ContextMenu menu, int position) {
            onCreateContextMenu(menu, position);
        }

        default void onCreateContextMenu(ContextMenu menu, int position) {
            onCreateTrackMenu(menu, position);
        }

        default void onCreateTrackMenu(ContextMenu menu, int position) {
            onCreateTrackContextMenu(menu, position);
        }

        default void onCreateTrackContextMenu(ContextMenu menu, int position) {
            populateContextMenu(menu, position);
        }

        default void populateContextMenu(ContextMenu menu, int position) {
            buildContextMenu(menu, position);
        }

        default void buildContextMenu(ContextMenu menu, int position) {
            onTrackContextMenu(menu, position);
        }

        default void onTrackContextMenu(ContextMenu menu, int position) {
            onContextMenu(menu, position);
        }

        default void onContextMenu(ContextMenu menu, int position) {
            populateTrackMenuForItem(menu, position);
        }

        default void populateTrackMenuForItem(ContextMenu menu, int position) {
            populateTrackMenu(menu, position);
        }

        default void populateTrackMenu(ContextMenu menu, int position) {
            populateItemContextMenu(menu, position);
        }

        default void populateItemContextMenu(ContextMenu menu, int position) {
            onTrackMenuCreate(menu, position);
        }

        default void onTrackMenuCreate(ContextMenu menu, int position) {
            onTrackMenu(menu, position);
        }

        default void onTrackMenu(ContextMenu menu, int position) {
            onPrepareContextMenu(menu, position);
        }

        default void onPrepareContextMenu(ContextMenu menu, int position) {
            onPlaylistContextMenu(menu, position);
        }

        default void onPlaylistContextMenu(ContextMenu menu, int position) {
            onItemContextMenu(menu, position);
        }

        default void onItemContextMenu(ContextMenu menu, int position) {
            onCreateItemMenu(menu, position);
        }

        default void onCreateItemMenu(ContextMenu menu, int position) {
            onContextMenuCreate(menu, position);
        }

        default void onContextMenuCreate(ContextMenu menu, int position) {
            onBuildTrackMenu(menu, position);
        }

        default void onBuildTrackMenu(ContextMenu menu, int position) {
            createTrackMenu(menu, position);
        }

        default void createTrackMenu(ContextMenu menu, int position) {
            buildTrackMenu(menu, position);
        }

        default void buildTrackMenu(ContextMenu menu, int position) {
            onContext(menu, position);
        }

        default void onContext(ContextMenu menu, int position) {
        }
    }

    /**
     * Adds nothing to ItemClickListener, so a screen implementing it gets the same chain and can
     * be passed to the constructors.
     */
    public interface OnItemClickListener extends ItemClickListener {
    }

    public interface OnItemContextMenuListener extends ContextMenuListener {
    }

    public interface TrackMenuListener extends ContextMenuListener {
    }

    /** Marker interfaces some screens implement; the adapter places no ads. */
    public interface AdLoadListener {
    }

    public interface AdStateListener {
    }

    /**
     * Used to inflate rows and to get the cache state labels.
     */
    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain row_title, row_play_state and
     * row_offline_state, because RowHolder casts each of them without a null check.
     */
    private final int rowLayout;
    /**
     * May be null: the adapter then shows no rows, and getItem returns null.
     */
    private Playlist playlist;
    /**
     * May be null: every row then hides its offline label.
     */
    private AdLoader cacheSource;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        // Passes a null cache source, so rows show no offline state until setCacheSource is
        // called.
        this(context, itemClickListener, contextMenuListener, playlist, null, rowLayout);
    }

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, AdLoader cacheSource, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Both the row count and every row's content may change, so the whole data set is reported
        // as changed.
        notifyDataSetChanged();
    }

    /** The source of the rows' offline state (the AudioCacheService), or null for none. */
    public void setCacheSource(AdLoader cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when there is no playlist; onBindViewHolder then skips the row.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the root's layout parameters are resolved.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // A recycled holder skipped here keeps the title, icon and label of its previous
            // binding.
            return;
        }
        holder.title.setText(item.title);

        // An icon appears only on the current index, and only while at least one state field is
        // not Stopped. For example, with current index 3, playbackState Paused and the other two
        // Stopped, row 3 shows the paused icon and every other row shows none.
        if (playlist.getCurrentIndex() == position && !isStopped(playlist)) {
            holder.playState.setImageResource(isPlaying(playlist)
                    ? R.drawable.ic_row_playing : R.drawable.ic_row_paused);
            holder.playState.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space in the layout, so a row's layout does
            // not shift when it becomes current.
            holder.playState.setVisibility(View.INVISIBLE);
        }

        // A missing cache source is treated like the NONE state.
        CacheItem.CacheState cacheState = cacheSource != null ? cacheSource.getStatus(item.uri) : null;
        if (cacheState == null || cacheState == CacheItem.CacheState.NONE) {
            // GONE also removes the label's space, so a row with no offline state has no empty
            // gap.
            holder.offlineState.setVisibility(View.GONE);
        } else {
            String text = cacheState.getLabel(context);
            if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                // Only a downloading track gets the progress appended after its label and a space;
                // a progress of 42 adds " 42%".
                text += " " + cacheSource.getProgress(item.uri) + "%";
            }
            holder.offlineState.setText(text);
            holder.offlineState.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The screens copy the service's state into the playlist, each under one of its three names
     * (the other two keep their Stopped default), and the service keeps all three current, so the
     * current row plays when any of them does.
     */
    private static boolean isPlaying(Playlist playlist) {
        // The state counts as playing if any one field is Playing or Preparing. For example,
        // playerState Preparing with the other two Stopped gives true, so the playing icon shows.
        return isPlaying(playlist.playbackState) || isPlaying(playlist.playerState) || isPlaying(playlist.state);
    }

    private static boolean isPlaying(AudioService.PlaybackState state) {
        // Preparing counts as playing, so the row shows the playing icon from the moment playback
        // starts loading.
        return state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
    }

    private static boolean isStopped(Playlist playlist) {
        AudioService.PlaybackState stopped = AudioService.PlaybackState.Stopped;
        // True only when all three fields are Stopped; a single Paused or Playing field keeps the
        // current row's icon visible.
        return playlist.playbackState == stopped && playlist.playerState == stopped && playlist.state == stopped;
    }

    /**
     * Inner (non-static) class, so its handlers can reach the adapter's listener fields.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final ImageView playState;
        final TextView offlineState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            playState = (ImageView) row.findViewById(R.id.row_play_state);
            offlineState = (TextView) row.findViewById(R.id.row_offline_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION for a row that is being removed or that has
            // not been laid out again since a data change; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                // Same guard as onClick: with no valid position or no listener, the menu gets no
                // items from the screen.
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}

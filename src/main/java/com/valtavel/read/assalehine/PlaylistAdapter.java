/*
 * Shows a playlist as a RecyclerView list, one row per item with its title and a state label.
 * Binding reads the current index and player state from the playlist and the cache status from the
 * shared audio cache, then joins them into one label. `setPlaylist` swaps the data and redraws
 * every row. Each row's holder sends taps and context-menu requests to the two listeners as
 * adapter positions.
 */
package com.valtavel.read.assalehine;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row per playlist item with its title and its state (current track, playing
 * or paused, cache state). A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null, in which case the list is empty and `getItem` returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
                           final ContextMenuListener contextMenuListener, final Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * `notifyDataSetChanged` rebinds every row, so a new player state or cache status reaches the
     * screen only when this is called. Passing null clears the list.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    public Object getItem(final int position) {
        return this.playlist == null ? null : this.playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return this.playlist == null ? 0 : this.playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(this.context).inflate(R.layout.audio_playlist_row, parent, false);
        return new ViewHolder(view);
    }

    /**
     * `playlist` is used without a null check because `getItemCount` returns 0 when it is null, so
     * RecyclerView never binds in that case.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = this.playlist.getItem(position);
        // A null or empty title falls back to the raw uri, so a row is never blank.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        String state = "";
        // Only the current row gets a player label (playing, paused or plain current); other rows
        // start empty and can show just the cache label.
        if (this.playlist.isCurrentIndex(position)) {
            if (this.playlist.playerState == AudioService.State.Playing) {
                state = this.context.getString(R.string.playlist_row_playing);
            } else if (this.playlist.playerState == AudioService.State.Paused) {
                state = this.context.getString(R.string.playlist_row_paused);
            } else {
                state = this.context.getString(R.string.playlist_row_current);
            }
        }
        final String cacheState = this.cacheLabel(item.uri);
        // If both labels resolve to identical text, it is shown once. Otherwise they are joined,
        // e.g. player label P and cache label C give "P · C". A row that is not current shows just
        // C.
        if (cacheState != null && !cacheState.equals(state)) {
            state = state.length() > 0 ? state + " · " + cacheState : cacheState;
        }
        holder.state.setText(state);
        // GONE rather than INVISIBLE, so rows with no label collapse to the title alone.
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
        // The activated flag marks the current row independently of the text label, so it stays
        // set even when no label is shown.
        holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
    }

    /**
     * The label of the track's record in the cache the activity makes active, or null when it
     * has none.
     */
    private String cacheLabel(final String uri) {
        // Looked up on every bind, so each redraw reflects the latest cache status. A cache that
        // is not loaded yields null and no label.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || uri == null) {
            return null;
        }
        final CacheItem cacheItem = cache.getItem(uri);
        if (cacheItem == null || cacheItem.status == null) {
            return null;
        }
        final int label;
        // Status values not listed here return null, so the row shows no cache text for them.
        switch (cacheItem.status) {
            case READY: {
                label = R.string.playlist_cache_ready;
                break;
            }
            case QUEUED: {
                label = R.string.playlist_cache_queued;
                break;
            }
            case DOWNLOADING: {
                label = R.string.playlist_cache_downloading;
                break;
            }
            case DOWNLOADED: {
                label = R.string.playlist_cache_downloaded;
                break;
            }
            case PLAYING: {
                label = R.string.playlist_cache_playing;
                break;
            }
            case STREAMING: {
                label = R.string.playlist_cache_streaming;
                break;
            }
            case PAUSED: {
                label = R.string.playlist_cache_paused;
                break;
            }
            case STOPPED: {
                label = R.string.playlist_cache_stopped;
                break;
            }
            case CANCELLED: {
                label = R.string.playlist_cache_cancelled;
                break;
            }
            case ERROR: {
                label = R.string.playlist_cache_error;
                break;
            }
            default: {
                return null;
            }
        }
        return this.context.getString(label);
    }

    /**
     * An inner class so that its click handlers can reach the adapter's listeners. Both listeners
     * are called without null checks and must be non-null.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(final View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.playlist_row_title);
            this.state = (TextView) itemView.findViewById(R.id.playlist_row_state);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The position is read at click time, so it follows later inserts or removals.
                    // It can be RecyclerView.NO_POSITION (-1) while the row is being removed, and
                    // it is passed on as is.
                    PlaylistAdapter.this.itemClickListener.onItemClick(ViewHolder.this.getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(final ContextMenu menu, final View view,
                                                final ContextMenu.ContextMenuInfo menuInfo) {
                    PlaylistAdapter.this.contextMenuListener.onCreateContextMenu(menu, ViewHolder.this.getAdapterPosition());
                }
            });
        }
    }
}

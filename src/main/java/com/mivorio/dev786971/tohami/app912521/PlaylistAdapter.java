/*
 * Binds each playlist entry to a row that shows its title and one status line. The status comes
 * from the player state when the row is the current track, and otherwise from the download cache
 * entry. That entry is looked up on every bind through AudioCacheService.getMap with
 * CACHE_FILE_NAME, so the adapter holds no cache state of its own. Taps and long presses hand the
 * row's adapter position to the screen's listeners. On a long press the screen fills the menu
 * first, then addCommands appends only the commands the row's state allows.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the screen's playlist: the title, and under it the row's playback or download state.
 * A tap plays the row; a long press opens the context menu that the screen fills, to which the
 * adapter adds the download and playback commands (groups 11 to 19) that the row's state allows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /**
     * The cache file that the screen makes current in the cache service.
     */
    static final String CACHE_FILE_NAME = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Package-private and read by ViewHolder; may be null, in which case getItemCount reports no
     * rows, so onBindViewHolder is not reached without a playlist.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
        Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Redraws every row, since the new playlist may differ in size and order and no finer change
     * is reported.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item gives an empty title and a null cache entry, so its status then depends only
        // on the player state.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.status.setText(getStatusText(position, getCacheItem(item)));
        // Set on every bind, true or false, because holders are reused and a recycled row must
        // lose the mark of an earlier current track.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    /**
     * Null when no map is loaded for the cache file, when the item is null, or when the map has no
     * entry for its uri; contains is checked before getItem.
     */
    private CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE_NAME);
        return map != null && item != null && map.contains(item.uri) ? map.getItem(item.uri) : null;
    }

    private String getStatusText(int position, CacheItem cacheItem) {
        // Player state outranks cache state: a current row that is playing and also cached shows
        // playing, while a current row that is stopped falls through to its cache text.
        if (playlist.isCurrent(position)) {
            if (playlist.playerState == AudioService.PlaybackState.Playing
                || playlist.playerState == AudioService.PlaybackState.Preparing) {
                return context.getString(R.string.row_status_playing);
            }

            if (playlist.playerState == AudioService.PlaybackState.Paused) {
                return context.getString(R.string.row_status_paused);
            }
        }

        if (cacheItem == null) {
            return "";
        }

        // The local flag outranks the status, so a row with a file on disk shows cached even if
        // its status is ERROR.
        if (cacheItem.local) {
            return context.getString(R.string.row_status_cached);
        }

        switch (cacheItem.status) {
            case QUEUED:
                return context.getString(R.string.row_status_queued);
            case DOWNLOADING:
                return context.getString(R.string.row_status_downloading);
            case ERROR:
                return context.getString(R.string.row_status_error);
            case CANCELLED:
                return context.getString(R.string.row_status_cancelled);
            // Statuses without their own text, such as NONE or DOWNLOADED without the local flag,
            // leave the line empty.
            default:
                return "";
        }
    }

    /**
     * Adds groups 11 to 19 with the row index as item id, as onContextItemSelected reads them.
     */
    private void addCommands(ContextMenu menu, int index) {
        AudioItem item = playlist.getItem(index);

        // With no item the menu keeps only the screen's own entries.
        if (item == null) {
            return;
        }

        CacheItem cacheItem = getCacheItem(item);
        // A queued entry counts as downloading, so neither download command is offered again and
        // cancel (13) appears instead.
        boolean downloading = cacheItem != null
            && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);
        boolean cached = cacheItem != null && cacheItem.local;

        // Download is offered only for a cacheable, non-live item that is neither in progress nor
        // on disk; a cached item gets delete (19) instead.
        if (item.isCacheable() && !item.mediaType.isLive() && !downloading && !cached) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }

        if (downloading) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }

        // Rows other than the current one are treated as Stopped and always get plain play (14),
        // whatever the player is doing.
        AudioService.PlaybackState state = playlist.isCurrent(index) ? playlist.playerState : AudioService.PlaybackState.Stopped;

        // Preparing falls to the else branch and gets group 14, although its status line already
        // reads playing.
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, index, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }

        // Stop and restart appear only on the current row while it is playing or paused.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }

        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inner, non-static class so that it can reach the adapter's listeners, playlist and
     * addCommands.
     */
    class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            status = itemView.findViewById(R.id.status);
            // Listeners are set once per holder, and the position is read when the event fires, so
            // a reused holder reports the row it shows now.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the adapter's data is
            // changing and layout has not yet run; the listener receives that value unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // The screen's listener gets the index before it is checked, and its items come before
            // the adapter's.
            contextMenuListener.onCreateContextMenu(menu, index);

            // The check covers only the adapter's own commands, which read the item at the index.
            if (playlist != null && playlist.isValidIndex(index)) {
                addCommands(menu, index);
            }
        }
    }
}

package com.mivorio.dev842139.app1061805;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * RecyclerView adapter over a Playlist; one row per track, inflated from the screen's row layout
 * (R.layout.audio_list_row_audio616878 / 617099 / 617104). A row shows the track, the player
 * state of the current track, the playlist's artwork and the track's download state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** The cache table all three screens switch AudioCacheService to. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** Row tap. Implemented by the three screens. */
    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    /** Row long-press: fill the track's context menu (group id = action, item id = position). */
    public interface ContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    /** playlist may be null (no rows). */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** playlist.getItem(position), or null (no playlist / bad position). */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /** Swaps the playlist (null allowed) and calls notifyDataSetChanged(). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);
        // The position is read when the event comes: the holder may have been rebound meanwhile
        // (NO_POSITION, -1, while the list changes; the screens ignore it).
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreatePlaylistContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        // Activated rows (and their state icon's colour-state tint) mark the current track.
        holder.itemView.setActivated(current);
        AudioCacheMap cache = AudioCacheService.lookupCache(CACHE_FILENAME);
        CacheItem cached = cache != null ? cache.getItem(item.uri) : null;
        bindState(holder.state, current, cached);
        bindCacheStatus(holder, cached);

        if (!TextUtils.isEmpty(playlist.artwork)) {
            holder.artwork.setVisibility(View.VISIBLE);
            Glide.with(context).load(playlist.artwork).into(holder.artwork);
        } else {
            holder.artwork.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /** The player state for the current track, else the track's play mark in the cache, else nothing. */
    private void bindState(ImageView state, boolean current, CacheItem cached) {
        int icon = 0;
        float alpha = 1f;
        if (current) {
            switch (playlist.playerState) {
                case Playing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Preparing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    alpha = 0.5f;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (icon == 0 && cached != null) {
            switch (cached.state) {
                case PLAYING:
                case STREAMING:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case PAUSED:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (icon != 0) {
            state.setImageResource(icon);
            state.setAlpha(alpha);
            state.setVisibility(View.VISIBLE);
        } else {
            state.setVisibility(View.GONE);
        }
    }

    /** Downloading (with the progress bar), downloaded or failed; nothing for other states. */
    private void bindCacheStatus(TrackViewHolder holder, CacheItem cached) {
        int status = 0;
        boolean downloading = false;
        if (cached != null) {
            switch (cached.state) {
                case QUEUED:
                case DOWNLOADING:
                    status = R.string.status_downloading;
                    downloading = true;
                    break;
                case DOWNLOADED:
                case READY:
                    if (cached.keep) {
                        status = R.string.cache_state_downloaded;
                    }
                    break;
                case ERROR:
                    status = R.string.cache_state_error;
                    break;
                default:
                    break;
            }
        }
        holder.progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        if (status != 0) {
            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    /** Holds the row views. */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TintableImageView state;
        final AspectRatioImageView artwork;
        final TextView status;
        final ProgressBar progress;

        public TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            state = (TintableImageView) itemView.findViewById(R.id.track_row_state);
            artwork = (AspectRatioImageView) itemView.findViewById(R.id.track_row_artwork);
            status = (TextView) itemView.findViewById(R.id.track_row_status);
            progress = (ProgressBar) itemView.findViewById(R.id.track_row_progress);
        }
    }
}

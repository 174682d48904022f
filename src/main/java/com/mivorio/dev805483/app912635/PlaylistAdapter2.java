/*
 * Adds a publication date to PlaylistAdapter's rows. After the base class binds the title, play
 * state and offline state, it looks up an optional date view in the row and fills it from the
 * item's pubDate, formatted through DateParser and DateUtils when the date parses. A row layout
 * without that view binds exactly as in the base class. The many setters all forward to
 * setCacheSource, so any of them replaces the cache source and binds every row again.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast screens' list adapter: PlaylistAdapter with a cache source from the start (the
 * AudioCacheService, which may be null until it is bound), so each episode row shows its download
 * state; the row also shows the episode's publication date.
 */
public class PlaylistAdapter2 extends PlaylistAdapter {

    /**
     * The row listeners under this adapter's name.
     */
    public interface ItemClickListener extends PlaylistAdapter.ItemClickListener {
    }

    /**
     * Adds nothing to the base listener; the constructor takes the base types, so screens
     * implementing either name are accepted.
     */
    public interface ContextMenuListener extends PlaylistAdapter.ContextMenuListener {
    }

    /**
     * Marker interfaces some screens implement; the adapter places no ads.
     */
    public interface ActionCallbackOne {
    }

    public interface ActionCallbackTwo {
    }

    public PlaylistAdapter2(Context context, PlaylistAdapter.ItemClickListener itemClickListener,
            PlaylistAdapter.ContextMenuListener contextMenuListener, Playlist playlist, AdLoader cacheSource,
            int rowLayout) {
        super(context, itemClickListener, contextMenuListener, playlist, cacheSource, rowLayout);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The base fields are bound first, so the title and state are set even when no date can be
        // shown.
        super.onBindViewHolder(holder, position);
        AudioItem item = getItem(position);
        // Looked up on each bind because RowHolder keeps no date field; it is null when the row
        // layout has no row_date view.
        TextView dateView = (TextView) holder.itemView.findViewById(R.id.row_date);
        if (item == null || dateView == null) {
            return;
        }
        String date = item.pubDate;
        if (date != null && date.length() > 0) {
            // A date that does not parse is shown as it is in the feed.
            Date parsed = DateParser.parse(date);
            if (parsed != null) {
                // The result shows the date only, abbreviated in the device locale, without the
                // time of day.
                date = DateUtils.formatDateTime(dateView.getContext(), parsed.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            dateView.setText(date);
            dateView.setVisibility(View.VISIBLE);
        } else {
            // An empty or missing pubDate hides the view and removes its space from the row.
            dateView.setVisibility(View.GONE);
        }
    }

    /**
     * Every setter below calls setCacheSource, so they behave the same: they replace the cache
     * source and bind all rows again.
     */
    public void setAdLoader(AdLoader cacheSource) {
        setCacheSource(cacheSource);
    }

    public void setCacheService(AdLoader cacheSource) {
        setCacheSource(cacheSource);
    }

    public void setAudioCache(AdLoader cacheSource) {
        setCacheSource(cacheSource);
    }

    public void setCache(AdLoader cacheSource) {
        setCacheSource(cacheSource);
    }

    public void setCacheProvider(AdLoader cacheSource) {
        setCacheSource(cacheSource);
    }

    public void setLoader(AdLoader cacheSource) {
        setCacheSource(cacheSource);
    }

    public void setCacheStatus(AdLoader cacheSource) {
        setCacheSource(cacheSource);
    }

    public void setAudioCacheService(AdLoader cacheSource) {
        setCacheSource(cacheSource);
    }

    public void setCacheCallback(AdLoader cacheSource) {
        setCacheSource(cacheSource);
    }
}

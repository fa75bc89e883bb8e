/*
 * Fills channel rows from an in-memory list, using a view holder kept in the view's tag. The
 * current channel, matched by URL, is highlighted. In favorites mode the number column shows a
 * heart that toggles the favorite; otherwise it shows the channel's 1-based number. Logos load
 * through Glide, and the URL is kept in the logo's tag so a reused row showing the same logo is
 * not loaded again.
 */
package com.example.karma

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/** In-memory channel list adapter with selection highlight, favorite toggles and logos. */
class InMemoryChannelAdapter(
    private val activity: MainActivity,
    channels: ArrayList<Channel>
) : ArrayAdapter<Channel>(activity, 0, channels) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: MainActivity.InMemHolder
        // New rows are inflated once and get their holder stored in the tag; a recycled row gets
        // its holder back from that tag.
        if (convertView == null) {
            view = activity.layoutInflater.inflate(R.layout.channel_item, parent, false)
            holder = MainActivity.InMemHolder(
                view.findViewById<TextView>(R.id.channelName),
                view.findViewById<TextView>(R.id.channelNumber),
                view.findViewById<ImageView>(R.id.channelLogo)
            )
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as MainActivity.InMemHolder
        }

        // If there is no item, the row is returned without being rebound.
        val channel = getItem(position) ?: return view
        holder.name.text = channel.name

        // Highlight current
        val isSelected = channel.url == activity.currentChannel?.url
        view.setBackgroundResource(if (isSelected) R.drawable.bg_item_selected else R.drawable.bg_item_unselected)
        holder.name.setTextColor(if (isSelected) Color.BLACK else Color.WHITE)

        if (activity.favoritesMode) {
            val isFav = activity.favoriteIds.contains(channel.url)
            holder.number.text = if (isFav) "❤️" else "🤍"
            holder.number.setOnClickListener { activity.toggleFavorite(channel) }
        } else {
            // The click listener is cleared so that a recycled row does not keep a favorite toggle
            // from favorites mode.
            holder.number.text = (position + 1).toString()
            holder.number.setOnClickListener(null)
        }

        val logoUrl = channel.logo
        if (logoUrl.isNotEmpty()) {
            // The tag holds the last URL requested for this ImageView; when it matches, the load
            // is skipped to avoid reloading and flicker on rebind.
            if (holder.logo.tag != logoUrl) {
                holder.logo.tag = logoUrl
                Glide.with(activity).load(logoUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .placeholder(android.R.drawable.ic_media_play)
                    .error(android.R.drawable.ic_media_play)
                    .override(80, 80).into(holder.logo)
            }
        } else {
            // A load still pending for the row's previous channel is cancelled, so it can't paint
            // over the default icon.
            Glide.with(activity).clear(holder.logo)
            holder.logo.setImageResource(android.R.drawable.ic_media_play)
            // The tag is cleared so that a later channel with a logo never matches a stale URL and
            // always loads.
            holder.logo.tag = null
        }

        return view
    }
}

/*
 * Shows a playlist's channels in a list by reading them from ChannelsDatabase one page of 100 rows
 * at a time instead of all at once. The row count comes from a separate count query chosen by the
 * current search, category and type, and getItem fetches pages lazily into an access-ordered cache
 * of at most five pages. Each filter setter clears that cache, recounts and refreshes the list, so
 * the count and the pages use the same filter. getView binds a recycled row, marking the playing
 * channel and showing either a favorite heart or a position number.
 */
package com.example.karma

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class PaginatedChannelsAdapter(
    private val context: Context,
    private val db: ChannelsDatabase,
    private val playlistId: Int,
    private var type: String,
    private var category: String? = null,
    private var searchQuery: String? = null
) : BaseAdapter() {

    companion object {
        private const val PAGE_SIZE = 100
        private const val CACHE_PAGES = 5
    }

    private var totalCount = 0
    /**
     * The third argument true orders iteration by access, so each cache read moves that page to
     * the end and the first key is the least recently used page.
     */
    private val pageCache = LinkedHashMap<Int, List<Channel>>(CACHE_PAGES, 0.75f, true)
    var currentChannelUrl: String? = null
    var favoritesMode: Boolean = false
    var favoriteIds: Set<String> = emptySet()
    var onFavoriteToggle: ((Channel) -> Unit)? = null

    init {
        recalculateCount()
    }

    fun recalculateCount() {
        totalCount = when {
            // A non-empty search takes priority over the category, and the category is still
            // passed to the search count.
            !searchQuery.isNullOrEmpty() -> db.getCountBySearch(playlistId, type, category, searchQuery!!)
            // A null category or one of these two labels falls through to the per-type count, so
            // those choices do not narrow the count.
            category != null && category != "Toate" && category != "❤️ Favorite" ->
                db.getCountByTypeAndCategory(playlistId, type, category!!)
            else -> db.getCountByType(playlistId, type)
        }
    }

    fun setFilter(newType: String, newCategory: String?, newSearch: String?) {
        type = newType
        category = newCategory
        searchQuery = newSearch
        // Cached pages were loaded under the old filter and would otherwise be served at the new
        // positions.
        pageCache.clear()
        recalculateCount()
        notifyDataSetChanged()
    }

    fun setCategory(newCategory: String?) {
        // An unchanged value returns early and skips the count query and list refresh; setFilter
        // has no such check.
        if (category == newCategory) return
        category = newCategory
        pageCache.clear()
        recalculateCount()
        notifyDataSetChanged()
    }

    fun setSearch(newQuery: String?) {
        if (searchQuery == newQuery) return
        searchQuery = newQuery
        pageCache.clear()
        recalculateCount()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = totalCount

    override fun getItem(position: Int): Channel? {
        // Positions outside the counted range give null, which getView shows as a placeholder row.
        if (position < 0 || position >= totalCount) return null

        // Example: position 250 gives page 2 and offset 50, and that page is loaded from row
        // offset 200.
        val pageIndex = position / PAGE_SIZE
        val offsetInPage = position % PAGE_SIZE

        val cached = pageCache[pageIndex]
        if (cached != null) {
            // If a page holds fewer rows than the count promised, the missing positions give null
            // instead of throwing.
            return if (offsetInPage < cached.size) cached[offsetInPage] else null
        }

        val offset = pageIndex * PAGE_SIZE
        val page = db.loadChannelsPage(playlistId, type, category, searchQuery, offset, PAGE_SIZE)
        pageCache[pageIndex] = page

        // Evict oldest pages if cache is too large (LRU)
        while (pageCache.size > CACHE_PAGES) {
            val eldestKey = pageCache.keys.iterator().next()
            pageCache.remove(eldestKey)
        }

        return if (offsetInPage < page.size) page[offsetInPage] else null
    }

    /**
     * The id is only the position, so it does not follow a channel across filter changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ChannelHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.channel_item, parent, false)
            holder = ChannelHolder(
                view.findViewById(R.id.channelName),
                view.findViewById(R.id.channelNumber),
                view.findViewById(R.id.channelLogo)
            )
            view.tag = holder
        } else {
            view = convertView
            // Rows are only created above with a ChannelHolder tag, so this cast relies on the
            // list handing back views from this adapter.
            holder = convertView.tag as ChannelHolder
        }

        val ch = getItem(position)
        if (ch == null) {
            holder.name.text = "..."
            holder.number.text = ""
            // A recycled row drops the selection and the favorite toggle of its previous channel.
            view.setBackgroundResource(R.drawable.bg_item_unselected)
            holder.name.setTextColor(android.graphics.Color.WHITE)
            holder.number.setOnClickListener(null)
            Glide.with(context).clear(holder.logo)
            holder.logo.setImageResource(android.R.drawable.ic_media_play)
            holder.logo.tag = null
            return view
        }

        holder.name.text = ch.name

        // Selection compares URLs, so every row sharing the playing URL is highlighted.
        val isSelected = ch.url == currentChannelUrl

        // Highlight the currently playing channel
        view.setBackgroundResource(if (isSelected) R.drawable.bg_item_selected else R.drawable.bg_item_unselected)
        holder.name.setTextColor(if (isSelected) android.graphics.Color.BLACK else android.graphics.Color.WHITE)

        if (favoritesMode) {
            val isFav = favoriteIds.contains(ch.url)
            holder.number.text = if (isFav) "❤️" else "🤍"
            // The listener captures this row's channel; the else branch clears it so a reused row
            // cannot toggle an earlier channel.
            holder.number.setOnClickListener { onFavoriteToggle?.invoke(ch) }
        } else {
            // Numbers are 1-based positions within the current filtered list.
            holder.number.text = (position + 1).toString()
            holder.number.setOnClickListener(null)
        }

        if (ch.logo.isNotEmpty()) {
            // The logo URL kept in the tag skips reloading a row that already shows it; resetting
            // the tag to null forces the next load.
            if (holder.logo.tag != ch.logo) {
                holder.logo.tag = ch.logo
                Glide.with(context).load(ch.logo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .placeholder(android.R.drawable.ic_media_play)
                    .error(android.R.drawable.ic_media_play)
                    .override(80, 80)
                    .into(holder.logo)
            }
        } else {
            // Cancels a logo load still pending for the row's previous channel.
            Glide.with(context).clear(holder.logo)
            holder.logo.setImageResource(android.R.drawable.ic_media_play)
            holder.logo.tag = null
        }

        return view
    }

    /**
     * Holds the row's views so findViewById runs once per inflated row.
     */
    private data class ChannelHolder(val name: TextView, val number: TextView, val logo: ImageView)
}

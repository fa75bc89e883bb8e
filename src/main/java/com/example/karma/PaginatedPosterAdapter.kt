/*
 * Shows a paged grid of poster cards for one playlist, with filters for type, category and search,
 * or Xtream series instead of channels. A count from the database sets the adapter size, and rows
 * are only loaded, one page at a time, when getItem asks for a position. Loaded pages sit in an
 * access-ordered cache capped at a few pages. The favorites category is the exception: its whole
 * list is loaded up front. The setters clear the cache and recount before notifying the view, so
 * size and content stay in step.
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

/**
 * Adapter paginat pentru postere: calculează countul din DB și încarcă pagini
 * la cerere, ținute într-un cache LRU limitat.
 */
class PaginatedPosterAdapter(
    private val context: Context,
    private val db: ChannelsDatabase,
    private val playlistId: Int,
    private var type: String,
    private var category: String? = null,
    private var searchQuery: String? = null
) : BaseAdapter() {

    /**
     * Position 250 maps to page 2, offset 50 within it, and a database offset of 200; at most five
     * such pages stay loaded.
     */
    companion object {
        private const val PAGE_SIZE = 100      // câte carduri per pagină din DB
        private const val CACHE_PAGES = 5      // câte pagini ţinem în memorie
        const val XTREAM_SERIES_URL_PREFIX = "xtream-series:"
    }

    /**
     * getCount reports this value and getItem rejects positions at or past it; only
     * recalculateCount assigns it.
     */
    private var totalCount: Int = 0
    // Cache LRU de pagini: position/PAGE_SIZE -> List<Channel>
    private val pageCache = LinkedHashMap<Int, List<Channel>>(CACHE_PAGES, 0.75f, true)
    // Lista pentru "Favorite", ținută întreagă în memorie
    private var favoritesList: List<Channel> = emptyList()
    var favoritesMode = false

    /**
     * When true, getItem serves from favoritesList instead of pages; setFilter and setCategory set
     * it by comparing the category with the Favorite label string.
     */
    var favoritesOnly = false

    /**
     * Compared against Channel.url, so series favorites must use the xtream-series: prefix;
     * assigning it does not reload favoritesList until recalculateCount runs.
     */
    var favoriteIds: Set<String> = emptySet()

    var currentChannelUrl: String? = null

    var onFavoriteToggle: ((Channel) -> Unit)? = null

    // True dacă adapterul afișează seriale Xtream, nu channels
    var useXtreamSeries = false

    /**
     * Runs with useXtreamSeries and favoriteIds at their defaults, so callers that change them
     * afterwards must call recalculateCount and then notifyDataSetChanged, which this method does
     * not call.
     */
    init {
        recalculateCount()
    }

    /**
     * A non-empty search takes priority over the category. A null category, "Toate" or the
     * Favorite label counts by type only. Only the favorites branch clears pageCache itself; the
     * setters clear it before calling here.
     */
    fun recalculateCount() {
        android.util.Log.e("KARMA_BUG", "recalculateCount: useXtreamSeries=$useXtreamSeries favoritesOnly=$favoritesOnly favoriteIds.size=${favoriteIds.size} category='$category' type=$type")
        if (favoritesOnly) {
            favoritesList = if (useXtreamSeries) loadFavoriteSeriesAsChannels()
                            else db.loadChannelsByUrls(playlistId, type, favoriteIds)
            totalCount = favoritesList.size
            pageCache.clear()
            android.util.Log.e("KARMA_BUG", "recalculateCount: favoritesOnly result totalCount=$totalCount")
        } else {
            totalCount = if (useXtreamSeries) {
                countSeriesXtream()
            } else {
                val query = searchQuery
                if (!query.isNullOrEmpty()) {
                    db.getCountBySearch(playlistId, type, category, query)
                } else if (category == null || category == "Toate" || category == "\u2764\ufe0f Favorite") {
                    // Niciun filtru de grup: folosim count doar după tip
                    db.getCountByType(playlistId, type)
                } else {
                    // category cannot be null here because the null case took the branch above.
                    db.getCountByTypeAndCategory(playlistId, type, category!!)
                }
            }
            android.util.Log.e("KARMA_BUG", "recalculateCount: regular result totalCount=$totalCount")
        }
    }

    /**
     * "Toate" and the Favorite label both become a null category, meaning no filter, and an empty
     * search becomes null; getItem applies the same mapping to loadSeriesPage so count and pages
     * agree.
     */
    private fun countSeriesXtream(): Int {
        // Numărăm serialele Xtream, filtrate după categorie și căutare
        return db.getSeriesCount(
            playlistId,
            if (category != "Toate" && category != "\u2764\ufe0f Favorite") category else null,
            if (!searchQuery.isNullOrEmpty()) searchQuery else null
        )
    }

    /**
     * A key "xtream-series:42" yields 42, and keys with a non-numeric suffix are dropped. Every
     * series in the playlist is then loaded as one page sized by the unfiltered count and filtered
     * in memory.
     */
    private fun loadFavoriteSeriesAsChannels(): List<Channel> {
        // Favoritele de seriale sunt salvate cu keys = "xtream-series:seriesId"
        val favSeriesIds = favoriteIds.filter { it.startsWith(XTREAM_SERIES_URL_PREFIX) }
            .mapNotNull { it.removePrefix(XTREAM_SERIES_URL_PREFIX).toIntOrNull() }
            .toSet()
        // Without any series favorites, the database is not queried at all.
        if (favSeriesIds.isEmpty()) return emptyList()
        // Încărcăm toate serialele din DB ca să filtrăm pe favorite
        val allCount = db.getSeriesCount(playlistId, null, null)
        val all = db.loadSeriesPage(playlistId, null, null, 0, allCount)
        return all.filter { it.seriesId in favSeriesIds }.map { seriesToChannel(it) }
    }

    /**
     * Series id 42 becomes url "xtream-series:42", the same key form favoriteIds holds, so the
     * favorite marker in getView matches.
     */
    private fun seriesToChannel(s: ChannelsDatabase.SeriesEntry): Channel {
        return Channel(
            id = s.seriesId,
            name = s.name,
            logo = s.cover,
            category = s.category,
            url = "${XTREAM_SERIES_URL_PREFIX}${s.seriesId}",
            type = "series"
        )
    }

    /**
     * Unlike setCategory and setSearch, this reloads even when nothing changed.
     */
    fun setFilter(newType: String, newCategory: String?, newSearch: String?) {
        type = newType
        category = newCategory
        searchQuery = newSearch
        favoritesOnly = newCategory == "\u2764\ufe0f Favorite"
        pageCache.clear()
        recalculateCount()
        notifyDataSetChanged()
    }

    // Schimbă doar categoria; reîncarcă doar dacă s-a schimbat.
    fun setCategory(newCategory: String?) {
        android.util.Log.e("KARMA_BUG", "setCategory called with newCategory='$newCategory' (current='$category')")
        // An unchanged category returns before the cache is cleared, and the view is not notified.
        if (category == newCategory) {
            android.util.Log.e("KARMA_BUG", "setCategory: same category, skip")
            return
        }
        category = newCategory
        favoritesOnly = newCategory == "\u2764\ufe0f Favorite"
        android.util.Log.e("KARMA_BUG", "setCategory: favoritesOnly=$favoritesOnly favoriteIds.size=${favoriteIds.size}")
        pageCache.clear()
        recalculateCount()
        android.util.Log.e("KARMA_BUG", "setCategory: after recalc, totalCount=$totalCount")
        notifyDataSetChanged()
    }

    /**
     * favoritesOnly is left as it was, so searching while in favorites still serves the preloaded
     * favorites list.
     */
    fun setSearch(newQuery: String?) {
        if (searchQuery == newQuery) return
        searchQuery = newQuery
        pageCache.clear()
        recalculateCount()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = totalCount

    /**
     * A missing page is read from the database directly on the calling thread, which here is
     * getView. Positions outside the count return null.
     */
    override fun getItem(position: Int): Channel? {
        if (position < 0 || position >= totalCount) return null
        if (favoritesOnly) {
            return if (position < favoritesList.size) favoritesList[position] else null
        }
        val pageIndex = position / PAGE_SIZE
        val offsetInPage = position % PAGE_SIZE

        // Caută pagina în cache
        val cached = pageCache[pageIndex]
        if (cached != null) {
            // A page can hold fewer rows than the count implies; those positions return null and
            // render as skeletons.
            return if (offsetInPage < cached.size) cached[offsetInPage] else null
        }

        // Pagina lipseşte: încarcă din DB (pagină întreagă)
        val offset = pageIndex * PAGE_SIZE
        val page: List<Channel> = if (useXtreamSeries) {
            // Xtream series: convertim SeriesEntry -> Channel cu url "xtream-series:<id>"
            db.loadSeriesPage(
                playlistId,
                if (category != "Toate" && category != "\u2764\ufe0f Favorite") category else null,
                if (searchQuery.isNullOrEmpty()) null else searchQuery,
                offset, PAGE_SIZE
            ).map { seriesToChannel(it) }
        } else {
            db.loadChannelsPage(playlistId, type, category, searchQuery, offset, PAGE_SIZE)
        }
        // Inserting first can push the cache to six entries; the loop below trims it back to five.
        pageCache[pageIndex] = page

        // Menţine cache-ul în limită (elimină cele mai vechi intrări)
        while (pageCache.size > CACHE_PAGES) {
            // With access order on, the first key is the page least recently read or stored. If
            // pages 0 to 4 are cached and page 0 is read again, loading page 5 evicts page 1.
            val oldest = pageCache.keys.iterator().next()
            pageCache.remove(oldest)
        }

        return if (offsetInPage < page.size) page[offsetInPage] else null
    }

    /**
     * Ids are just positions, so they change meaning whenever a filter changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: PosterHolder

        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.channel_poster_item, parent, false)
            holder = PosterHolder(
                title = view.findViewById(R.id.posterTitle),
                poster = view.findViewById(R.id.posterImage)
            )
            // The holder lives on the card's tag, while the poster's own tag separately records
            // which logo URL it shows.
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as PosterHolder
        }

        // Set again on every bind, the listener scales the focused card to 1.08 and raises it,
        // then returns it to normal scale when focus leaves.
        view.setOnFocusChangeListener { v, hasFocus ->
            val s = if (hasFocus) 1.08f else 1.0f
            v.animate()
                .scaleX(s)
                .scaleY(s)
                .translationZ(if (hasFocus) 16f else 0f)
                .setDuration(140)
                .start()
        }

        val item = getItem(position)
        // A null item shows a skeleton: the image load is cancelled, alpha pulses 0.45 to 1 every
        // 700 ms, reversing, without end. The poster tag is reset so a later real logo is not
        // skipped.
        if (item == null) {
            holder.title.text = ""
            Glide.with(context).clear(holder.poster)
            holder.poster.setImageDrawable(null)
            holder.poster.setBackgroundResource(R.drawable.bg_skeleton)
            holder.poster.tag = null
            // Efect de "pulsare" / skeleton
            holder.poster.clearAnimation()
            val pulse = android.view.animation.AlphaAnimation(0.45f, 1.0f).apply {
                duration = 700
                repeatMode = android.view.animation.Animation.REVERSE
                repeatCount = android.view.animation.Animation.INFINITE
            }
            holder.poster.startAnimation(pulse)
            return view
        }
        // A recycled card may still carry the skeleton pulse and background from an earlier null
        // bind.
        holder.poster.clearAnimation()
        holder.poster.background = null

        // Membership is tested by url, so the marker appears for channels and for prefixed series
        // urls alike.
        val isFav = favoriteIds.contains(item.url)
        holder.title.text = if (isFav) "\u2764\ufe0f ${item.name}" else item.name

        if (item.logo.isNotEmpty()) {
            // When the recycled card already shows this logo, the reload is skipped; this works
            // because every other branch resets the tag.
            if (holder.poster.tag != item.logo) {
                holder.poster.tag = item.logo
                Glide.with(context)
                    .load(item.logo)
                    // Salvează atât imaginea originală cât și versiunea resize-ată;
                    // După ce a fost descărcată o dată, o servesc instant din cache.
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .placeholder(R.drawable.bg_skeleton)
                    .error(R.drawable.ic_movie_placeholder)
                    // Fixează un timeout mic pentru ca URL-urile moarte să nu blocheze lista
                    .timeout(5000)
                    .into(holder.poster)
            }
        } else {
            // Anulează încărcarea încă în curs a posterului anterior al cardului.
            Glide.with(context).clear(holder.poster)
            // The tag is cleared so that a later bind with a logo starts a fresh load.
            holder.poster.setImageResource(R.drawable.ic_movie_placeholder)
            holder.poster.tag = null
        }

        return view
    }

    /**
     * Caches the two child views so rebinding skips findViewById.
     */
    private data class PosterHolder(
        val title: TextView,
        val poster: ImageView
    )
}

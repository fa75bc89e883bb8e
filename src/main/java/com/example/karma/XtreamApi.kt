/*
 * Fetches catalog data from an Xtream provider's player_api.php on the device, parses the JSON
 * into ChannelsDatabase entries, and builds episode stream URLs. Every network call goes through
 * apiCall, which hands back the response body or null. Each public fetch turns a null body or a
 * parse failure into an empty result instead of throwing, except that fetchCategories can throw
 * InterruptedException while waiting for its threads. fetchCategories runs three category calls in
 * parallel and orders the live list with liveRank. fetchSeriesCategories produces the id-to-name
 * map that fetchSeries uses for categories, and fetchSeriesInfo splits one get_series_info
 * response into seasons and episodes.
 */
package com.example.karma

import android.net.Uri
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client pentru Xtream Codes API — fetch direct de pe device, direct
 * la provider.
 */
object XtreamApi {
    /**
     * Every log line in this object uses this tag, so filtering on it shows all provider traffic.
     */
    private const val TAG = "KARMA_XTREAM"

    /**
     * One client is shared by all calls, so its connection pool is reused; connects give up after
     * 15 s and a stalled read after 60 s, and either ends up in apiCall's catch.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Apelează o acțiune Xtream `player_api.php` direct la provider.
     * Întoarce corpul răspunsului sau null la eroare / răspuns gol.
     */
    private fun apiCall(
        creds: ChannelsDatabase.XtreamCredentials,
        action: String,
        extraParams: Map<String, String> = emptyMap(),
    ): String? {
        // The query is assembled by hand, and every key and value goes through enc. extraParams
        // are appended in the map's iteration order, so a mapOf keeps the caller's order.
        val url = buildString {
            append(creds.baseUrl()).append("/player_api.php")
            append("?username=").append(enc(creds.username))
            append("&password=").append(enc(creds.password))
            append("&action=").append(enc(action))
            for ((k, v) in extraParams) {
                append("&").append(enc(k)).append("=").append(enc(v))
            }
        }

        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "KarmaPlayer/1.0")
                .build()

            val t0 = System.currentTimeMillis()
            // execute blocks the calling thread. A return inside use leaves apiCall itself,
            // because use is inline, and the response is closed on every path.
            client.newCall(request).execute().use { response ->
                val dur = System.currentTimeMillis() - t0
                // Any non-2xx status counts as failure. dur is taken before the body is read, so
                // it covers the wait for headers only.
                if (!response.isSuccessful) {
                    Log.w(TAG, "$action: HTTP ${response.code} de la ${creds.host} (${dur}ms)")
                    return null
                }
                // string() reads the whole body into memory. A null body and a zero-length body
                // are treated the same.
                val body = response.body?.string()
                if (body.isNullOrEmpty()) {
                    Log.w(TAG, "$action: body gol de la ${creds.host}")
                    return null
                }
                Log.i(TAG, "$action: ${body.length} bytes in ${dur}ms (direct: ${creds.host})")
                return body
            }
        } catch (e: Exception) {
            // Timeouts, connection errors and any other exception from building or running the
            // request all end here as null, so callers see only success or null.
            Log.e(TAG, "$action: esuat pe ${creds.host}: ${e.message}")
            return null
        }
    }

    /**
     * Form encoding: a space becomes "+" and "&" becomes "%26", so "a b&c" is sent as "a+b%26c".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Categoriile (genurile) de la acest provider Xtream, ca CSV din
     * `category_name` (numele categoriei, nu ID-ul).
     *
     * [movieCsv]/[seriesCsv] = ordinea din lista API; [liveOrderCsv] = lista
     * live sortată după prioritate (vezi [liveRank]).
     */
    data class Categories(
        val movieCsv: String,
        val seriesCsv: String,
        val liveOrderCsv: String
    ) {
        // True only when all three lists are empty, which is what fetchCategories returns when no
        // call yielded any names.
        fun isEmpty(): Boolean =
            movieCsv.isEmpty() && seriesCsv.isEmpty() && liveOrderCsv.isEmpty()
    }

    /**
     * Entries are compared with exact equality against stripFlag output, so they must be lowercase
     * with no leading non-letter characters. Their order gives the second sort key.
     */
    private val DEFAULT_LIVE_PRIORITY: List<String> = listOf(
        "principale", "sport", "voyo", "sport extra",
        "stiri/news", "kids", "filme 24/7", "cinema 24/7", "emisiuni 24/7",
        "documentare"
    )

    /** Elimină prefixul fără litere (ex. steagul emoji), apoi trim + lowercase. */
    private fun stripFlag(name: String): String =
        name.replace(Regex("^[^\\p{L}]+"), "").trim().lowercase()

    /**
     * Cheia de ordonare pentru o categorie live: 0 = în lista de prioritate
     * (cu indexul din listă), 1 = steag RO, 2 = restul, 4 = 18+.
     * Ultimul element este indexul din răspunsul API.
     */
    private fun liveRank(name: String, apiIndex: Int, priority: List<String>): Triple<Int, Int, Int> {
        // The adult check runs on the raw name and comes first, so an adult category sorts last
        // even if its stripped name matches a priority entry.
        val lo = name.lowercase()
        if (lo.contains("xxx") || lo.contains("+18") || lo.contains("18+")) return Triple(4, 0, apiIndex)
        val stripped = stripFlag(name)
        // Exact match only: "🇷🇴 Sport" strips to "sport" and gets index 1, while "Sport HD"
        // matches nothing.
        val pri = priority.indexOf(stripped)
        if (pri >= 0) return Triple(0, pri, apiIndex)
        // The flag is tested on the raw name because stripFlag has already removed it from
        // stripped.
        if (name.contains("🇷🇴")) return Triple(1, 0, apiIndex)
        return Triple(2, 0, apiIndex)
    }

    /**
     * Apelează `get_*_categories` pentru filme, seriale și live și întoarce
     * numele categoriilor (`category_name`) ca CSV. Virgula este delimitatorul,
     * deci categoriile care conțin virgulă sunt sărite.
     */
    @Throws(InterruptedException::class)
    fun fetchCategories(
        creds: ChannelsDatabase.XtreamCredentials,
        livePriority: List<String> = DEFAULT_LIVE_PRIORITY,
    ): Categories {
        // Example: an array with "Drama", "Action, Adventure" and a blank name yields only
        // ["Drama"]. A body that is not a JSON array makes JSONArray throw, so that action
        // contributes an empty list.
        fun names(action: String): List<String> {
            val body = apiCall(creds, action) ?: return emptyList()
            return try {
                val arr = JSONArray(body)
                (0 until arr.length()).mapNotNull { i ->
                    val c = arr.optJSONObject(i)?.optString("category_name", "")?.trim() ?: ""
                    // Virgula este delimitatorul CSV; categoria este sărită.
                    if (c.isNotEmpty() && !c.contains(",")) c else null
                }
            } catch (e: Exception) {
                Log.w(TAG, "$action: JSON invalid: ${e.message}"); emptyList()
            }
        }
        // Cele trei apeluri sunt independente -> rulate în paralel.
        var movie: List<String> = emptyList()
        // Each thread writes only its own variable. The joins below make those writes visible
        // before they are read.
        var series: List<String> = emptyList()
        var live: List<String> = emptyList()
        val t1 = Thread { movie = names("get_vod_categories") }
        val t2 = Thread { series = names("get_series_categories") }
        val t3 = Thread { live = names("get_live_categories") }
        t1.start(); t2.start(); t3.start()
        // join can throw InterruptedException, which is why the function declares it. A failed
        // call does not stop the others, because each names call returns an empty list.
        t1.join(); t2.join(); t3.join()
        // This branch also runs when the provider answers all three calls with empty arrays.
        if (movie.isEmpty() && series.isEmpty() && live.isEmpty()) {
            Log.w(TAG, "fetchCategories: niciun raspuns de la ${creds.host}")
            return Categories("", "", "")
        }
        // An empty list from the caller falls back to the defaults. Example: live ["Adult 18+",
        // "<RO flag> Filme", "Sport", "Other"] ranks as (4,0,0), (1,0,1), (0,1,2) and (2,0,3), so
        // the order becomes Sport, Filme, Other, Adult.
        val priority = livePriority.ifEmpty { DEFAULT_LIVE_PRIORITY }
        // Sortare după (rang, index în prioritate, index API).
        val liveOrdered = live.mapIndexed { idx, name -> liveRank(name, idx, priority) to name }
            .sortedWith(compareBy<Pair<Triple<Int, Int, Int>, String>> { it.first.first }
                .thenBy { it.first.second }
                .thenBy { it.first.third })
            .map { it.second }

        Log.i(
            TAG, "fetchCategories: ${movie.size} movie, ${series.size} series, " +
                "${live.size} live"
        )
        // Movie and series names keep API order. Since names containing commas were dropped,
        // splitting a CSV on "," gives the list back exactly.
        return Categories(
            movieCsv = movie.joinToString(","),
            seriesCsv = series.joinToString(","),
            liveOrderCsv = liveOrdered.joinToString(","),
        )
    }

    // ─── Seriale ──────────────────────────────────────────────────────────────
    /**
     * player_api.php action=get_series_categories.
     * Întoarce `category_id -> category_name` pentru seriale.
     */
    fun fetchSeriesCategories(creds: ChannelsDatabase.XtreamCredentials): Map<String, String> {
        // optString turns a numeric category_id such as 12 into "12", which matches the string key
        // that fetchSeries looks up.
        val body = apiCall(creds, "get_series_categories") ?: return emptyMap()
        return try {
            val arr = JSONArray(body)
            val map = HashMap<String, String>(arr.length())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val catId = obj.optString("category_id", "")
                val catName = obj.optString("category_name", "")
                // Entries missing either field are skipped. A repeated id keeps the name that
                // comes later in the array.
                if (catId.isNotEmpty() && catName.isNotEmpty()) {
                    map[catId] = catName
                }
            }
            Log.i(TAG, "fetchSeriesCategories: ${map.size} categorii")
            map
        } catch (e: Exception) {
            Log.e(TAG, "fetchSeriesCategories: parse esuat: ${e.message}")
            emptyMap()
        }
    }

    /**
     * player_api.php action=get_series.
     */
    fun fetchSeries(
        creds: ChannelsDatabase.XtreamCredentials,
        playlistId: Int,
        categoryMap: Map<String, String> = emptyMap(),
    ): List<ChannelsDatabase.SeriesEntry> {
        // Missing or mistyped fields fall back to their opt defaults, so one odd entry does not
        // drop the list. Only a body that is not an array, or another thrown exception, empties
        // the result.
        val body = apiCall(creds, "get_series") ?: return emptyList()
        return try {
            val arr = JSONArray(body)
            val out = ArrayList<ChannelsDatabase.SeriesEntry>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    ChannelsDatabase.SeriesEntry(
                        seriesId = o.optInt("series_id", 0),
                        playlistId = playlistId,
                        name = o.optString("name", ""),
                        cover = o.optString("cover", ""),
                        plot = o.optString("plot", ""),
                        cast = o.optString("cast", ""),
                        director = o.optString("director", ""),
                        genre = o.optString("genre", ""),
                        releaseDate = o.optString("releaseDate", o.optString("release_date", "")),
                        backdrop = extractFirstBackdrop(o),
                        youtubeTrailer = o.optString("youtube_trailer", ""),
                        episodeRunTime = o.optString("episode_run_time", ""),
                        category = categoryMap[o.optString("category_id", "")]
                        // Fallback la `category_name` din obiect, apoi la `category_id`.
                            ?: o.optString("category_name", o.optString("category_id", "")),
                        rating = o.optString("rating", ""),
                        lastModified = o.optLong("last_modified", 0L),
                    )
                )
            }
            // Example for category: id "7" with map {"7" to "Drama"} gives "Drama"; with the
            // default empty map and no category_name in the object it gives "7".
            Log.i(TAG, "fetchSeries: ${out.size} seriale")
            out
        } catch (e: Exception) {
            Log.e(TAG, "fetchSeries: parse esuat: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * player_api.php action=get_series_info: sezoanele și episoadele unei serii.
     */
    fun fetchSeriesInfo(
        creds: ChannelsDatabase.XtreamCredentials,
        seriesId: Int,
    ): Pair<List<ChannelsDatabase.SeasonEntry>, List<ChannelsDatabase.EpisodeEntry>> {
        // series_id is sent as an extra query parameter through apiCall.
        val body = apiCall(
            creds, "get_series_info",
            mapOf("series_id" to seriesId.toString())
        ) ?: return Pair(emptyList(), emptyList())

        return try {
            // The body must be a JSON object. Both parsers read this same root, so an exception in
            // either one discards seasons and episodes alike.
            val root = JSONObject(body)
            val seasons = parseSeasons(root, seriesId)
            val episodes = parseEpisodes(root, seriesId)
            Log.i(TAG, "fetchSeriesInfo: ${seasons.size} sezoane, ${episodes.size} episoade")
            Pair(seasons, episodes)
        } catch (e: Exception) {
            Log.e(TAG, "fetchSeriesInfo: parse esuat: ${e.message}", e)
            Pair(emptyList(), emptyList())
        }
    }

    private fun parseSeasons(root: JSONObject, seriesId: Int): List<ChannelsDatabase.SeasonEntry> {
        val out = ArrayList<ChannelsDatabase.SeasonEntry>()
        // seen removes duplicate season numbers across both sources. The seasons array is read
        // first, so its names take precedence.
        val seen = HashSet<Int>()

        val seasonsArr = root.optJSONArray("seasons")
        if (seasonsArr != null) {
            for (i in 0 until seasonsArr.length()) {
                val s = seasonsArr.optJSONObject(i) ?: continue
                val num = s.optInt("season_number", -1)
                // Sezonul 0 este păstrat; doar numerele negative/lipsă sunt sărite.
                if (num < 0) continue
                if (seen.add(num)) {
                    out.add(
                        ChannelsDatabase.SeasonEntry(
                            seasonId = 0,
                            seriesId = seriesId,
                            seasonNumber = num,
                            name = s.optString("name", "Season $num"),
                        )
                    )
                }
            }
        }

        // Completează din `episodes`: obiect season_number -> listă de episoade.
        val eps = root.optJSONObject("episodes")
        // Only keys that parse as integers count. Example: seasons [1, 2] with episode keys "1"
        // and "3" gives seasons 1, 2 and 3, where 3 is named "Season 3".
        eps?.keys()?.forEach { k ->
            val num = k.toIntOrNull() ?: return@forEach
            if (seen.add(num)) {
                out.add(
                    ChannelsDatabase.SeasonEntry(
                        seasonId = 0,
                        seriesId = seriesId,
                        seasonNumber = num,
                        name = "Season $num",
                    )
                )
            }
        }
        // The result is sorted ascending whatever order the two sources used.
        return out.sortedBy { it.seasonNumber }
    }

    private fun parseEpisodes(root: JSONObject, seriesId: Int): List<ChannelsDatabase.EpisodeEntry> {
        val out = ArrayList<ChannelsDatabase.EpisodeEntry>()
        val eps = root.optJSONObject("episodes") ?: return out

        for (seasonKey in eps.keys()) {
            // seasonId receives the season number from the key, not a SeasonEntry id. Keys that
            // are not numeric, or whose value is not an array, are skipped.
            val seasonNo = seasonKey.toIntOrNull() ?: continue
            val arr = eps.optJSONArray(seasonKey) ?: continue
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val info = e.optJSONObject("info")
                out.add(
                    ChannelsDatabase.EpisodeEntry(
                        episodeId = 0,
                        seasonId = seasonNo,
                        seriesId = seriesId,
                        // API-ul Xtream poate întoarce numărul ca string ("5").
                        episodeNumber = e.optString("episode_num").toIntOrNull()
                            ?: e.optInt("episode_num", 0),
                        name = e.optString("title", e.optString("name", "Episode")),
                        plot = info?.optString("plot", "") ?: "",
                        streamId = e.optString("id").toIntOrNull() ?: e.optInt("id", 0),
                        containerExtension = e.optString("container_extension", "mkv"),
                        duration = info?.optString("duration", "") ?: "",
                        info = info?.toString() ?: "",
                    )
                )
            }
        }
        // Episodes follow the iteration order of the JSON keys and are not sorted.
        return out
    }

    private fun extractFirstBackdrop(o: JSONObject): String {
        // backdrop_path can be an array, in which case its first element is used, or a plain
        // string.
        val arr = o.optJSONArray("backdrop_path")
        return if (arr != null && arr.length() > 0) arr.optString(0, "") else o.optString("backdrop_path", "")
    }

    fun buildEpisodeStreamUrl(
        creds: ChannelsDatabase.XtreamCredentials,
        streamId: Int,
        containerExtension: String,
    ): String {
        // Empty falls back to "mkv", the same default used when parsing container_extension.
        // Username and password are encoded as path segments.
        val ext = containerExtension.ifEmpty { "mkv" }
        // No network call is made. Uri.encode writes a space as %20, whereas enc would write "+",
        // which a path reads as a literal plus. Example: user "u", password "p w", id 42 and "mp4"
        // give <base>/series/u/p%20w/42.mp4.
        return "${creds.baseUrl()}/series/${Uri.encode(creds.username)}/${Uri.encode(creds.password)}/$streamId.$ext"
    }
}

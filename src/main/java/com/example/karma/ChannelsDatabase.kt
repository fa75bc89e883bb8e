package com.example.karma

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement

/**
 * As a SQLiteOpenHelper, the schema is built lazily on the first readableDatabase or
 * writableDatabase access. onCreate runs for a new file, and onUpgrade runs when the stored
 * version is below DB_VERSION.
 */
class ChannelsDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "karma_channels.db"
        /**
         * Raising this number runs onUpgrade with the old value. Each upgrade step there is gated
         * by oldVersion, so a new version needs its own block appended after the last one.
         */
        private const val DB_VERSION = 8  // v8: adaugare xtream_scheme + m3u_url in metadata + reset saved_at

        private const val TABLE_CHANNELS = "channels"
        private const val TABLE_METADATA = "metadata"
        private const val TABLE_SERIES = "series"
        private const val TABLE_SEASONS = "seasons"
        private const val TABLE_EPISODES = "episodes"
        private const val TABLE_MOVIE_PROGRESS = "movie_progress"
    }

    /**
     * onConfigure runs on every open, before onCreate or onUpgrade, so these settings apply to
     * each connection and not only when the file is first created.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Activează WAL (Write-Ahead Logging) pentru operațiuni paralele eficiente
        db.enableWriteAheadLogging()
        // Optimizări suplimentare pentru dataset-uri mari
        db.execSQL("PRAGMA synchronous=NORMAL;")
        // A positive cache_size counts pages, so this keeps up to 8000 pages of the database's
        // page size in memory per connection.
        db.execSQL("PRAGMA cache_size=8000;")
        // Temporary tables and indices, such as those SQLite builds for GROUP BY and ORDER BY
        // sorts, are kept in memory instead of temporary files.
        db.execSQL("PRAGMA temp_store=MEMORY;")
        db.execSQL("PRAGMA foreign_keys=ON;")  // Necesar pentru CASCADE delete pe seasons/episodes
    }

    /**
     * A fresh install runs only this method and never onUpgrade, so every column added by an
     * upgrade step must also appear in these CREATE statements.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // A channel id is unique only within a playlist. The composite primary key lets two
        // playlists reuse the same ids, and saveChannels relies on it by deleting a playlist's
        // rows before reinserting them.
        db.execSQL("""
            CREATE TABLE $TABLE_CHANNELS (
                id INTEGER NOT NULL,
                name TEXT,
                logo TEXT,
                category TEXT,
                url TEXT,
                type TEXT,
                tvg_id TEXT,
                playlist_id INTEGER NOT NULL,
                PRIMARY KEY (id, playlist_id)
            )
        """.trimIndent())
        // Index compus pentru filtrare rapida per (playlist, type) si per (playlist, type, category)
        db.execSQL("CREATE INDEX idx_playlist_type ON $TABLE_CHANNELS(playlist_id, type)")
        db.execSQL("CREATE INDEX idx_playlist_type_cat ON $TABLE_CHANNELS(playlist_id, type, category)")

        // Holds one row per playlist, keyed by playlist_id. The column defaults match the ALTER
        // TABLE defaults in onUpgrade, so upgraded and fresh databases read the same values for
        // rows missing those fields.
        db.execSQL("""
            CREATE TABLE $TABLE_METADATA (
                playlist_id INTEGER PRIMARY KEY,
                playlist_name TEXT,
                playlist_expiry TEXT,
                trial_days_left TEXT,
                live_keywords TEXT,
                movie_keywords TEXT,
                series_keywords TEXT,
                radio_keywords TEXT,
                tvg_url TEXT,
                saved_at INTEGER,
                m3u_size INTEGER,
                xtream_host TEXT DEFAULT '',
                xtream_port INTEGER DEFAULT 0,
                xtream_username TEXT DEFAULT '',
                xtream_password TEXT DEFAULT '',
                xtream_scheme TEXT DEFAULT 'http',
                m3u_url TEXT DEFAULT ''
            )
        """.trimIndent())

        // Series tables are created here on a fresh install, and by the version 2 upgrade step on
        // older databases.
        createSeriesTables(db)
        createMovieProgressTable(db)
    }

    /** VOD: progres redare per film (resume funcțional pentru filme). */
    private fun createMovieProgressTable(db: SQLiteDatabase) {
        // IF NOT EXISTS lets both onCreate and the version 7 upgrade step call this method without
        // failing when the table is already there.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_MOVIE_PROGRESS (
                url TEXT PRIMARY KEY,
                name TEXT,
                last_position_ms INTEGER DEFAULT 0,
                duration_ms INTEGER DEFAULT 0,
                watched INTEGER DEFAULT 0,
                last_watched_at INTEGER DEFAULT 0
            )
        """.trimIndent())
        // The last_watched_at index serves getRecentMovies, which sorts movie progress by that
        // column in descending order.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_progress_recent ON $TABLE_MOVIE_PROGRESS(last_watched_at)")
    }

    /**
     * Series must be created before seasons, and seasons before episodes, because each later
     * table's foreign key references the earlier one. There is no IF NOT EXISTS, so calling this
     * on a database that already has these tables throws.
     */
    private fun createSeriesTables(db: SQLiteDatabase) {
        // Rows are keyed by (series_id, playlist_id), the pair the seasons foreign key points at.
        // fetched_at stores the batch time written by saveSeries.
        db.execSQL("""
            CREATE TABLE $TABLE_SERIES (
                series_id INTEGER NOT NULL,
                playlist_id INTEGER NOT NULL,
                name TEXT,
                cover TEXT,
                plot TEXT,
                cast_members TEXT,
                director TEXT,
                genre TEXT,
                release_date TEXT,
                backdrop TEXT,
                youtube_trailer TEXT,
                episode_run_time TEXT,
                category TEXT,
                rating TEXT,
                last_modified INTEGER,
                fetched_at INTEGER,
                PRIMARY KEY (series_id, playlist_id)
            )
        """.trimIndent())
        // The playlist-only index serves getSeriesCount and getSeriesLastFetch.
        db.execSQL("CREATE INDEX idx_series_playlist ON $TABLE_SERIES(playlist_id)")
        // The (playlist_id, category) index serves category-filtered counts and pages.
        db.execSQL("CREATE INDEX idx_series_category ON $TABLE_SERIES(playlist_id, category)")

        // Tabela de seasons (sezoane)
        db.execSQL("""
            CREATE TABLE $TABLE_SEASONS (
                season_id INTEGER PRIMARY KEY AUTOINCREMENT,
                series_id INTEGER NOT NULL,
                playlist_id INTEGER NOT NULL,
                season_number INTEGER,
                name TEXT,
                FOREIGN KEY (series_id, playlist_id) REFERENCES $TABLE_SERIES(series_id, playlist_id) ON DELETE CASCADE
            )
        """.trimIndent())
        // This index covers both the per-series lookups and the child side of the cascade from
        // series. Without it, SQLite would scan every season whenever a series row is deleted.
        db.execSQL("CREATE INDEX idx_seasons_series ON $TABLE_SEASONS(series_id, playlist_id)")

        // Tabela de episodes (episoade per sezon)
        db.execSQL("""
            CREATE TABLE $TABLE_EPISODES (
                episode_id INTEGER PRIMARY KEY AUTOINCREMENT,
                season_id INTEGER NOT NULL,
                series_id INTEGER NOT NULL,
                playlist_id INTEGER NOT NULL,
                episode_number INTEGER,
                name TEXT,
                plot TEXT,
                stream_id INTEGER,
                container_extension TEXT,
                duration TEXT,
                info TEXT,
                last_position_ms INTEGER DEFAULT 0,
                duration_ms INTEGER DEFAULT 0,
                watched INTEGER DEFAULT 0,
                last_watched_at INTEGER DEFAULT 0,
                FOREIGN KEY (season_id) REFERENCES $TABLE_SEASONS(season_id) ON DELETE CASCADE
            )
        """.trimIndent())
        // The season_id index backs getEpisodesForSeason and the cascade from seasons. The
        // (series_id, playlist_id) index backs the per-series queries such as
        // getLastWatchedEpisode and getNextEpisode.
        db.execSQL("CREATE INDEX idx_episodes_season ON $TABLE_EPISODES(season_id)")
        db.execSQL("CREATE INDEX idx_episodes_series ON $TABLE_EPISODES(series_id, playlist_id)")
    }

    /**
     * Steps are cumulative: a version 3 database runs the blocks for 4 through 8 in that order.
     * Each ALTER is wrapped in try, so a column that already exists does not abort the steps after
     * it.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 databases have no series, seasons or episodes tables at all.
        if (oldVersion < 2) createSeriesTables(db)
        if (oldVersion < 3) {
            try { db.execSQL("ALTER TABLE $TABLE_METADATA ADD COLUMN xtream_host TEXT DEFAULT ''") } catch (_: Exception) {}
            try { db.execSQL("ALTER TABLE $TABLE_METADATA ADD COLUMN xtream_port INTEGER DEFAULT 0") } catch (_: Exception) {}
            try { db.execSQL("ALTER TABLE $TABLE_METADATA ADD COLUMN xtream_username TEXT DEFAULT ''") } catch (_: Exception) {}
            try { db.execSQL("ALTER TABLE $TABLE_METADATA ADD COLUMN xtream_password TEXT DEFAULT ''") } catch (_: Exception) {}
        }
        // The new progress columns default to 0, so episodes cached before this version read as
        // unwatched at position 0.
        if (oldVersion < 4) {
            try { db.execSQL("ALTER TABLE $TABLE_EPISODES ADD COLUMN last_position_ms INTEGER DEFAULT 0") } catch (_: Exception) {}
            try { db.execSQL("ALTER TABLE $TABLE_EPISODES ADD COLUMN duration_ms INTEGER DEFAULT 0") } catch (_: Exception) {}
            try { db.execSQL("ALTER TABLE $TABLE_EPISODES ADD COLUMN watched INTEGER DEFAULT 0") } catch (_: Exception) {}
            try { db.execSQL("ALTER TABLE $TABLE_EPISODES ADD COLUMN last_watched_at INTEGER DEFAULT 0") } catch (_: Exception) {}
        }
        if (oldVersion < 5) {
            // Adaugă coloana tvg_id pentru EPG
            try { db.execSQL("ALTER TABLE $TABLE_CHANNELS ADD COLUMN tvg_id TEXT DEFAULT ''") } catch (_: Exception) {}
        }
        // Setting saved_at to 0 on every metadata row gives each playlist the oldest possible save
        // time. The cached channels themselves are left untouched.
        if (oldVersion < 6) {
            // Resetează saved_at pentru toate playlist-urile
            try { db.execSQL("UPDATE $TABLE_METADATA SET saved_at = 0") } catch (_: Exception) {}
        }
        // Because createMovieProgressTable uses IF NOT EXISTS, this step also succeeds on a
        // database that already has the table.
        if (oldVersion < 7) {
            // VOD: tabela de progres redare filme (resume funcțional)
            try { createMovieProgressTable(db) } catch (_: Exception) {}
        }
        // Existing rows get 'http' and '' from the column defaults. getMetadata additionally turns
        // a NULL or empty scheme into http.
        if (oldVersion < 8) {
            // Scheme http/https + URL-ul original
            try { db.execSQL("ALTER TABLE $TABLE_METADATA ADD COLUMN xtream_scheme TEXT DEFAULT 'http'") } catch (_: Exception) {}
            try { db.execSQL("ALTER TABLE $TABLE_METADATA ADD COLUMN m3u_url TEXT DEFAULT ''") } catch (_: Exception) {}
            // Resetează saved_at pentru toate playlist-urile
            try { db.execSQL("UPDATE $TABLE_METADATA SET saved_at = 0") } catch (_: Exception) {}
        }
    }

    /**
     * Replaces every channel and the metadata row for meta.playlistId in one transaction. If any
     * step throws, endTransaction runs without setTransactionSuccessful and rolls back the deletes
     * too, so the previous cache survives. Series, seasons and episodes for the playlist are not
     * touched.
     */
    fun saveChannels(channels: List<Channel>, meta: M3uMeta) {
        val db = writableDatabase
        db.beginTransaction()
        var stmt: SQLiteStatement? = null
        try {
            // Deleting first keeps the reinserted (id, playlist_id) pairs from colliding with the
            // rows of the previous save.
            db.delete(TABLE_CHANNELS, "playlist_id = ?", arrayOf(meta.playlistId.toString()))
            db.delete(TABLE_METADATA, "playlist_id = ?", arrayOf(meta.playlistId.toString()))

            // The INSERT is compiled once and rebound for each row, so SQL parsing is not repeated
            // for every channel in a large playlist.
            stmt = db.compileStatement("""
                INSERT INTO $TABLE_CHANNELS (id, name, logo, category, url, type, tvg_id, playlist_id)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent())

            for (ch in channels) {
                // Clearing the bindings resets all eight slots, so no value from the previous
                // channel can carry over.
                stmt.clearBindings()
                // If a channel id appears twice in the list, the second insert violates the
                // primary key and throws. That aborts the whole save and rolls it back.
                stmt.bindLong(1, ch.id.toLong())
                stmt.bindString(2, ch.name)
                stmt.bindString(3, ch.logo)
                stmt.bindString(4, ch.category)
                stmt.bindString(5, ch.url)
                stmt.bindString(6, ch.type)
                stmt.bindString(7, ch.tvgId)
                // The playlist id is taken from meta, not from the channel, so every row is stored
                // under the metadata's playlist.
                stmt.bindLong(8, meta.playlistId.toLong())
                stmt.executeInsert()
            }

            // Every metadata column is written. A re-save therefore replaces the stored Xtream
            // fields and m3u_url with whatever meta carries, including their empty defaults.
            val values = ContentValues().apply {
                put("playlist_id", meta.playlistId)
                put("playlist_name", meta.playlistName)
                put("playlist_expiry", meta.playlistExpiry)
                put("trial_days_left", meta.trialDaysLeft)
                put("live_keywords", meta.liveKeywords)
                put("movie_keywords", meta.movieKeywords)
                put("series_keywords", meta.seriesKeywords)
                put("radio_keywords", meta.radioKeywords)
                put("tvg_url", meta.tvgUrl)
                put("saved_at", meta.savedAt)
                put("m3u_size", meta.m3uSize)
                put("xtream_host", meta.xtreamHost)
                put("xtream_port", meta.xtreamPort)
                put("xtream_username", meta.xtreamUsername)
                put("xtream_password", meta.xtreamPassword)
                put("xtream_scheme", meta.xtreamScheme)
                put("m3u_url", meta.m3uUrl)
            }
            // The metadata row for this playlist was deleted above, so this insert cannot collide
            // with an existing playlist_id key.
            db.insert(TABLE_METADATA, null, values)

            // Success is marked only after every insert has run, so an exception anywhere above
            // leaves endTransaction to roll back.
            db.setTransactionSuccessful()
        } finally {
            // stmt is still null if compileStatement itself threw, hence the safe call. The
            // statement is closed before the transaction ends.
            stmt?.close()
            db.endTransaction()
        }
    }

    /**
     * Filtru adult: când hideAdult=true, exclude categoriile cu keywords de blocat din SQL.
     * Folosit în getCountByType/getCountBySearch/loadChannelsPage.
     */
    var hideAdult: Boolean = false

    /** Lista de keywords adult — extrasă dintr-un singur loc. */
    private val adultCategoryKeywords = listOf(
        "xxx", "+18", "18+", "adult",
        "porn", "erotic", "brazzers", "onlyfans"
    )

    /**
     * Construiește SQL-ul suplimentar pentru filtrul adult ȘI lista de args împreună,
     * ca numărul de placeholder-uri să corespundă mereu cu numărul de args.
     */
    private fun adultSuffix(apply: Boolean): Pair<String, Array<String>> {
        // An empty clause with empty args keeps each caller's placeholder count equal to its arg
        // count. This happens whether the caller passed false or the global hideAdult flag is off.
        if (!apply || !hideAdult) return Pair("", emptyArray())
        // With the eight keywords, this joins eight "category NOT LIKE ? COLLATE NOCASE" terms
        // with AND. A row is kept only if its category avoids all eight patterns.
        val clause = adultCategoryKeywords.joinToString(" AND ") {
            "category NOT LIKE ? COLLATE NOCASE"
        }
        // Each keyword is wrapped as %keyword% so it matches anywhere in the category; for
        // example, 'adult' becomes '%adult%' and excludes 'Adult Movies'. A NULL category makes
        // NOT LIKE evaluate to NULL, so such rows are also dropped while the filter is on.
        val args = adultCategoryKeywords.map { "%$it%" }.toTypedArray()
        // The leading space and the parentheses let callers append the result directly after an
        // existing WHERE condition.
        return Pair(" AND ($clause)", args)
    }

    /** Numărul total de canale pentru un tip (live/movie/series/radio), fără filtru categorie.
     *  Respectă filtrul adult global. */
    fun getCountByType(playlistId: Int, type: String): Int {
        // Counts every channel of the type in the playlist. No category filter is applied, but the
        // adult filter is.
        val db = readableDatabase
        // The filter is always requested here, so the count depends on the value of hideAdult at
        // the moment of the call.
        val (adultSql, adultArgs) = adultSuffix(true)
        val sql = "SELECT COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ?$adultSql"
        // The adult args follow the playlist and type args because their placeholders come after
        // those two in the SQL.
        val args = arrayOf(playlistId.toString(), type) + adultArgs
        // COUNT(*) always yields one row; the fallback of 0 only guards a cursor that returns no
        // row.
        return db.rawQuery(sql, args).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /** Numărul de canale într-o categorie specifică pentru un tip dat. */
    fun getCountByTypeAndCategory(playlistId: Int, type: String, category: String): Int {
        // Compares the category exactly and applies no adult filter, so a category the caller
        // names is counted in full.
        val db = readableDatabase
        val sql = "SELECT COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? AND category = ?"
        return db.rawQuery(sql, arrayOf(playlistId.toString(), type, category)).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /** Numărul de rezultate pentru o căutare (LIKE) într-un tip/categorie dată. */
    fun getCountBySearch(playlistId: Int, type: String, category: String?, query: String): Int {
        val db = readableDatabase
        // The query text is not escaped, so any % or _ the user types acts as a LIKE wildcard
        // rather than a literal character.
        val pattern = "%$query%"
        // null, "Toate" and "❤️ Favorite" count over the whole type, as loadChannelsPage lists
        // them. Any other value becomes an exact category match.
        val isGlobal = category == null || category == "Toate" || category == "❤️ Favorite"
        // Context specific (nu global) = utilizatorul a clicat explicit pe o categorie →
        // NU aplicăm filtrul adult (hideAdult doar pe global, nu și pe "❤️ Favorite").
        val (adultSql, adultArgs) = adultSuffix(isGlobal && category != "❤️ Favorite")
        val sql: String
        val args: Array<String>
        // For category 'Sports', isGlobal is false, no adult filter applies and there are four
        // args. For category null with hideAdult on, there are three base args followed by eight
        // adult args.
        if (isGlobal) {
            sql = "SELECT COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? AND name LIKE ? COLLATE NOCASE$adultSql"
            args = arrayOf(playlistId.toString(), type, pattern) + adultArgs
        } else {
            sql = "SELECT COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? AND category = ? AND name LIKE ? COLLATE NOCASE"
            args = arrayOf(playlistId.toString(), type, category, pattern)
        }
        return db.rawQuery(sql, args).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /** Încarcă toate canalele de un tip dat. */
    fun loadChannelsByType(playlistId: Int, type: String): List<Channel> {
        // Returns every matching channel with no paging and no adult filter. ORDER BY id gives the
        // same order that loadChannelsPage pages through.
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT id, name, logo, category, url, type, tvg_id FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? ORDER BY id ASC",
            arrayOf(playlistId.toString(), type)
        )
        return cursor.use {
            // The list is presized to the cursor's row count, so it never has to grow while rows
            // are read.
            val channels = ArrayList<Channel>(it.count)
            while (it.moveToNext()) {
                // NULL text columns become empty strings and a NULL type becomes 'live', so each
                // Channel is built from non-null values.
                channels.add(Channel(
                    id = it.getInt(0),
                    name = it.getString(1) ?: "",
                    logo = it.getString(2) ?: "",
                    category = it.getString(3) ?: "",
                    url = it.getString(4) ?: "",
                    type = it.getString(5) ?: "live",
                    tvgId = it.getString(6) ?: ""
                ))
            }
            channels
        }
    }

    /**
     * Încarcă canalele CU PAGINARE + filtre.
     *
     * @param category null, "Toate" sau "❤️ Favorite" = ignoră. Orice altceva = WHERE category = ?
     * @param searchQuery null sau gol = ignoră. Altfel WHERE name LIKE ? COLLATE NOCASE
     */
    fun loadChannelsPage(
        playlistId: Int,
        type: String,
        category: String?,
        searchQuery: String?,
        offset: Int,
        limit: Int
    ): List<Channel> {
        // The WHERE text and the args list are grown in lockstep, so the n-th ? always lines up
        // with the n-th arg.
        val db = readableDatabase
        val sb = StringBuilder("playlist_id = ? AND type = ?")
        val args = mutableListOf(playlistId.toString(), type)

        // Categorie specifică = nici null, nici "Toate", nici "❤️ Favorite"
        val isSpecificCategory = category != null && category != "Toate" && category != "❤️ Favorite"

        // '❤️ Favorite' adds no category condition, so it pages over the whole type exactly as
        // 'Toate' and null do.
        if (isSpecificCategory) {
            sb.append(" AND category = ?")
            // category cannot be null here because isSpecificCategory is true only when it is not
            // null.
            args.add(category!!)
        }
        // An empty search string is treated like null, so no LIKE condition is added. Any other
        // text is matched as a substring.
        if (!searchQuery.isNullOrEmpty()) {
            sb.append(" AND name LIKE ? COLLATE NOCASE")
            args.add("%$searchQuery%")
        }
        // Filtru adult doar global (fără categorie specifică și nu pe "❤️ Favorite")
        val (adultSql, adultArgs) = adultSuffix(!isSpecificCategory && category != "❤️ Favorite")
        // adultSql is empty exactly when adultArgs is empty, so skipping the append keeps the
        // placeholders and args aligned.
        if (adultSql.isNotEmpty()) {
            sb.append(adultSql)
            args.addAll(adultArgs)
        }

        // limit and offset are placed into the SQL as integers rather than bound as args. For
        // example, offset 100 with limit 50 returns rows 101 to 150 in id order.
        val sql = "SELECT id, name, logo, category, url, type, tvg_id FROM $TABLE_CHANNELS WHERE $sb ORDER BY id ASC LIMIT $limit OFFSET $offset"
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            val out = ArrayList<Channel>(limit)
            while (cursor.moveToNext()) {
                out.add(Channel(
                    id = cursor.getInt(0),
                    name = cursor.getString(1) ?: "",
                    logo = cursor.getString(2) ?: "",
                    category = cursor.getString(3) ?: "",
                    url = cursor.getString(4) ?: "",
                    type = cursor.getString(5) ?: "live",
                    tvgId = cursor.getString(6) ?: ""
                ))
            }
            return out
        }
    }

    /**
     * Lista de categorii DISTINCT pentru un tip (live/movie/series/radio), sortate alfabetic.
     * Doar categoriile nevide, cu numărul de intrări.
     */
    fun getCategoriesForType(playlistId: Int, type: String): List<Pair<String, Int>> {
        // Lists the categories of one type with their row counts and applies no adult filter.
        // ORDER BY uses the default BINARY collation, so uppercase names sort before lowercase
        // ones.
        val db = readableDatabase
        // SELECT cu COUNT per categorie
        db.rawQuery(
            "SELECT category, COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? GROUP BY category ORDER BY category ASC",
            arrayOf(playlistId.toString(), type)
        ).use { cursor ->
            val out = ArrayList<Pair<String, Int>>(50)
            while (cursor.moveToNext()) {
                // GROUP BY puts NULL categories and empty categories into their own groups. Both
                // read as '' here and are skipped by the isNotEmpty check below.
                val cat = cursor.getString(0) ?: ""
                val count = cursor.getInt(1)
                if (cat.isNotEmpty()) out.add(cat to count)
            }
            return out
        }
    }

    /** Găsește un canal după URL. */
    fun findChannelByUrl(playlistId: Int, url: String): Channel? {
        // Several channels may share a URL. LIMIT 1 without ORDER BY returns whichever matching
        // row SQLite reaches first, and type is not filtered.
        val db = readableDatabase
        db.rawQuery(
            "SELECT id, name, logo, category, url, type, tvg_id FROM $TABLE_CHANNELS WHERE playlist_id = ? AND url = ? LIMIT 1",
            arrayOf(playlistId.toString(), url)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return Channel(
                    id = cursor.getInt(0),
                    name = cursor.getString(1) ?: "",
                    logo = cursor.getString(2) ?: "",
                    category = cursor.getString(3) ?: "",
                    url = cursor.getString(4) ?: "",
                    type = cursor.getString(5) ?: "live",
                    tvgId = cursor.getString(6) ?: ""
                )
            }
            return null
        }
    }

    /** Încarcă canalele al căror URL e în lista dată. */
    fun loadChannelsByUrls(playlistId: Int, type: String, urls: Set<String>): List<Channel> {
        // Returning early avoids building a query with an empty IN list, which could match
        // nothing.
        if (urls.isEmpty()) return emptyList()
        val db = readableDatabase
        // One ? is added per URL. SQLite caps the number of host parameters in one statement, so
        // the set size plus two must stay within that cap.
        val placeholders = urls.joinToString(",") { "?" }
        val sql = "SELECT id, name, logo, category, url, type, tvg_id FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? AND url IN ($placeholders) ORDER BY id ASC"
        val args = mutableListOf(playlistId.toString(), type)
        // The args are added in the set's iteration order, the same order that produced the
        // placeholders. The order of the results comes from ORDER BY id, not from the set.
        args.addAll(urls)
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            val out = ArrayList<Channel>(urls.size)
            while (cursor.moveToNext()) {
                out.add(Channel(
                    id = cursor.getInt(0),
                    name = cursor.getString(1) ?: "",
                    logo = cursor.getString(2) ?: "",
                    category = cursor.getString(3) ?: "",
                    url = cursor.getString(4) ?: "",
                    type = cursor.getString(5) ?: "live",
                    tvgId = cursor.getString(6) ?: ""
                ))
            }
            return out
        }
    }

    /**
     * Mirrors one metadata row. The defaults let callers without Xtream data build a value, while
     * getMetadata fills every field from the stored row.
     */
    data class M3uMeta(
        val playlistId: Int,
        val playlistName: String,
        val playlistExpiry: String,
        val trialDaysLeft: String,
        val liveKeywords: String,
        val movieKeywords: String,
        val seriesKeywords: String,
        val radioKeywords: String,
        val tvgUrl: String,
        val savedAt: Long,
        val m3uSize: Int,
        // Xtream credentials
        val xtreamHost: String = "",
        val xtreamPort: Int = 0,
        val xtreamUsername: String = "",
        val xtreamPassword: String = "",
        // scheme + URL M3U original
        val xtreamScheme: String = "http",
        val m3uUrl: String = ""
    )

    /**
     * Cursor indices 0 to 16 follow the order of the SELECT list, so any column added to the
     * SELECT must be read at its matching index.
     */
    fun getMetadata(playlistId: Int): M3uMeta? {
        val db = readableDatabase
        db.rawQuery("""
            SELECT playlist_id, playlist_name, playlist_expiry, trial_days_left,
                   live_keywords, movie_keywords, series_keywords, radio_keywords,
                   tvg_url, saved_at, m3u_size, xtream_host, xtream_port,
                   xtream_username, xtream_password, xtream_scheme, m3u_url
            FROM $TABLE_METADATA WHERE playlist_id = ?
        """.trimIndent(), arrayOf(playlistId.toString())).use { cursor ->
            if (cursor.moveToFirst()) {
                // getInt and getLong read NULL as 0, so a missing saved_at, m3u_size or
                // xtream_port comes back as 0.
                return M3uMeta(
                    playlistId = cursor.getInt(0),
                    playlistName = cursor.getString(1) ?: "",
                    playlistExpiry = cursor.getString(2) ?: "",
                    trialDaysLeft = cursor.getString(3) ?: "",
                    liveKeywords = cursor.getString(4) ?: "",
                    movieKeywords = cursor.getString(5) ?: "",
                    seriesKeywords = cursor.getString(6) ?: "",
                    radioKeywords = cursor.getString(7) ?: "",
                    tvgUrl = cursor.getString(8) ?: "",
                    savedAt = cursor.getLong(9),
                    m3uSize = cursor.getInt(10),
                    xtreamHost = cursor.getString(11) ?: "",
                    xtreamPort = cursor.getInt(12),
                    xtreamUsername = cursor.getString(13) ?: "",
                    xtreamPassword = cursor.getString(14) ?: "",
                    // NULL sau gol → "http"
                    xtreamScheme = (cursor.getString(15) ?: "").ifEmpty { "http" },
                    m3uUrl = cursor.getString(16) ?: ""
                )
            }
        }
        return null
    }

    /**
     * Derives connection details from the stored metadata and adds no data of its own.
     */
    fun getXtreamCredentials(playlistId: Int): XtreamCredentials? {
        val meta = getMetadata(playlistId) ?: return null
        // Returns null when host or username is empty, so playlists saved without Xtream fields
        // yield no credentials.
        if (meta.xtreamHost.isEmpty() || meta.xtreamUsername.isEmpty()) return null
        // A stored port of 0 or less falls back to 80. For example, port 0 with scheme https gives
        // host port 80 under https.
        return XtreamCredentials(
            host = meta.xtreamHost,
            port = if (meta.xtreamPort > 0) meta.xtreamPort else 80,
            username = meta.xtreamUsername,
            password = meta.xtreamPassword,
            scheme = meta.xtreamScheme.ifEmpty { "http" }
        )
    }

    data class XtreamCredentials(
        val host: String,
        val port: Int,
        val username: String,
        val password: String,
        val scheme: String = "http"
    ) {
        fun baseUrl(): String = "$scheme://$host:$port"
    }

    /**
     * Deletes the channels, the metadata row and the series for one playlist atomically. Movie
     * progress is keyed by URL, so it stays.
     */
    fun clearPlaylist(playlistId: Int) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_CHANNELS, "playlist_id = ?", arrayOf(playlistId.toString()))
            db.delete(TABLE_METADATA, "playlist_id = ?", arrayOf(playlistId.toString()))
            // Seasons/Episodes se șterg prin FK CASCADE pornind de la Series
            db.delete(TABLE_SERIES, "playlist_id = ?", arrayOf(playlistId.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Seasons and episodes are deleted explicitly as well, so the tables end up empty even without
     * the cascade. The movie_progress table is not cleared.
     */
    fun clearAll() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_CHANNELS, null, null)
            db.delete(TABLE_METADATA, null, null)
            db.delete(TABLE_SERIES, null, null)
            db.delete(TABLE_SEASONS, null, null)
            db.delete(TABLE_EPISODES, null, null)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ============= SERIES MANAGEMENT =============

    data class SeriesEntry(
        val seriesId: Int,
        val playlistId: Int,
        val name: String,
        val cover: String,
        val plot: String,
        val cast: String,
        val director: String,
        val genre: String,
        val releaseDate: String,
        val backdrop: String,
        val youtubeTrailer: String,
        val episodeRunTime: String,
        val category: String,
        val rating: String,
        val lastModified: Long
    )

    /**
     * Replaces the series of one playlist. With foreign keys on, deleting those series cascades to
     * their seasons and episodes, so cached episode lists and episode progress for the playlist
     * are removed by every series save.
     */
    fun saveSeries(seriesList: List<SeriesEntry>, playlistId: Int) {
        val db = writableDatabase
        db.beginTransaction()
        var stmt: SQLiteStatement? = null
        try {
            // Doar șterge series pentru playlistul curent (păstrează M3U)
            db.delete(TABLE_SERIES, "playlist_id = ?", arrayOf(playlistId.toString()))

            stmt = db.compileStatement("""
                INSERT INTO $TABLE_SERIES (
                    series_id, playlist_id, name, cover, plot, cast_members, director,
                    genre, release_date, backdrop, youtube_trailer, episode_run_time,
                    category, rating, last_modified, fetched_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent())
            // A single timestamp is used for the whole batch, so every row of one save carries the
            // same fetched_at for getSeriesLastFetch.
            val now = System.currentTimeMillis()
            for (s in seriesList) {
                stmt.clearBindings()
                stmt.bindLong(1, s.seriesId.toLong())
                // The entry's own playlistId is bound here, while the delete above used the
                // parameter. The save replaces exactly the deleted set only when every entry's
                // playlistId equals that parameter.
                stmt.bindLong(2, s.playlistId.toLong())
                stmt.bindString(3, s.name)
                stmt.bindString(4, s.cover)
                stmt.bindString(5, s.plot)
                stmt.bindString(6, s.cast)
                stmt.bindString(7, s.director)
                stmt.bindString(8, s.genre)
                stmt.bindString(9, s.releaseDate)
                stmt.bindString(10, s.backdrop)
                stmt.bindString(11, s.youtubeTrailer)
                stmt.bindString(12, s.episodeRunTime)
                stmt.bindString(13, s.category)
                stmt.bindString(14, s.rating)
                stmt.bindLong(15, s.lastModified)
                stmt.bindLong(16, now)
                stmt.executeInsert()
            }

            db.setTransactionSuccessful()
        } finally {
            stmt?.close()
            db.endTransaction()
        }
    }

    /**
     * Counts all series of the playlist, with no category or search filter.
     */
    fun getSeriesCount(playlistId: Int): Int {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_SERIES WHERE playlist_id = ?",
            arrayOf(playlistId.toString())
        )
        return cursor.use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * MAX over zero rows still returns one NULL row, and getLong reads NULL as 0. A playlist with
     * no series therefore returns 0.
     */
    fun getSeriesLastFetch(playlistId: Int): Long {
        val db = readableDatabase
        db.rawQuery(
            "SELECT MAX(fetched_at) FROM $TABLE_SERIES WHERE playlist_id = ?",
            arrayOf(playlistId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
            return 0
        }
    }

    // === PAGINARE + CĂUTARE SERIES ===

    fun getSeriesCount(playlistId: Int, category: String?, searchQuery: String?): Int {
        // Applies the same category and search rules as loadSeriesPage, so this count matches the
        // total it pages through. Series have no adult filter.
        val db = readableDatabase
        val sb = StringBuilder("playlist_id = ?")
        val args = mutableListOf(playlistId.toString())
        if (category != null && category != "Toate" && category != "❤️ Favorite") {
            sb.append(" AND category = ?"); args.add(category)
        }
        if (!searchQuery.isNullOrEmpty()) {
            sb.append(" AND name LIKE ? COLLATE NOCASE"); args.add("%$searchQuery%")
        }
        return db.rawQuery("SELECT COUNT(*) FROM $TABLE_SERIES WHERE $sb", args.toTypedArray()).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * Pages series by name, whereas channel pages are ordered by id. BINARY collation puts names
     * starting with lowercase letters after uppercase ones.
     */
    fun loadSeriesPage(
        playlistId: Int,
        category: String?,
        searchQuery: String?,
        offset: Int,
        limit: Int
    ): List<SeriesEntry> {
        val db = readableDatabase
        val sb = StringBuilder("playlist_id = ?")
        val args = mutableListOf(playlistId.toString())
        if (category != null && category != "Toate" && category != "❤️ Favorite") {
            sb.append(" AND category = ?"); args.add(category)
        }
        if (!searchQuery.isNullOrEmpty()) {
            sb.append(" AND name LIKE ? COLLATE NOCASE"); args.add("%$searchQuery%")
        }
        // For example, offset 40 with limit 20 returns the 41st to 60th series by name. A negative
        // limit throws when the ArrayList below is sized.
        val sql = "SELECT series_id, playlist_id, name, cover, plot, cast_members, director, genre, release_date, backdrop, youtube_trailer, episode_run_time, category, rating, last_modified FROM $TABLE_SERIES WHERE $sb ORDER BY name ASC LIMIT $limit OFFSET $offset"
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            val out = ArrayList<SeriesEntry>(limit)
            while (cursor.moveToNext()) {
                out.add(SeriesEntry(
                    seriesId = cursor.getInt(0),
                    playlistId = cursor.getInt(1),
                    name = cursor.getString(2) ?: "",
                    cover = cursor.getString(3) ?: "",
                    plot = cursor.getString(4) ?: "",
                    cast = cursor.getString(5) ?: "",
                    director = cursor.getString(6) ?: "",
                    genre = cursor.getString(7) ?: "",
                    releaseDate = cursor.getString(8) ?: "",
                    backdrop = cursor.getString(9) ?: "",
                    youtubeTrailer = cursor.getString(10) ?: "",
                    episodeRunTime = cursor.getString(11) ?: "",
                    category = cursor.getString(12) ?: "",
                    rating = cursor.getString(13) ?: "",
                    lastModified = cursor.getLong(14)
                ))
            }
            return out
        }
    }

    /** Returnează un SeriesEntry specific (sau null dacă nu există). */
    fun getSeriesById(playlistId: Int, seriesId: Int): SeriesEntry? {
        val db = readableDatabase
        db.rawQuery(
            "SELECT series_id, playlist_id, name, cover, plot, cast_members, director, genre, release_date, backdrop, youtube_trailer, episode_run_time, category, rating, last_modified FROM $TABLE_SERIES WHERE playlist_id = ? AND series_id = ?",
            arrayOf(playlistId.toString(), seriesId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return SeriesEntry(
                    seriesId = cursor.getInt(0),
                    playlistId = cursor.getInt(1),
                    name = cursor.getString(2) ?: "",
                    cover = cursor.getString(3) ?: "",
                    plot = cursor.getString(4) ?: "",
                    cast = cursor.getString(5) ?: "",
                    director = cursor.getString(6) ?: "",
                    genre = cursor.getString(7) ?: "",
                    releaseDate = cursor.getString(8) ?: "",
                    backdrop = cursor.getString(9) ?: "",
                    youtubeTrailer = cursor.getString(10) ?: "",
                    episodeRunTime = cursor.getString(11) ?: "",
                    category = cursor.getString(12) ?: "",
                    rating = cursor.getString(13) ?: "",
                    lastModified = cursor.getLong(14)
                )
            }
        }
        return null
    }

    /** Returnează lista de categorii DISTINCT cu count. */
    fun getSeriesCategories(playlistId: Int): List<Pair<String, Int>> {
        val db = readableDatabase
        db.rawQuery(
            "SELECT category, COUNT(*) FROM $TABLE_SERIES WHERE playlist_id = ? GROUP BY category ORDER BY category ASC",
            arrayOf(playlistId.toString())
        ).use { cursor ->
            val out = ArrayList<Pair<String, Int>>(50)
            while (cursor.moveToNext()) {
                val cat = cursor.getString(0) ?: ""
                val count = cursor.getInt(1)
                if (cat.isNotEmpty()) out.add(cat to count)
            }
            return out
        }
    }

    // ============= SEASONS & EPISODES =============

    data class SeasonEntry(
        val seasonId: Int,
        val seriesId: Int,
        val seasonNumber: Int,
        val name: String
    )

    /**
     * When passed to saveSeasonsAndEpisodes, seasonId must hold the season number, which is used
     * to find the new season row. When read back from the database, it holds the real season_id
     * primary key.
     */
    data class EpisodeEntry(
        val episodeId: Int,
        val seasonId: Int,
        val seriesId: Int,
        val episodeNumber: Int,
        val name: String,
        val plot: String,
        val streamId: Int,
        val containerExtension: String,
        val duration: String,
        val info: String
    )

    /**
     * Replaces the seasons and episodes of one series in one transaction. Deleting the seasons
     * cascades to their episodes, which also erases their watch progress, and the new rows get new
     * AUTOINCREMENT ids.
     */
    fun saveSeasonsAndEpisodes(
        playlistId: Int,
        seriesId: Int,
        seasons: List<SeasonEntry>,
        episodes: List<EpisodeEntry>
    ) {
        val db = writableDatabase
        db.beginTransaction()
        var seasonStmt: SQLiteStatement? = null
        var epStmt: SQLiteStatement? = null
        try {
            // Șterge seasons vechi pentru această serie (episodes se șterg prin cascade)
            db.delete(TABLE_SEASONS, "series_id = ? AND playlist_id = ?",
                arrayOf(seriesId.toString(), playlistId.toString()))

            // Mapare season_number → real DB season_id
            val seasonIdMap = HashMap<Int, Long>()
            seasonStmt = db.compileStatement("""
                INSERT INTO $TABLE_SEASONS (series_id, playlist_id, season_number, name)
                VALUES (?, ?, ?, ?)
            """.trimIndent())
            for (s in seasons) {
                seasonStmt.clearBindings()
                // Seasons take their series id from each entry, while episodes and every lookup
                // use the seriesId parameter. The two must match for these seasons to be found
                // later.
                seasonStmt.bindLong(1, s.seriesId.toLong())
                seasonStmt.bindLong(2, playlistId.toLong())
                seasonStmt.bindLong(3, s.seasonNumber.toLong())
                seasonStmt.bindString(4, s.name)
                // executeInsert returns the new rowid. If two seasons share a number, the later
                // one overwrites the map entry, so that number's episodes all go to the later row
                // and the earlier season stays empty.
                val newId = seasonStmt.executeInsert()
                seasonIdMap[s.seasonNumber] = newId  // mapeaza season_number → real PK
            }

            // Insert episodes
            epStmt = db.compileStatement("""
                INSERT INTO $TABLE_EPISODES (
                    season_id, series_id, playlist_id, episode_number, name, plot,
                    stream_id, container_extension, duration, info
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent())
            // For example, seasons numbered 1 and 2 are inserted as rows 57 and 58. An episode
            // whose seasonId is 2 is stored under 58, and one whose seasonId is 3 is dropped.
            for (e in episodes) {
                val realSeasonId = seasonIdMap[e.seasonId] ?: continue  // skip dacă nu s-a mapat
                epStmt.clearBindings()
                epStmt.bindLong(1, realSeasonId)
                epStmt.bindLong(2, seriesId.toLong())
                epStmt.bindLong(3, playlistId.toLong())
                epStmt.bindLong(4, e.episodeNumber.toLong())
                epStmt.bindString(5, e.name)
                epStmt.bindString(6, e.plot)
                epStmt.bindLong(7, e.streamId.toLong())
                epStmt.bindString(8, e.containerExtension)
                epStmt.bindString(9, e.duration)
                epStmt.bindString(10, e.info)
                epStmt.executeInsert()
            }

            db.setTransactionSuccessful()
        } finally {
            seasonStmt?.close()
            epStmt?.close()
            db.endTransaction()
        }
    }

    /** Returnează sezoanele ordonate după season_number. */
    fun getSeasonsForSeries(playlistId: Int, seriesId: Int): List<SeasonEntry> {
        val db = readableDatabase
        db.rawQuery(
            "SELECT season_id, series_id, season_number, name FROM $TABLE_SEASONS WHERE series_id = ? AND playlist_id = ? ORDER BY season_number ASC",
            arrayOf(seriesId.toString(), playlistId.toString())
        ).use { cursor ->
            val out = ArrayList<SeasonEntry>()
            while (cursor.moveToNext()) {
                out.add(SeasonEntry(
                    seasonId = cursor.getInt(0),
                    seriesId = cursor.getInt(1),
                    seasonNumber = cursor.getInt(2),
                    name = cursor.getString(3) ?: ""
                ))
            }
            return out
        }
    }

    /** Returnează episodes pentru un sezon, ordonate după episode_number. */
    fun getEpisodesForSeason(seasonId: Int): List<EpisodeEntry> {
        // seasonId here is the database season_id, as returned by getSeasonsForSeries, not a
        // season number.
        val db = readableDatabase
        db.rawQuery(
            "SELECT episode_id, season_id, series_id, episode_number, name, plot, stream_id, container_extension, duration, info FROM $TABLE_EPISODES WHERE season_id = ? ORDER BY episode_number ASC",
            arrayOf(seasonId.toString())
        ).use { cursor ->
            val out = ArrayList<EpisodeEntry>()
            while (cursor.moveToNext()) {
                // A NULL container_extension reads as 'mkv', while an empty string stays empty.
                out.add(EpisodeEntry(
                    episodeId = cursor.getInt(0),
                    seasonId = cursor.getInt(1),
                    seriesId = cursor.getInt(2),
                    episodeNumber = cursor.getInt(3),
                    name = cursor.getString(4) ?: "",
                    plot = cursor.getString(5) ?: "",
                    streamId = cursor.getInt(6),
                    containerExtension = cursor.getString(7) ?: "mkv",
                    duration = cursor.getString(8) ?: "",
                    info = cursor.getString(9) ?: ""
                ))
            }
            return out
        }
    }

    /** Salvează progresia pentru un episod (poziție, durată, watched status). */
    fun saveEpisodeProgress(episodeId: Int, positionMs: Long, durationMs: Long) {
        // Only updates an existing episode row. An unknown episodeId changes nothing, and no
        // result is returned.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("last_position_ms", positionMs)
            // A zero or negative duration leaves the stored duration_ms as it was instead of
            // overwriting it.
            if (durationMs > 0) put("duration_ms", durationMs)
            // For example, a position of 5 700 000 ms of 6 000 000 ms gives 95 and sets watched.
            // watched is only ever set to 1 here, so a later save from the start keeps it set.
            put("last_watched_at", System.currentTimeMillis())
            // Watched dacă > 95% completat
            if (durationMs > 0 && (positionMs * 100 / durationMs) >= 95) put("watched", 1)
        }
        db.update(TABLE_EPISODES, values, "episode_id = ?", arrayOf(episodeId.toString()))
    }

    // ============= MOVIE PROGRESSION (VOD resume) =============

    /** Salvează progresia unui film (identificat prin URL stream). */
    fun saveMovieProgress(url: String, name: String, positionMs: Long, durationMs: Long) {
        // An empty URL is ignored because the URL is the row's primary key.
        if (url.isEmpty()) return
        val db = writableDatabase
        // Unlike episodes, watched is written on every save, so a later save below 95 percent
        // resets it to 0. For example, 3 000 000 of 4 000 000 ms gives 75 and watched 0.
        val watched = if (durationMs > 0 && (positionMs * 100 / durationMs) >= 95) 1 else 0
        val values = ContentValues().apply {
            put("name", name)
            put("last_position_ms", positionMs)
            if (durationMs > 0) put("duration_ms", durationMs)
            put("watched", watched)
            put("last_watched_at", System.currentTimeMillis())
        }
        // Upsert: update dacă există, insert altfel
        val rows = db.update(TABLE_MOVIE_PROGRESS, values, "url = ?", arrayOf(url))
        if (rows == 0) {
            // url is added only on the insert path, since the update already matched on it.
            values.put("url", url)
            db.insert(TABLE_MOVIE_PROGRESS, null, values)
        }
    }

    /** Filme începute dar nefinisate, ordonate după ultima vizionare. */
    data class RecentMovie(val channel: Channel, val progressPermille: Int)

    /**
     * Movie progress is not stored per playlist; the LEFT JOIN only borrows logo and category from
     * this playlist's channels. Movies with no matching channel still appear with empty values,
     * and a URL shared by several channels yields one row per channel.
     */
    fun getRecentMovies(playlistId: Int, limit: Int): List<RecentMovie> {
        val db = readableDatabase
        val sql = """SELECT mp.url, mp.name, COALESCE(c.logo,'') AS logo, COALESCE(c.category,'') AS category,
                      mp.last_position_ms, mp.duration_ms
               FROM $TABLE_MOVIE_PROGRESS mp
               LEFT JOIN $TABLE_CHANNELS c ON c.url = mp.url AND c.playlist_id = ?
               WHERE mp.watched = 0 AND mp.last_position_ms > 60000
               ORDER BY mp.last_watched_at DESC LIMIT ?"""
        /**
         * Args follow placeholder order: the playlist id for the join, then the limit. Only
         * unfinished movies played past 60 000 ms are listed, newest first.
         */
        db.rawQuery(sql, arrayOf(playlistId.toString(), limit.toString())).use { cursor ->
            val out = ArrayList<RecentMovie>()
            while (cursor.moveToNext()) {
                val pos = cursor.getLong(4)
                val dur = cursor.getLong(5)
                // For example, 1 800 000 of 5 400 000 ms gives 333 permille. An unknown duration
                // gives 0, and coerceIn caps a position past the duration at 1000.
                val permille = if (dur > 0) ((pos * 1000) / dur).toInt().coerceIn(0, 1000) else 0
                // id is 0 because a progress row does not reference any channel row.
                out.add(RecentMovie(
                    channel = Channel(
                        id = 0, name = cursor.getString(1) ?: "",
                        logo = cursor.getString(2) ?: "", category = cursor.getString(3) ?: "",
                        url = cursor.getString(0) ?: "", type = "movie"
                    ),
                    progressPermille = permille
                ))
            }
            return out
        }
    }

    /** Returnează (positionMs, durationMs, watched) pentru un film. (0,0,false) dacă nu există. */
    fun getMovieProgress(url: String): Triple<Long, Long, Boolean> {
        // An empty URL returns the not-found triple without querying the database.
        if (url.isEmpty()) return Triple(0L, 0L, false)
        val db = readableDatabase
        db.rawQuery(
            "SELECT last_position_ms, duration_ms, watched FROM $TABLE_MOVIE_PROGRESS WHERE url = ?",
            arrayOf(url)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return Triple(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2) > 0)
            }
        }
        return Triple(0L, 0L, false)
    }

    /** Returnează ultimul episod vizionat pentru o serie (pentru "Continuă de la..."). */
    fun getLastWatchedEpisode(playlistId: Int, seriesId: Int): EpisodeEntry? {
        // last_watched_at > 0 excludes episodes that were never saved by saveEpisodeProgress.
        // watched is not filtered, so the result can be a finished episode.
        val db = readableDatabase
        db.rawQuery("""
            SELECT episode_id, season_id, series_id, episode_number, name, plot,
                   stream_id, container_extension, duration, info
            FROM $TABLE_EPISODES
            WHERE series_id = ? AND playlist_id = ? AND last_watched_at > 0
            ORDER BY last_watched_at DESC LIMIT 1
        """.trimIndent(), arrayOf(seriesId.toString(), playlistId.toString())).use { cursor ->
            if (cursor.moveToFirst()) {
                return EpisodeEntry(
                    episodeId = cursor.getInt(0),
                    seasonId = cursor.getInt(1),
                    seriesId = cursor.getInt(2),
                    episodeNumber = cursor.getInt(3),
                    name = cursor.getString(4) ?: "",
                    plot = cursor.getString(5) ?: "",
                    streamId = cursor.getInt(6),
                    containerExtension = cursor.getString(7) ?: "mkv",
                    duration = cursor.getString(8) ?: "",
                    info = cursor.getString(9) ?: ""
                )
            }
        }
        return null
    }

    /** Returnează (positionMs, durationMs, watched) pentru un episod. (0,0,false) dacă nu există. */
    fun getEpisodeProgress(episodeId: Int): Triple<Long, Long, Boolean> {
        // Progress lives on the episode row itself. When saveSeasonsAndEpisodes or saveSeries
        // recreates those rows, they come back with new ids and zero progress.
        val db = readableDatabase
        db.rawQuery(
            "SELECT last_position_ms, duration_ms, watched FROM $TABLE_EPISODES WHERE episode_id = ?",
            arrayOf(episodeId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return Triple(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2) > 0)
            }
        }
        return Triple(0L, 0L, false)
    }

    /** Returnează primul episod (cel mai mic sezon, apoi cel mai mic episod). */
    fun getFirstEpisode(playlistId: Int, seriesId: Int): EpisodeEntry? {
        // Sorts by season number rather than by season_id, so the order does not depend on the
        // order in which seasons were inserted.
        val db = readableDatabase
        db.rawQuery("""
            SELECT e.episode_id, e.season_id, e.series_id, e.episode_number, e.name, e.plot,
                   e.stream_id, e.container_extension, e.duration, e.info
            FROM $TABLE_EPISODES e
            JOIN $TABLE_SEASONS s ON e.season_id = s.season_id
            WHERE e.series_id = ? AND e.playlist_id = ?
            ORDER BY s.season_number ASC, e.episode_number ASC
            LIMIT 1
        """.trimIndent(), arrayOf(seriesId.toString(), playlistId.toString())).use { cursor ->
            if (cursor.moveToFirst()) {
                return EpisodeEntry(
                    episodeId = cursor.getInt(0),
                    seasonId = cursor.getInt(1),
                    seriesId = cursor.getInt(2),
                    episodeNumber = cursor.getInt(3),
                    name = cursor.getString(4) ?: "",
                    plot = cursor.getString(5) ?: "",
                    streamId = cursor.getInt(6),
                    containerExtension = cursor.getString(7) ?: "mkv",
                    duration = cursor.getString(8) ?: "",
                    info = cursor.getString(9) ?: ""
                )
            }
        }
        return null
    }

    /**
     * Găsește episodul următor după cel curent, în ordinea (season, episode).
     * Returnează null dacă cel curent era ultimul.
     */
    fun getNextEpisode(playlistId: Int, seriesId: Int, currentEpisodeId: Int): EpisodeEntry? {
        // Works in two queries: first it fetches the current episode's season and episode numbers,
        // then it fetches the smallest pair above them in the same series and playlist. An unknown
        // currentEpisodeId returns null.
        val db = readableDatabase
        // Mai întâi obține (season_number, episode_number) al episodului curent
        val current = db.rawQuery("""
            SELECT s.season_number, e.episode_number FROM $TABLE_EPISODES e
            JOIN $TABLE_SEASONS s ON e.season_id = s.season_id
            WHERE e.episode_id = ?
        """.trimIndent(), arrayOf(currentEpisodeId.toString())).use { cursor ->
            if (cursor.moveToFirst()) Pair(cursor.getInt(0), cursor.getInt(1)) else null
        } ?: return null

        // For example, with current (2, 10), candidates (2, 11) and (3, 1) give (2, 11). If season
        // 2 ends at 10, (3, 1) is chosen. An episode with the same pair as the current one is
        // never returned.
        val (curSeason, curEpisode) = current
        // Caută primul episod cu (seasonNum > curSeason) sau (seasonNum = curSeason și epNum > curEpisode)
        db.rawQuery("""
            SELECT e.episode_id, e.season_id, e.series_id, e.episode_number, e.name, e.plot,
                   e.stream_id, e.container_extension, e.duration, e.info
            FROM $TABLE_EPISODES e
            JOIN $TABLE_SEASONS s ON e.season_id = s.season_id
            WHERE e.series_id = ? AND e.playlist_id = ?
            AND (
               (s.season_number = ? AND e.episode_number > ?)
               OR s.season_number > ?
            )
            ORDER BY s.season_number ASC, e.episode_number ASC
            LIMIT 1
        """.trimIndent(), arrayOf(seriesId.toString(), playlistId.toString(),
            curSeason.toString(), curEpisode.toString(), curSeason.toString())).use { cursor ->
            if (cursor.moveToFirst()) {
                return EpisodeEntry(
                    episodeId = cursor.getInt(0),
                    seasonId = cursor.getInt(1),
                    seriesId = cursor.getInt(2),
                    episodeNumber = cursor.getInt(3),
                    name = cursor.getString(4) ?: "",
                    plot = cursor.getString(5) ?: "",
                    streamId = cursor.getInt(6),
                    containerExtension = cursor.getString(7) ?: "mkv",
                    duration = cursor.getString(8) ?: "",
                    info = cursor.getString(9) ?: ""
                )
            }
        }
        return null
    }

    /** Găsește episodul anterior — invers lui getNextEpisode. */
    fun getPreviousEpisode(playlistId: Int, seriesId: Int, currentEpisodeId: Int): EpisodeEntry? {
        // Mirrors getNextEpisode with the comparisons reversed and a descending sort, so the
        // largest pair below the current one comes first.
        val db = readableDatabase
        val current = db.rawQuery("""
            SELECT s.season_number, e.episode_number FROM $TABLE_EPISODES e
            JOIN $TABLE_SEASONS s ON e.season_id = s.season_id
            WHERE e.episode_id = ?
        """.trimIndent(), arrayOf(currentEpisodeId.toString())).use { cursor ->
            if (cursor.moveToFirst()) Pair(cursor.getInt(0), cursor.getInt(1)) else null
        } ?: return null

        // For example, from (2, 1), the result is the highest-numbered episode of the highest
        // season below 2, such as (1, 8). From the first episode of the lowest season, it returns
        // null.
        val (curSeason, curEpisode) = current
        db.rawQuery("""
            SELECT e.episode_id, e.season_id, e.series_id, e.episode_number, e.name, e.plot,
                   e.stream_id, e.container_extension, e.duration, e.info
            FROM $TABLE_EPISODES e
            JOIN $TABLE_SEASONS s ON e.season_id = s.season_id
            WHERE e.series_id = ? AND e.playlist_id = ?
            AND (
               (s.season_number = ? AND e.episode_number < ?)
               OR s.season_number < ?
            )
            ORDER BY s.season_number DESC, e.episode_number DESC
            LIMIT 1
        """.trimIndent(), arrayOf(seriesId.toString(), playlistId.toString(),
            curSeason.toString(), curEpisode.toString(), curSeason.toString())).use { cursor ->
            if (cursor.moveToFirst()) {
                return EpisodeEntry(
                    episodeId = cursor.getInt(0),
                    seasonId = cursor.getInt(1),
                    seriesId = cursor.getInt(2),
                    episodeNumber = cursor.getInt(3),
                    name = cursor.getString(4) ?: "",
                    plot = cursor.getString(5) ?: "",
                    streamId = cursor.getInt(6),
                    containerExtension = cursor.getString(7) ?: "mkv",
                    duration = cursor.getString(8) ?: "",
                    info = cursor.getString(9) ?: ""
                )
            }
        }
        return null
    }

    /** Cache invalidation pentru SeriesInfo — verifică dacă există seasons pentru serie. */
    fun getSeriesInfoLastFetch(playlistId: Int, seriesId: Int): Long {
        // Any stored season counts, even one left empty because saveSeasonsAndEpisodes dropped
        // every episode that had no matching season number.
        val db = readableDatabase
        // Valoare simbolică, nu timestamp real: dacă există ≥1 season pentru această serie → 1, altfel 0.
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_SEASONS WHERE series_id = ? AND playlist_id = ?",
            arrayOf(seriesId.toString(), playlistId.toString())
        )
        val count = cursor.use { if (it.moveToFirst()) it.getInt(0) else 0 }
        return if (count > 0) 1L else 0L
    }

    /** Pentru validare: are seria episoade cached? */
    fun hasEpisodesForSeries(playlistId: Int, seriesId: Int): Boolean {
        // Stricter than getSeriesInfoLastFetch: a series with seasons but no episodes returns
        // false here.
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_EPISODES WHERE series_id = ? AND playlist_id = ?",
            arrayOf(seriesId.toString(), playlistId.toString())
        )
        // The && short-circuits, so a cursor with no row yields false without reading a column.
        return cursor.use { it.moveToFirst() && it.getInt(0) > 0 }
    }
}

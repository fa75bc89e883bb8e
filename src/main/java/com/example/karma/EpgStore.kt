package com.example.karma

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import android.util.Log
import android.util.Xml
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.URI
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Indexul EPG local (XMLTV -> SQLite).
 *
 * Sursa e streamata prin XmlPullParser (fara sa tinem tot XML-ul in memorie)
 * si persistam doar programele din fereastra orara retinuta.
 *
 * Schema:
 *  - programmes(playlist_id, channel_id, start, stop, title, descr)
 *        index pe (playlist_id, channel_id, start)
 *  - epg_meta(playlist_id PK, epg_url, indexed_at)
 */
class EpgStore(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Built on first use, so instances that only query never create it.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Activeaza WAL + un mic cache de pagini, ca citirile (queryWindow) sa nu
     * astepte dupa scrierile lungi din tranzactia de indexare.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
        // In WAL mode, NORMAL may lose the last commits on power loss but keeps the file
        // consistent.
        db.execSQL("PRAGMA synchronous=NORMAL;")
        db.execSQL("PRAGMA cache_size=4000;")
        db.execSQL("PRAGMA temp_store=MEMORY;")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_PROGRAMMES (
                playlist_id INTEGER NOT NULL,
                channel_id TEXT,
                start INTEGER,
                stop INTEGER,
                title TEXT,
                descr TEXT
            )
            """.trimIndent()
        )
        // Matches queryWindow's filter and ordering, and the per-playlist delete.
        db.execSQL("CREATE INDEX idx_epg_lookup ON $TABLE_PROGRAMMES(playlist_id, channel_id, start)")
        db.execSQL(
            """
            CREATE TABLE $TABLE_META (
                playlist_id INTEGER PRIMARY KEY,
                epg_url TEXT,
                indexed_at INTEGER
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every upgrade wipes all indexes and timestamps, so each playlist is re-downloaded on its
        // next refresh.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PROGRAMMES")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_META")
        onCreate(db)
    }

    /**
     * Download + parsare + indexare pentru o playlist.
     *
     * Sare peste download daca indexul e proaspat (< 6h), cu exceptia cazului
     * in care `force` e setat.
     *
     * @param playlistId id-ul playlist-ului
     * @param epgUrl     URL-ul XMLTV
     * @param force      ignora fereastra de prospetime
     * @return true la succes (chiar daca XML-ul parsat nu a produs programe) sau
     *         cand indexul e inca proaspat; false la eroare (HTTP/IO/body gol)
     */
    fun refresh(playlistId: Int, epgUrl: String, force: Boolean = false): Boolean {
        if (epgUrl.isBlank()) {
            Log.e(TAG, "refresh: epgUrl gol pentru playlist=$playlistId")
            return false
        }
        val host = hostOf(epgUrl)

        try {
            if (!force) {
                val indexedAt = getIndexedAt(playlistId)
                // 0 means never indexed or a failed read, and both count as stale.
                if (indexedAt > 0L && System.currentTimeMillis() - indexedAt < FRESH_MS) {
                    Log.i(TAG, "refresh: index proaspat (<6h) pentru playlist=$playlistId, skip download")
                    return true
                }
            }

            val t0 = System.currentTimeMillis()
            // Programme times are stored in epoch seconds, not millis.
            val nowSec = t0 / 1000L
            // Fereastra retinuta: de la acum - 6h pana la acum + 72h.
            val windowFrom = nowSec - KEEP_PAST_SEC
            val windowTo = nowSec + KEEP_FUTURE_SEC

            val request = Request.Builder()
                .url(epgUrl)
                // Cu Accept-Encoding setat manual OkHttp nu mai decomprima singur;
                // maybeGunzip se ocupa de asta.
                .header("Accept-Encoding", "gzip")
                .header("User-Agent", "Karma/1.0")
                .build()

            // use() closes the response even on the early returns inside it. Parsing must finish
            // inside the block, because the stream dies with the response.
            val indexed = http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "refresh: HTTP ${response.code} de la $host")
                    return false
                }
                val body = response.body ?: run {
                    Log.e(TAG, "refresh: body gol de la $host")
                    return false
                }

                val rawStream = BufferedInputStream(body.byteStream(), 32 * 1024)
                val stream = maybeGunzip(rawStream, response.header("Content-Encoding"))

                parseAndStore(playlistId, stream, windowFrom, windowTo)
            }
            // This runs only after parseAndStore committed. On any failure indexed_at is
            // unchanged, so the next non-forced call downloads again.
            markIndexed(playlistId, epgUrl)

            val ms = System.currentTimeMillis() - t0
            Log.i(TAG, "refresh: $indexed programe indexate pentru playlist=$playlistId de la $host in ${ms}ms")
            return true
        } catch (e: Throwable) {
            Log.e(TAG, "refresh: esuat pentru playlist=$playlistId host=$host: ${e.javaClass.simpleName}: ${e.message}", e)
            return false
        }
    }

    /** Detecteaza gzip: header Content-Encoding=gzip SAU magic bytes 1f 8b. */
    private fun maybeGunzip(input: BufferedInputStream, contentEncoding: String?): InputStream {
        if (contentEncoding != null && contentEncoding.contains("gzip", ignoreCase = true)) {
            return GZIPInputStream(input, 32 * 1024)
        }
        // Covers gzip bodies sent without Content-Encoding. mark/reset needs the
        // BufferedInputStream, and an empty body reads -1 and passes through unchanged.
        input.mark(2)
        val b1 = input.read()
        val b2 = input.read()
        input.reset()
        if (b1 == 0x1f && b2 == 0x8b) {
            return GZIPInputStream(input, 32 * 1024)
        }
        return input
    }

    /**
     * Streaming XMLTV -> tranzactie SQLite. XmlPullParser in modul non-namespace:
     * <programme start=".." stop=".." channel="..">, <title>, <desc>.
     */
    private fun parseAndStore(playlistId: Int, stream: InputStream, windowFrom: Long, windowTo: Long): Int {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(stream, null)

        val db = writableDatabase
        var indexed = 0

        db.beginTransaction()
        var stmt: SQLiteStatement? = null
        try {
            // The delete and the inserts share one transaction. If parsing throws, the old
            // programmes survive the rollback, and under WAL readers keep seeing them until
            // commit.
            db.delete(TABLE_PROGRAMMES, "playlist_id = ?", arrayOf(playlistId.toString()))

            // Compiled once and reused per row. clearBindings stops values leaking between rows.
            stmt = db.compileStatement(
                """
                INSERT INTO $TABLE_PROGRAMMES (playlist_id, channel_id, start, stop, title, descr)
                VALUES (?, ?, ?, ?, ?, ?)
                """.trimIndent()
            )

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name == "programme") {
                    val channel = parser.getAttributeValue(null, "channel") ?: ""
                    val start = parseTime(parser.getAttributeValue(null, "start"))
                    val stop = parseTime(parser.getAttributeValue(null, "stop"))

                    val title = StringBuilder()
                    val descr = StringBuilder()

                    // Depth-tracking: citim doar textul copiilor directi (title/desc),
                    // ignoram orice nepot. titleDone/descrDone = primul <title>/<desc>
                    // nevid e deja capturat; urmatoarele sunt sarite.
                    var titleDone = false
                    var descrDone = false
                    // Starts at 1 because the parser is already on <programme>.
                    var depth = 1
                    var currentChild = ""

                    outer@ while (depth > 0) {
                        val ev = parser.next()
                        when (ev) {
                            // The nested loop consumes the whole <programme> subtree. When the
                            // outer loop then calls next(), it moves past </programme> and never
                            // sees a child <title> as a top-level tag.
                            XmlPullParser.END_DOCUMENT -> break@outer
                            XmlPullParser.START_TAG -> {
                                depth++
                                if (depth == 2) currentChild = parser.name
                            }
                            XmlPullParser.END_TAG -> {
                                depth--
                                if (depth > 0) {
                                    if (depth == 1) {
                                        // A flag is only set when text was captured. An empty
                                        // first <title/> does not block a later, non-empty one;
                                        // otherwise the first non-empty one wins.
                                        if (currentChild == "title" && title.isNotEmpty()) titleDone = true
                                        if (currentChild == "desc" && descr.isNotEmpty()) descrDone = true
                                        currentChild = ""
                                    }
                                }
                                // la depth == 0 -> </programme>, bucla se opreste
                            }
                            XmlPullParser.TEXT -> {
                                // Only direct text of <title>/<desc> is kept. Text inside deeper
                                // markup, at depth 3 or more, is dropped.
                                if (depth == 2) {
                                    val txt = parser.text ?: ""
                                    if (currentChild == "title") {
                                        // The cap is checked before appending, so one text chunk
                                        // can overshoot it. take() at bind time trims the result
                                        // back to MAX_TITLE.
                                        if (!titleDone && title.length < MAX_TITLE) title.append(txt)
                                    } else if (currentChild == "desc") {
                                        if (!descrDone && descr.length < MAX_DESCR) descr.append(txt)
                                    }
                                }
                            }
                        }
                    }

                    // Programe fara stop valid -> durata implicita.
                    val effectiveStop = if (stop > start) stop else start + DEFAULT_DURATION_SEC

                    // Doar programele care ating fereastra retinuta
                    // ([start < W_to  &&  stop > W_from]) si au canal + start valid.
                    if (channel.isNotEmpty() && start > 0L && effectiveStop > windowFrom && start < windowTo) {
                        stmt.clearBindings()
                        stmt.bindLong(1, playlistId.toLong())
                        stmt.bindString(2, channel)
                        stmt.bindLong(3, start)
                        stmt.bindLong(4, effectiveStop)
                        stmt.bindString(5, title.toString().trim().take(MAX_TITLE))
                        stmt.bindString(6, descr.toString().trim().take(MAX_DESCR))
                        stmt.executeInsert()
                        indexed++
                    }
                }
                event = parser.next()
            }

            db.setTransactionSuccessful()
        } finally {
            // The statement is released whether parsing finished or threw.
            stmt?.close()
            db.endTransaction()
        }
        return indexed
    }

    /** Marcheaza indexarea reusita ((re)porneste fereastra de prospetime de 6h). */
    private fun markIndexed(playlistId: Int, epgUrl: String) {
        val db = writableDatabase
        val cv = ContentValues().apply {
            put("playlist_id", playlistId)
            put("epg_url", epgUrl)
            put("indexed_at", System.currentTimeMillis())
        }
        // playlist_id is the primary key, so this keeps one row per playlist and overwrites the
        // timestamp.
        db.insertWithOnConflict(TABLE_META, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Citeste fereastra orara pentru un set de canale (maxim MAX_CHANNELS distincte):
     *   { channelId: [ { "s", "e", "t", "d" }, ... ] }
     * ordonat pe channel_id + start.
     */
    fun queryWindow(playlistId: Int, channelIds: List<String>, fromSec: Long, toSec: Long): JSONObject {
        val result = JSONObject()
        try {
            // At most 300 ids plus 3 other arguments keeps the query under SQLite's default limit
            // of 999 bound variables.
            val ids = channelIds.filter { it.isNotEmpty() }.distinct().take(MAX_CHANNELS)
            if (ids.isEmpty()) return result

            val placeholders = ids.joinToString(",") { "?" }
            // Argument order must follow the placeholders: playlist, ids, from, to.
            val args = ArrayList<String>(ids.size + 3)
            args.add(playlistId.toString())
            args.addAll(ids)
            // Bound as text. The INTEGER affinity of start/stop makes SQLite compare these
            // numerically.
            args.add(fromSec.toString())
            args.add(toSec.toString())

            val sql = """
                SELECT channel_id, start, stop, title, descr FROM $TABLE_PROGRAMMES
                WHERE playlist_id = ? AND channel_id IN ($placeholders)
                  AND stop > ? AND start < ?
                ORDER BY channel_id ASC, start ASC
            """.trimIndent()

            readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
                while (c.moveToNext()) {
                    val cid = c.getString(0) ?: continue
                    var arr = result.optJSONArray(cid)
                    if (arr == null) {
                        arr = JSONArray()
                        result.put(cid, arr)
                    }
                    val obj = JSONObject()
                    obj.put("s", c.getLong(1))
                    obj.put("e", c.getLong(2))
                    obj.put("t", c.getString(3) ?: "")
                    obj.put("d", c.getString(4) ?: "")
                    arr.put(obj)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "queryWindow: ${e.javaClass.simpleName}: ${e.message}", e)
        }
        return result
    }

    /** True daca exista cel putin un program indexat pentru aceasta playlist. */
    fun isIndexed(playlistId: Int): Boolean {
        return try {
            readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM $TABLE_PROGRAMMES WHERE playlist_id = ? LIMIT 1",
                arrayOf(playlistId.toString())
            ).use { c -> c.moveToFirst() && c.getInt(0) > 0 }
        } catch (e: Throwable) {
            Log.e(TAG, "isIndexed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /** Millis la care au fost indexate programele playlist-ului (0 = niciodata). */
    fun getIndexedAt(playlistId: Int): Long {
        // No row and a read error both give 0.
        return try {
            readableDatabase.rawQuery(
                "SELECT indexed_at FROM $TABLE_META WHERE playlist_id = ?",
                arrayOf(playlistId.toString())
            ).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
        } catch (e: Throwable) {
            Log.e(TAG, "getIndexedAt: ${e.javaClass.simpleName}: ${e.message}")
            0L
        }
    }

    /** Sterge programele + metadata pentru o playlist. */
    fun clearPlaylist(playlistId: Int) {
        try {
            val db = writableDatabase
            // Both tables are cleared together or not at all.
            db.beginTransaction()
            try {
                db.delete(TABLE_PROGRAMMES, "playlist_id = ?", arrayOf(playlistId.toString()))
                db.delete(TABLE_META, "playlist_id = ?", arrayOf(playlistId.toString()))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "clearPlaylist: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // ---------------------------------------------------------------------
    // Parser XMLTV <timestamp>.
    // Formatul: YYYYMMDDHHmmss [+HHMM|-HHMM|Z]. Fara fus -> ora LOCALA (TZ
    // default).
    // ---------------------------------------------------------------------
    private fun parseTime(raw: String?): Long {
        if (raw == null) return 0L
        val s = raw.trim()
        if (s.isEmpty()) return 0L

        // Cifrele de la inceput; <8 cifre = timestamp invalid (0).
        val dig = StringBuilder(14)
        var i = 0
        // Reads at most 14 digits. Extra digits stay in the tail, which then matches no offset
        // form.
        while (i < s.length && dig.length < 14) {
            val c = s[i]
            if (c in '0'..'9') { dig.append(c); i++ } else break
        }
        if (dig.length < 8) return 0L

        // Padare: accepta timestamp-uri scurte (YYYYMMDD).
        while (dig.length < 14) dig.append('0')

        // Offset (daca exista) trailing: [+-]HHMM, Z, GMT, UTC.
        var offsetSec = 0L
        var hasOffset = false
        val tail = s.substring(i).trim()
        if (tail.isNotEmpty()) {
            val c0 = tail[0]
            // Only the first five characters of the tail are used, so "+0200" gives 7200 s. A
            // colon form like "+02:00" fails the minute parse, and the time is then read as local.
            if ((c0 == '+' || c0 == '-') && tail.length >= 5) {
                val oh = tail.substring(1, 3).toIntOrNull()
                val om = tail.substring(3, 5).toIntOrNull()
                if (oh != null && om != null) {
                    val sign = if (c0 == '-') -1L else 1L
                    offsetSec = sign * (oh * 3600L + om * 60L)
                    hasOffset = true
                }
            } else if (c0 == 'Z' || c0 == 'z' || tail.equals("UTC", true) || tail.equals("GMT", true)) {
                offsetSec = 0L
                hasOffset = true
            }
        }

        return try {
            val y = dig.substring(0, 4).toInt()
            val mo = dig.substring(4, 6).toInt()
            val d = dig.substring(6, 8).toInt()
            val h = dig.substring(8, 10).toInt()
            val mi = dig.substring(10, 12).toInt()
            val se = dig.substring(12, 14).toInt()

            // With an explicit offset the fields are read as UTC and shifted below. Without one,
            // the default zone decides, so the same file can index differently on devices in
            // different zones.
            val tz = if (hasOffset) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
            val cal = GregorianCalendar(tz)
            cal.clear()
            cal.set(y, mo - 1, d, h, mi, se)
            cal.set(Calendar.MILLISECOND, 0)
            // The fields were read as if they were UTC, so subtracting the offset gives true UTC
            // seconds. For example, 12:00:00 +0200 is read as 12:00 UTC, and 12:00 minus 7200 s
            // gives 10:00 UTC.
            cal.timeInMillis / 1000L - offsetSec
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Logs show only the host, or "?" when the URL has none or does not parse.
     */
    private fun hostOf(url: String): String =
        try { URI(url).host ?: "?" } catch (e: Exception) { "?" }

    companion object {
        private const val TAG = "KARMA_EPG"
        private const val DB_NAME = "karma_epg.db"
        private const val DB_VERSION = 1
        private const val TABLE_PROGRAMMES = "programmes"
        private const val TABLE_META = "epg_meta"

        // Index considerat proaspat (6h).
        private const val FRESH_MS = 6L * 60 * 60 * 1000

        // Durata implicita pentru programele fara stop valid.
        private const val DEFAULT_DURATION_SEC = 3600L

        // Fereastra retinuta in jurul "acum".
        private const val KEEP_PAST_SEC = 6L * 3600L   // 6h in urma
        /**
         * The kept window spans 78 h: 6 h back plus 72 h ahead.
         */
        private const val KEEP_FUTURE_SEC = 72L * 3600L // 72h inainte

        // Numarul maxim de canale distincte intr-o interogare queryWindow.
        private const val MAX_CHANNELS = 300

        // Plafonare pe lungimea campurilor.
        private const val MAX_TITLE = 300
        private const val MAX_DESCR = 1000
    }
}

/*
 * Shared helpers for the Robolectric tests: launching MainActivity with a panel URL, waiting on
 * the main looper for background work, pressing and clicking views, and serving test content from
 * MockWebServer. Provider serves a playlist, an XMLTV guide, stream files and Xtream API answers
 * from one local server. loaded() gets past the panel by having it refuse, then hands a
 * PlaylistMeta to the activity.
 */
package com.example.karma

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (background threads post their results there). */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    // The condition is checked before the deadline, so it passes even on the last round; each
    // failed check sleeps 20 ms so background threads can post their results.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("condition not met in time", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Starts MainActivity as the launcher does, with its panel setting pointed at [panelUrl]. */
fun launch(panelUrl: String): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_PANEL_URL, panelUrl).putExtra(MainActivity.EXTRA_PLAYLIST_ID, 7)
    ).setup().get()

fun MainActivity.textOf(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * isShown holds only when the view and every ancestor are visible and attached, so a view inside a
 * hidden layout counts as not shown.
 */
fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).isShown

/** A MockWebServer answering each path from [routes]; anything else is a 404. */
fun server(routes: (RecordedRequest) -> MockResponse?): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        // A null from routes becomes a 404.
        override fun dispatch(request: RecordedRequest) = routes(request) ?: MockResponse().setResponseCode(404)
    }
    // start() binds a local port; url() is read only after this.
    start()
}

/**
 * The status is 200 by default.
 */
fun ok(body: String) = MockResponse().setBody(body)

/**
 * One MockWebServer as the M3U host, the XMLTV host and the Xtream provider (user "u", password
 * "p"); [calls] counts the player_api actions it answered.
 */
class Provider(private val epg: String = "") {
    // Requests are dispatched on MockWebServer's own threads, hence a concurrent map; merge adds 1
    // for each answered action.
    val calls = java.util.concurrent.ConcurrentHashMap<String, Int>()
    val server: MockWebServer = com.example.karma.server { r ->
        val path = r.requestUrl!!.encodedPath
        when {
            path == "/list.m3u" -> ok(m3u())
            path == "/empty.m3u" -> ok("#EXTM3U\n")
            path == "/epg.xml" -> ok(epg)
            // Two paths serve the 20-second silent stream; the other stream paths in the playlist
            // get a 404.
            path == "/live/1.ts" || path == "/series/u/p/1001.mp4" -> MockResponse().setBody(okio.Buffer().write(mp3(20)))
            // A live stream that takes a while to open.
            path == "/live/2.ts" -> MockResponse().setBody(okio.Buffer().write(mp3(20))).setHeadersDelay(5, java.util.concurrent.TimeUnit.SECONDS)
            // An 8×8 PNG drawn by ImageIO, sent a second late so that a logo is still loading
            // while a test rebinds its row.
            path == "/logo.png" -> MockResponse().setBody(okio.Buffer().write(java.io.ByteArrayOutputStream().also {
                javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
            }.toByteArray())).setBodyDelay(1, java.util.concurrent.TimeUnit.SECONDS)
            // Only user "u" gets API answers; any other user falls through to a 404.
            path == "/player_api.php" && r.requestUrl!!.queryParameter("username") == "u" -> {
                val action = r.requestUrl!!.queryParameter("action")!!
                calls.merge(action, 1, Int::plus)
                // Series info is keyed by series id as well, so series 102 finds no entry and,
                // like any unknown action, gets a 404.
                api[if (action == "get_series_info") "$action=${r.requestUrl!!.queryParameter("series_id")}" else action]?.let(::ok)
            }
            else -> null
        }
    }
    // The server's root URL without its trailing slash, so each path below is appended with its
    // own slash.
    val base = server.url("/").toString().trimEnd('/')

    // Every entry points back at [base]: four live channels (one adult), two movies under a group
    // containing a comma, and one radio.
    private fun m3u() = """
        #EXTM3U x-tvg-url="$base/epg.xml"
        #EXTINF:-1 tvg-id="pro.ro" tvg-logo="$base/logo.png" group-title="Sport",Pro Sport
        $base/live/1.ts
        #EXTINF:-1 tvg-id="digi24.ro" group-title="Stiri",Digi 24
        $base/live/2.ts
        #EXTINF:-1 tvg-id="antena3.ro" group-title="Stiri",Antena 3
        $base/live/3.ts
        #EXTINF:-1 group-title="XXX Adult",Night Show
        $base/live/4.ts
        #EXTINF:-1 group-title="VOD Filme, 2024",Film Unu
        $base/movie/10.mkv
        #EXTINF:-1 group-title="VOD Filme, 2024",Film Doi
        $base/movie/11.mkv
        #EXTINF:-1 group-title="Radio FM",Radio Zu
        $base/radio/20.mp3
    """.trimIndent()

    // Answers keyed by action; season 2's episode_num is a number, where season 1's are strings.
    private val api = mapOf(
        "get_live_categories" to """[{"category_id":"1","category_name":"Stiri"},{"category_id":"2","category_name":"Sport"}]""",
        "get_vod_categories" to """[{"category_id":"3","category_name":"VOD Filme"}]""",
        "get_series_categories" to """[{"category_id":"5","category_name":"Drama"},{"category_id":"6","category_name":"Comedie"}]""",
        "get_series" to """[
            {"series_id":101,"name":"Casa","cover":"","plot":"O familie.","cast":"Ana","director":"Ion","genre":"Drama","releaseDate":"2020-01-01","category_id":"5"},
            {"series_id":102,"name":"Râsete","cover":"","category_id":"6"}]""",
        "get_series_info=101" to """{"seasons":[{"season_number":1,"name":"Sezonul 1"}],"episodes":{
            "1":[{"id":"1001","episode_num":"1","title":"Începutul","container_extension":"mp4"},
                 {"id":"1002","episode_num":"2","title":"Urmarea","container_extension":"mp4"}],
            "2":[{"id":"2001","episode_num":1,"title":"Sezonul doi","container_extension":"mkv"}]}}"""
    )

    // [epgUrl] defaults to empty, so the list header's guide URL is used; the Xtream credentials
    // point at this same server.
    fun meta(m3u: String = "/list.m3u", epgUrl: String = "") = PanelApi.PlaylistMeta(
        playlistId = 7, playlistName = "Lista mea", expiry = "2027-01-31", trialDays = "5",
        m3uUrl = base + m3u, epgUrl = epgUrl,
        liveKeywords = "sport, stiri", movieKeywords = "vod,film", seriesKeywords = "serial", radioKeywords = "radio",
        livePriority = listOf("sport"),
        xtream = ChannelsDatabase.XtreamCredentials(server.hostName, server.port, "u", "p"),
    )
}

/** MainActivity started as usual (the panel refuses), then given [meta] as the panel would. */
fun loaded(meta: PanelApi.PlaylistMeta): MainActivity {
    // The panel always answers 403, so startup ends on the not-activated screen; the playlist is
    // then loaded directly.
    val panel = server { MockResponse().setResponseCode(403) }
    val activity = launch(panel.url("/").toString().trimEnd('/'))
    waitUntil { activity.shown(R.id.notActivatedLayout) }
    activity.loadPlaylist(meta)
    // Loading runs in the background; the home screen appears once it is done.
    waitUntil { activity.shown(R.id.homeLayout) }
    return activity
}

fun MainActivity.press(id: Int) {
    findViewById<View>(id).performClick()
    // Idling runs the work that the click posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * AbsListView covers both the list ids and the grid ids.
 */
fun MainActivity.list(id: Int): android.widget.AbsListView = findViewById(id)

/** Clicks row [position] of the list or grid [id] as a user would. */
fun MainActivity.clickRow(id: Int, position: Int) {
    val view = list(id)
    // The row view passed is built fresh, and the position doubles as the item id.
    view.performItemClick(view.adapter.getView(position, null, view), position, position.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Null while no media item is set.
 */
fun MainActivity.playingUrl(): String? = player.currentMediaItem?.localConfiguration?.uri?.toString()

/**
 * [seconds] of silent MPEG audio (128 kbit/s CBR frames): the player reads its duration, and with no
 * decoder under Robolectric its clock runs the stream to the end.
 */
fun mp3(seconds: Int): ByteArray {
    // Each frame is 417 bytes, with four header bytes set and the rest zero; 20 seconds gives 20 ×
    // 44100 / 1152 = 765 frames after integer division, so 765 × 417 = 319,005 bytes.
    val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC4.toByte() }
    return ByteArray(0).plus((1..seconds * 44100 / 1152).flatMap { frame.asList() })
}

/*
 * Fetches a playlist's metadata from a panel server and turns the JSON reply into a PlaylistMeta.
 * fetchPlaylistMeta builds the URL from the server address, the MAC and the playlist id, then runs
 * the request on a shared OkHttp client. It throws PanelError on a failed status or a missing
 * body. Absent fields fall back to empty strings or defaults.
 */
package com.example.karma

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * مكالمات لوحة KARMA: جلب بيانات قائمة التشغيل (playlist-meta) وبيانات Xtream المرفقة بها.
 */
object PanelApi {

    private const val TAG = "KARMA_PANEL"

    /**
     * Every call reuses this one client, which waits up to 15 seconds to connect and 30 seconds
     * per read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the HTTP status of the failure; the value 500 also stands for a successful response
     * that had no body.
     */
    class PanelError(val code: Int) : Exception("panel HTTP $code")

    data class PlaylistMeta(
        val playlistId: Int,
        val playlistName: String,
        val expiry: String,
        val trialDays: String,
        val m3uUrl: String,
        val epgUrl: String,
        val liveKeywords: String,
        val movieKeywords: String,
        val seriesKeywords: String,
        val radioKeywords: String,
        val livePriority: List<String>,
        val xtream: ChannelsDatabase.XtreamCredentials?,
    )

    /**
     * execute() blocks the calling thread until the reply arrives or a timeout hits, so callers
     * must run this off the UI thread.
     */
    fun fetchPlaylistMeta(
        serverUrl: String,
        mac: String,
        playlistId: Int,
    ): PlaylistMeta {
        // For example, AA:BB:CC:11:22:33 is sent as AA-BB-CC-11-22-33.
        val macParam = mac.replace(":", "-")
        val url = "$serverUrl/api/playlist-meta?mac=$macParam&playlist_id=$playlistId"
        val req = Request.Builder().url(url)
            .header("User-Agent", "KarmaPlayer/1.0")
            .build()

        // use closes the response whether the block returns or throws.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "playlist-meta: HTTP ${resp.code}")
                throw PanelError(resp.code)
            }
            val body = resp.body?.string() ?: throw PanelError(500)
            // A body that is not a JSON object makes this throw JSONException, which reaches the
            // caller.
            val json = JSONObject(body)
            val xJson = json.optJSONObject("xtream")
            // بيانات Xtream تُعتبر صالحة فقط إذا كان host و username غير فارغين
            val xtream = if (xJson != null) {
                // The port defaults to 80, and a missing or empty scheme becomes http.
                ChannelsDatabase.XtreamCredentials(
                    host = xJson.optString("host", ""),
                    port = xJson.optInt("port", 80),
                    username = xJson.optString("username", ""),
                    password = xJson.optString("password", ""),
                    scheme = xJson.optString("scheme", "http").ifEmpty { "http" },
                ).takeIf { it.host.isNotEmpty() && it.username.isNotEmpty() }
            } else null

            // A missing array leaves the priority list empty, and empty entries are skipped.
            val prioArr = json.optJSONArray("live_priority")
            val priority = mutableListOf<String>()
            if (prioArr != null) {
                for (i in 0 until prioArr.length()) {
                    val s = prioArr.optString(i, "")
                    if (s.isNotEmpty()) priority.add(s)
                }
            }

            // If the reply omits playlist_id, the requested id is kept.
            val meta = PlaylistMeta(
                playlistId = json.optInt("playlist_id", playlistId),
                playlistName = json.optString("playlist_name", ""),
                expiry = json.optString("expiry", ""),
                trialDays = json.optString("trial_days", ""),
                m3uUrl = json.optString("m3u_url", ""),
                epgUrl = json.optString("epg_url", ""),
                liveKeywords = json.optString("live_keywords", ""),
                movieKeywords = json.optString("movie_keywords", ""),
                seriesKeywords = json.optString("series_keywords", ""),
                radioKeywords = json.optString("radio_keywords", ""),
                livePriority = priority,
                xtream = xtream,
            )
            Log.i(TAG, "playlist-meta ok: ${meta.playlistName}, xtream=${meta.xtream?.host ?: "n/a"}")
            return meta
        }
    }
}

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

fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).isShown

/** A MockWebServer answering each path from [routes]; anything else is a 404. */
fun server(routes: (RecordedRequest) -> MockResponse?): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = routes(request) ?: MockResponse().setResponseCode(404)
    }
    start()
}

fun ok(body: String) = MockResponse().setBody(body)

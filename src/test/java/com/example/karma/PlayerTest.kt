/*
 * Checks the player screen: the now-and-next guide for the playing channel, and fullscreen mode.
 * The guide is built from XMLTV the provider serves and is indexed in the background. In
 * fullscreen, double taps on either side of the player view seek, and a single tap hides the
 * control bar. Guide times are written around a minute-aligned now, so the clock times shown on
 * screen come out exact.
 */
package com.example.karma

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private val hour = 3_600_000L
    /**
     * Now, rounded down to a whole minute: 12:34:56.789 becomes 12:34:00.000, so the HH:mm of now
     * plus half an hour matches what the screen shows.
     */
    private val now = System.currentTimeMillis() / 60_000 * 60_000

    /** XMLTV time of [ms] written in UTC+2, as many providers send it. */
    private fun xmltv(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT+2") }.format(Date(ms)) + " +0200"

    /**
     * Builds one programme element; a null [stop] leaves the stop attribute out.
     */
    private fun programme(channel: String, start: Long, stop: Long?, title: String) =
        """<programme channel="$channel" start="${xmltv(start)}"${stop?.let { " stop=\"${xmltv(it)}\"" } ?: ""}><title>$title</title><desc>Despre $title</desc></programme>"""

    @Test
    fun thePlayingChannelShowsNowAndNextFromTheIndexedGuide() {
        // The current programme ran from half an hour ago to half an hour ahead; the next one
        // follows for an hour and a half.
        val epg = "<tv>" + programme("digi24.ro", now - hour / 2, now + hour / 2, "Știrile zilei") +
            programme("digi24.ro", now + hour / 2, now + 2 * hour, "Sport la zi") + "</tv>"
        val activity = loaded(Provider(epg).meta())
        // Guide indexing runs off the main thread, so the test waits for it before choosing a
        // channel.
        waitUntil { activity.epgStore.isIndexed(7) }
        activity.press(R.id.btnLiveTV)
        // Row 1 of the full live list is the channel whose tvg-id the guide uses; row 0's id has
        // no programmes, so both fields clear further down.
        activity.clickRow(R.id.listChannels, 1)
        assertEquals("Știrile zilei", activity.textOf(R.id.tvCurrentProgram))
        assertEquals("Despre Știrile zilei", activity.textOf(R.id.tvCurrentDescription))
        assertEquals("Sport la zi", activity.textOf(R.id.tvNextTitle))
        // The next programme's start is shown in the default locale as HH:mm.
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now + hour / 2)), activity.textOf(R.id.tvNextTime))
        activity.clickRow(R.id.listChannels, 0)
        assertEquals("", activity.textOf(R.id.tvCurrentProgram))
        assertEquals("", activity.textOf(R.id.tvNextTitle))
    }

    /**
     * A down and an up 50 ms apart at [x], 10 px from the top, make one tap.
     */
    private fun PlayerView.tap(x: Float, at: Long) {
        dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, 10f, 0))
        dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, 10f, 0))
    }

    @Test
    fun fullscreenDoubleTapsSeekWithinTheStreamAndATapTogglesTheBar() {
        val activity = loaded(Provider().meta())
        activity.press(R.id.btnLiveTV)
        activity.clickRow(R.id.listChannels, 0)
        // The 20-second test stream must report its duration before seeks near its end can be
        // checked.
        waitUntil { activity.player.duration != C.TIME_UNSET }
        activity.press(R.id.btnSideFullscreen)
        assertFalse(activity.shown(R.id.listCategories))
        assertTrue(activity.shown(R.id.fullscreenControlsBar))
        activity.press(R.id.btnFsPlayPause)

        val view = activity.findViewById<PlayerView>(R.id.playerView)
        val left = 1f
        // Each side is tapped 1 px in from the edge.
        val right = view.width - 1f
        assertTrue(view.width > 0)
        // Seeks to [from], sends two taps 150 ms apart at [x], runs the posted work and returns
        // the new position.
        fun doubleTap(x: Float, from: Long): Long {
            activity.player.seekTo(from)
            val t = SystemClock.uptimeMillis()
            view.tap(x, t)
            view.tap(x, t + 150)
            shadowOf(Looper.getMainLooper()).idle()
            return activity.player.currentPosition
        }
        // A right double tap moves 10 s on: 5,000 becomes 15,000.
        assertEquals(15_000L, doubleTap(right, 5_000))
        // A seek to the very end reads back a millisecond short of it.
        assertEquals(activity.player.duration.toDouble(), doubleTap(right, activity.player.duration - 3_000).toDouble(), 1.0)
        // A left double tap moves 10 s back: 15,000 becomes 5,000, and from 4,000 it stops at 0
        // rather than going negative.
        assertEquals(5_000L, doubleTap(left, 15_000))
        assertEquals(0L, doubleTap(left, 4_000))
        // A stream still opening has no duration yet: a double tap on the right seeks forward all the same.
        activity.clickRow(R.id.listChannels, 1)
        assertEquals(15_000L, doubleTap(right, 5_000))

        // One tap, then the looper's clock is run 500 ms on so that delayed tap handling can fire;
        // the bar, shown until then, is hidden.
        view.tap(left, SystemClock.uptimeMillis())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(activity.shown(R.id.fullscreenControlsBar))

        // Back leaves fullscreen, and the category list shows again.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.shown(R.id.listCategories))
    }
}

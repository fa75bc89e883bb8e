/*
 * Covers movie playback and resume. Opening a movie from the grid plays its URL on the detail
 * screen, and the play/pause button stores the position in the database. The home screen's
 * continue-watching row then plays the movie again from that point. A movie stored as nearly
 * finished is left out of that row and restarts from zero.
 */
package com.example.karma

import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoviesTest {

    private val provider = Provider()

    @Test
    fun aMoviePlaysSavesItsPlaceAndResumesFromTheContinueWatchingRow() {
        val activity = loaded(provider.meta())
        activity.press(R.id.btnMovies)
        // The playlist holds two movie entries, both under a group whose name contains a comma.
        assertEquals(2, activity.list(R.id.gridChannels).adapter.count)
        activity.clickRow(R.id.gridChannels, 0)
        assertTrue(activity.shown(R.id.movieDetailLayout))
        assertEquals("Film Unu", activity.textOf(R.id.tvDetailTitle))
        val url = "${provider.base}/movie/10.mkv"
        assertEquals(url, activity.playingUrl())
        assertEquals(0L, activity.player.currentPosition)

        activity.player.seekTo(125_000)
        // The position set by seekTo is what the play/pause press stores; the stored pair's first
        // value is that position in milliseconds.
        activity.press(R.id.btnDetailPlayPause)
        assertEquals(125_000L, activity.channelsDb.getMovieProgress(url).first)
        activity.press(R.id.btnDetailReturn)
        activity.press(R.id.btnSideHome)

        val row = activity.findViewById<LinearLayout>(R.id.continueWatchingRow)
        assertTrue(activity.shown(R.id.continueWatchingSection))
        assertEquals("Film Unu", row.getChildAt(0).findViewById<TextView>(R.id.cwTitle).text.toString())
        row.getChildAt(0).performClick()
        assertEquals(url, activity.playingUrl())
        assertEquals(125_000L, activity.player.currentPosition)
    }

    @Test
    fun aWatchedMovieLeavesTheRowAndStartsAgainFromTheBeginning() {
        val activity = loaded(provider.meta())
        val url = "${provider.base}/movie/11.mkv"
        // 5,800,000 of 6,000,000 ms is about 97% watched.
        activity.channelsDb.saveMovieProgress(url, "Film Doi", 5_800_000, 6_000_000)
        activity.press(R.id.btnMovies)
        // Home is reached only after the progress was stored, so the section is checked against
        // it.
        activity.press(R.id.btnSideHome)
        assertFalse(activity.shown(R.id.continueWatchingSection))
        activity.press(R.id.btnMovies)
        activity.clickRow(R.id.gridChannels, 1)
        assertEquals(url, activity.playingUrl())
        assertEquals(0L, activity.player.currentPosition)
    }
}

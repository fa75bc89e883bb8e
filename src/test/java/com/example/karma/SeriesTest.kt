/*
 * Follows a series from the provider's Xtream API. Opening it shows its details, seasons and
 * episodes and plays the first episode. Progress and favourites are stored, and a second opening
 * takes the seasons from the database and resumes the last episode watched. The second test runs
 * the player to the end of an episode, then steps through episodes with the fullscreen buttons
 * across the season boundary.
 */
package com.example.karma

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeriesTest {

    private val provider = Provider()
    /**
     * Episode URL in the server's series path, with user "u" and password "p".
     */
    private fun episodeUrl(id: Int, ext: String) = "${provider.base}/series/u/p/$id.$ext"

    /**
     * Season data is fetched in the background, so this waits until the episode list has an
     * adapter.
     */
    private fun MainActivity.openFirstSeries() {
        clickRow(R.id.gridChannels, 0)
        waitUntil { list(R.id.lvSeriesEpisodes).adapter != null }
    }

    /**
     * Season and episode rows are plain TextViews; each call inflates a fresh one.
     */
    private fun MainActivity.row(id: Int, position: Int) = list(id).let { it.adapter.getView(position, null, it) as TextView }

    @Test
    fun aSeriesOpensListsSeasonsAndEpisodesPlaysAndResumes() {
        val activity = loaded(provider.meta())
        activity.press(R.id.btnSeries)
        // Series categories keep the API order on this screen.
        assertEquals(listOf("Toate" to 2, "❤️ Favorite" to 0, "Drama" to 1, "Comedie" to 1), activity.categories)
        activity.openFirstSeries()
        assertEquals(listOf("Casa", "O familie.", "Ana", "Ion", "Drama", "2020-01-01"),
            listOf(R.id.tvSeriesTitle, R.id.tvSeriesPlot, R.id.tvSeriesCast, R.id.tvSeriesDirector, R.id.tvSeriesGenre, R.id.tvSeriesReleaseDate).map(activity::textOf))
        // The API names only season 1, yet two seasons are listed, one for each key of the
        // episodes map.
        assertEquals(listOf("S01", "S02"), (0..1).map { activity.row(R.id.lvSeriesSeasons, it).text.toString() })
        // An episode label is E, a two-digit number and the title; season 1 sends its numbers as
        // strings, season 2 as a JSON number.
        assertEquals("E02 Urmarea", activity.row(R.id.lvSeriesEpisodes, 1).text.toString())
        // Opening a series starts its first episode.
        assertEquals(episodeUrl(1001, "mp4"), activity.playingUrl())

        activity.row(R.id.lvSeriesEpisodes, 1).performClick()
        assertEquals(episodeUrl(1002, "mp4"), activity.playingUrl())
        activity.player.seekTo(42_000)
        activity.press(R.id.btnSeriesPlayPause)
        // Episodes are looked up by season id in the database: here index 1 of the first season.
        val urmarea = activity.channelsDb.getEpisodesForSeason(activity.channelsDb.getSeasonsForSeries(7, 101)[0].seasonId)[1]
        assertEquals(42_000L, activity.channelsDb.getEpisodeProgress(urmarea.episodeId).first)
        // An episode with stored progress gets a play mark before its label.
        assertEquals("▶ E02 Urmarea", activity.row(R.id.lvSeriesEpisodes, 1).text.toString())

        activity.row(R.id.lvSeriesSeasons, 1).performClick()
        assertEquals(1, activity.currentSeasonIndex)
        assertEquals("E01 Sezonul doi", activity.row(R.id.lvSeriesEpisodes, 0).text.toString())

        // Series favourites are keyed by a prefix and the series id.
        activity.press(R.id.btnSeriesFavorite)
        assertEquals(setOf("xtream-series:101"), activity.favoriteIds)
        activity.press(R.id.btnSeriesReturn)
        // Category row 1 is the favourites entry, now holding the one series.
        activity.clickRow(R.id.listCategories, 1)
        assertEquals(1, activity.list(R.id.gridChannels).adapter.count)

        // The second opening reads the cached seasons and resumes the last episode where it stood.
        activity.openFirstSeries()
        assertEquals(1, provider.calls["get_series_info"])
        assertEquals(episodeUrl(1002, "mp4"), activity.playingUrl())
        assertEquals(42_000L, activity.player.currentPosition)
    }

    @Test
    fun theEndOfAnEpisodeAndNextAndPreviousCrossSeasonsAndStopAtTheEnds() {
        val activity = loaded(provider.meta())
        activity.press(R.id.btnSeries)
        activity.openFirstSeries()
        waitUntil { activity.player.duration != androidx.media3.common.C.TIME_UNSET }
        activity.player.seekTo(activity.player.duration)
        // The player's clock is Robolectric's: it has to be run on to the end.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); activity.playingUrl() == episodeUrl(1002, "mp4") }
        // The first Prev reaches episode 1; the second, already at the first episode, stays there.
        activity.press(R.id.btnFsPrevEp)
        activity.press(R.id.btnFsPrevEp)
        assertEquals(episodeUrl(1001, "mp4"), activity.playingUrl())
        // Next twice goes through E02 into season 2, which moves the season index to 1.
        activity.press(R.id.btnFsNextEp)
        activity.press(R.id.btnFsNextEp)
        assertEquals(episodeUrl(2001, "mkv"), activity.playingUrl())
        assertEquals(1, activity.currentSeasonIndex)
        // At the last episode, Next stays.
        activity.press(R.id.btnFsNextEp)
        assertEquals(episodeUrl(2001, "mkv"), activity.playingUrl())
        // Prev from season 2's first episode goes back to season 1's last, whose row is then
        // highlighted.
        activity.press(R.id.btnFsPrevEp)
        assertEquals(episodeUrl(1002, "mp4"), activity.playingUrl())
        assertTrue(activity.row(R.id.lvSeriesEpisodes, 1).currentTextColor != android.graphics.Color.WHITE)
    }
}

/*
 * Checks what loading a playlist leaves behind: channels sorted into types and categories, the
 * playlist metadata and Xtream credentials, the series catalogue from the provider's API, and the
 * home screen labels. It also checks parseM3u on its own with other keyword lists. Finally, it
 * checks that a playlist that can't be fetched, or that holds no entry, saves nothing.
 */
package com.example.karma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {

    @Test
    fun loadPlaylistSavesTheListTheSeriesAndShowsHome() {
        val provider = Provider()
        val activity = loaded(provider.meta())
        val db = activity.channelsDb
        // With adult content shown, the counts include the adult live channel, giving 4 live.
        db.hideAdult = false
        assertEquals(4, db.getCountByType(7, "live"))
        assertEquals(2, db.getCountByType(7, "movie"))
        assertEquals(1, db.getCountByType(7, "radio"))
        assertEquals(2, db.getCountByTypeAndCategory(7, "live", "Stiri"))
        val digi = db.loadChannelsPage(7, "live", "Stiri", null, 0, 10).first()
        assertEquals(Channel(2, "Digi 24", "", "Stiri", "${provider.base}/live/2.ts", "live", "digi24.ro"), digi)
        assertEquals("Film Unu", db.loadChannelsPage(7, "movie", null, null, 0, 10).first().name)

        val saved = db.getMetadata(7)!!
        // The meta's EPG URL is empty, so the stored tvg URL is the x-tvg-url from the list
        // header.
        assertEquals(listOf("Lista mea", "2027-01-31", "5", "sport, stiri", "${provider.base}/epg.xml", "${provider.base}/list.m3u"),
            listOf(saved.playlistName, saved.playlistExpiry, saved.trialDaysLeft, saved.liveKeywords, saved.tvgUrl, saved.m3uUrl))
        assertEquals(provider.meta().xtream, db.getXtreamCredentials(7))

        assertEquals(2, db.getSeriesCount(7))
        // The database gives Comedie before Drama, though the API lists Drama first.
        assertEquals(listOf("Comedie" to 1, "Drama" to 1), db.getSeriesCategories(7))
        assertEquals("O familie.", db.getSeriesById(7, 101)!!.plot)

        assertEquals("Lista mea", activity.textOf(R.id.tvHomePlaylsit))
        assertEquals("Expiră: 2027-01-31", activity.textOf(R.id.tvHomeExpiry))
        assertEquals("Zile de probă: 5", activity.textOf(R.id.tvHeaderTrial))
        // Home shows the same MAC as the header.
        assertEquals(activity.textOf(R.id.tvMacAddress), activity.textOf(R.id.tvHomeMAC))
    }

    @Test
    fun typesFollowTheFirstMatchingKeywordListAndNamesTheTextAfterTheAttributes() {
        // The live keyword list is empty, "SPORT" is a movie keyword, "sport" is also a series
        // keyword, and the radio list has a blank entry.
        val meta = Provider().meta().copy(liveKeywords = "", movieKeywords = "SPORT", seriesKeywords = "sport,seriale", radioKeywords = " , radio")
        val (channels, tvgUrl) = MainActivity.parseM3u("""
            #EXTM3U x-tvg-url="http://epg/x.xml"
            #EXTINF:-1 group-title="Sport, extra",Meci: A, B
            http://a
            #EXTINF:-1 group-title="Seriale",Serial
            # a comment line
            http://b
            #EXTINF:-1 group-title="Muzica",Hit
            http://c
            #EXTINF:-1,Fara grup
            http://d
        """.trimIndent(), meta)
        assertEquals("http://epg/x.xml", tvgUrl)
        // "Sport, extra" matches the movie list, checked before series though "sport" is in both,
        // and matching ignores case; "Muzica" matches no list, the blank radio entry included, so
        // it falls to live, as does the entry with no group.
        assertEquals(listOf("movie", "series", "live", "live"), channels.map { it.type })
        // The name is all the text after the comma that follows the attributes, so commas inside
        // it and inside the quoted group stay.
        assertEquals(listOf("Meci: A, B", "Serial", "Hit", "Fara grup"), channels.map { it.name })
        assertEquals(listOf(1, 2, 3, 4), channels.map { it.id })
        // The comment line between an entry and its URL is skipped.
        assertEquals("http://b", channels[1].url)
    }

    @Test
    fun aListThatCantBeHadOrHoldsNoChannelIsInvalidAndNothingIsSaved() {
        val provider = Provider()
        // "/missing.m3u" has no route and gets a 404; "/empty.m3u" has only the header line.
        for (path in listOf("/missing.m3u", "/empty.m3u")) {
            val panel = server { okhttp3.mockwebserver.MockResponse().setResponseCode(403) }
            val activity = launch(panel.url("/").toString().trimEnd('/'))
            waitUntil { activity.shown(R.id.notActivatedLayout) }
            activity.loadPlaylist(provider.meta(path))
            waitUntil { activity.textOf(R.id.tvErrorTitle) == "Listă invalidă" }
            assertNull(activity.channelsDb.getMetadata(7))
        }
    }
}

/*
 * Drives the live TV and radio screens of MainActivity under Robolectric against a local Provider
 * that serves the test playlist. Each test loads the playlist through loaded(), then presses
 * buttons and clicks rows as a user would. It then checks the category list, the channel list,
 * what the player opened and what the database keeps. Category entries are read as name-to-count
 * pairs, with the "Toate" and favourites entries first. Row views are built fresh from the list
 * adapter, so each check sees the adapter's state at that moment.
 */
package com.example.karma

import android.graphics.Color
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own provider server on its
     * own port.
     */
    private val provider = Provider()

    /**
     * Inflates row [position] anew with no recycled view and returns its TextView [id]; clicks on
     * it reach whatever listeners the adapter set on that row.
     */
    private fun MainActivity.rowText(position: Int, id: Int) =
        list(R.id.listChannels).let { it.adapter.getView(position, null, it) }.findViewById<TextView>(id)

    @Test
    fun browseCategoriesAndPlayAChannel() {
        val activity = loaded(provider.meta())
        activity.press(R.id.btnLiveTV)
        // Adult content is hidden by default, so "Toate" below counts 3 of the 4 live channels,
        // while the adult category is still listed with its 1.
        assertTrue(activity.shown(R.id.listChannels))
        // Fixed entries, then the provider's live order (priority "sport" first), the rest after.
        assertEquals(listOf("Toate" to 3, "❤️ Favorite" to 0, "Sport" to 1, "Stiri" to 2, "XXX Adult" to 1), activity.categories)

        // Row 3 is the news category, after the two fixed entries and Sport; its row 1 is the
        // second of its two channels.
        activity.clickRow(R.id.listCategories, 3)
        assertEquals("Stiri", activity.selectedCategory)
        assertEquals(2, activity.list(R.id.listChannels).adapter.count)
        activity.clickRow(R.id.listChannels, 1)
        assertEquals("Antena 3", activity.currentChannel!!.name)
        assertEquals("${provider.base}/live/3.ts", activity.playingUrl())
        // The playing row is drawn black and the other rows white.
        assertEquals(Color.BLACK, activity.rowText(1, R.id.channelName).currentTextColor)
        assertEquals(Color.WHITE, activity.rowText(0, R.id.channelName).currentTextColor)

        activity.press(R.id.btnSideHome)
        activity.press(R.id.btnRadios)
        // Radio shows only the fixed entries and its own single category.
        assertEquals(listOf("Toate" to 1, "❤️ Favorite" to 0, "Radio FM" to 1), activity.categories)
    }

    @Test
    fun aFavouriteIsToggledListedAndKeptAcrossRestarts() {
        val activity = loaded(provider.meta())
        activity.press(R.id.btnLiveTV)
        activity.press(R.id.btnSideFavorites)
        // The favourites button opens the live list; the first row's number field holds the empty
        // heart until it is clicked.
        assertEquals("🤍", activity.rowText(0, R.id.channelNumber).text.toString())
        activity.rowText(0, R.id.channelNumber).performClick()
        // Favourites are keyed by stream URL.
        assertEquals(setOf("${provider.base}/live/1.ts"), activity.favoriteIds)
        assertEquals("❤️", activity.rowText(0, R.id.channelNumber).text.toString())

        // Category row 1 is the favourites entry, which is served from memory rather than from a
        // database page.
        activity.clickRow(R.id.listCategories, 1)
        val favorites = activity.list(R.id.listChannels).adapter
        assertTrue(favorites is InMemoryChannelAdapter)
        assertEquals("Pro Sport", (favorites.getItem(0) as Channel).name)
        // Toggled off from the favourites list itself, the list empties.
        activity.rowText(0, R.id.channelNumber).performClick()
        assertEquals(0, activity.list(R.id.listChannels).adapter.count)

        // A movie can be a favourite too; a second loaded activity reads the same set back, so the
        // set outlives the activity.
        activity.toggleFavorite(Channel(0, "Film", "", "", "${provider.base}/movie/10.mkv", "movie"))
        assertEquals(setOf("${provider.base}/movie/10.mkv"), loaded(provider.meta()).favoriteIds)
    }

    @Test
    fun aFavouriteRowRecycledForAChannelWithoutLogoKeepsTheDefaultIcon() {
        val activity = loaded(provider.meta())
        activity.press(R.id.btnLiveTV)
        // Both channels are marked directly; in the playlist only the first has a logo, and the
        // server sends it a second late.
        activity.toggleFavorite(Channel(1, "Pro Sport", "", "", "${provider.base}/live/1.ts", "live"))
        activity.toggleFavorite(Channel(2, "Digi 24", "", "", "${provider.base}/live/2.ts", "live"))
        activity.clickRow(R.id.listCategories, 1)
        val list = activity.list(R.id.listChannels)
        // Pro Sport's logo is still loading when its row is rebound to Digi 24, which has none.
        val row = list.adapter.getView(0, null, list)
        // The same view is rebound to the second favourite, which has no logo, while the first
        // one's logo is still loading.
        list.adapter.getView(1, row, list)
        // A fresh row for the first favourite loads the same logo; once its drawable no longer
        // comes from a resource, the delayed image has arrived, and the recycled row must still
        // show the default play icon.
        val loaded = list.adapter.getView(0, null, list).findViewById<ImageView>(R.id.channelLogo)
        waitUntil { shadowOf(loaded.drawable).createdFromResId == -1 }
        assertEquals(android.R.drawable.ic_media_play, shadowOf(row.findViewById<ImageView>(R.id.channelLogo).drawable).createdFromResId)
    }

    @Test
    fun searchFiltersTheListByNameAndAnEmptyFieldShowsItAll() {
        val activity = loaded(provider.meta())
        activity.press(R.id.btnLiveTV)
        val search = activity.findViewById<EditText>(R.id.etSearch)
        // Matching ignores case: the upper-case query finds the one live channel whose name
        // contains it.
        search.setText("DIGI")
        val list = activity.findViewById<ListView>(R.id.listChannels)
        assertEquals(1, list.adapter.count)
        assertEquals("Digi 24", (list.adapter.getItem(0) as Channel).name)
        // A blank query counts as no filter and brings back the 3 visible live channels, the adult
        // one staying hidden.
        search.setText(" ")
        assertEquals(3, list.adapter.count)
        // The favourites label lists over the whole type; a search under it counts the same rows.
        val db = activity.channelsDb
        assertEquals(listOf("Digi 24"), db.loadChannelsPage(7, "live", MainActivity.FAVORITES, "digi", 0, 100).map { it.name })
        assertEquals(1, db.getCountBySearch(7, "live", MainActivity.FAVORITES, "digi"))
    }

    @Test
    fun theParentalSwitchHidesAdultCategoriesAndIsKept() {
        val activity = loaded(provider.meta())
        assertTrue(activity.channelsDb.hideAdult)
        // The first press turns hiding off, so "Toate" counts all 4; a new activity reads it back
        // as off, and pressing again hides the adult channel, giving 3.
        activity.press(R.id.switchParental)
        activity.press(R.id.btnLiveTV)
        assertEquals("Toate" to 4, activity.categories[0])
        val again = loaded(provider.meta())
        assertEquals(false, again.channelsDb.hideAdult)
        again.press(R.id.switchParental)
        again.press(R.id.btnLiveTV)
        assertEquals("Toate" to 3, again.categories[0])
    }
}

/*
 * Checks how startup reacts to the panel's playlist-meta answer. Each answer, or a panel that
 * can't be reached, must end on the not-activated screen with its own title. The request must
 * carry the device MAC and the playlist id.
 */
package com.example.karma

import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * The URL is read before a null [answer] shuts the server down, so the launch then calls a
     * port nothing answers on.
     */
    private fun errorScreenFor(answer: MockResponse?): String {
        val panel = server { if (it.path!!.startsWith("/api/playlist-meta")) answer else null }
        val url = panel.url("/").toString().trimEnd('/')
        if (answer == null) panel.shutdown()
        val activity = launch(url)
        waitUntil { activity.shown(R.id.notActivatedLayout) }
        return activity.textOf(R.id.tvErrorTitle)
    }

    @Test
    fun launchShowsTrialExpiredWithTheMacWhenThePanelRefuses() {
        val panel = server { MockResponse().setResponseCode(403) }
        val activity = launch(panel.url("/").toString().trimEnd('/'))
        val mac = activity.textOf(R.id.tvMacAddress).removePrefix("MAC: ")
        // The MAC must be six upper-case hex pairs joined by colons.
        assertTrue(mac, Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(mac))
        waitUntil { activity.shown(R.id.notActivatedLayout) }
        assertEquals("Perioada de probă a expirat", activity.textOf(R.id.tvErrorTitle))
        assertEquals(mac, activity.textOf(R.id.txtMacBig))
        val request = panel.takeRequest()
        // The query carries the MAC with dashes in place of colons; 7 is the playlist id that
        // launch() passes.
        assertEquals("/api/playlist-meta?mac=${mac.replace(":", "-")}&playlist_id=7", request.path)
    }

    @Test
    fun everyOtherPanelAnswerEndsInItsErrorScreen() {
        assertEquals("Perioada de probă a expirat", errorScreenFor(MockResponse().setResponseCode(402)))
        assertEquals("Nicio listă încărcată", errorScreenFor(MockResponse().setResponseCode(404)))
        // A 200 answer with an empty m3u_url counts as no list.
        assertEquals("Nicio listă încărcată", errorScreenFor(ok("""{"playlist_name":"x","m3u_url":""}""")))
        assertEquals("Listă invalidă", errorScreenFor(ok("<html>not json</html>")))
        assertEquals("Eroare de rețea", errorScreenFor(MockResponse().setResponseCode(500)))
        assertEquals("Eroare de rețea", errorScreenFor(null))
    }
}

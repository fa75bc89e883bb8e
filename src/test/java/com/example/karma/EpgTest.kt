package com.example.karma

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpgTest {

    private val hour = 3_600_000L
    private val now = System.currentTimeMillis() / 60_000 * 60_000

    private fun time(ms: Long, zone: String) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone(zone) }.format(Date(ms))

    @Test
    fun refreshIndexesAGzippedGuideInItsWindowWithOffsetsAndSkipsAFreshIndex() {
        val start = now + hour
        val xml = """<tv>
            <programme channel="a" start="${time(start, "GMT+2")} +0200" stop="${time(start + hour, "UTC")}Z"><title>Cu ofset</title><desc>D</desc><desc>Alta</desc></programme>
            <programme channel="a" start="${time(start + hour, "UTC")} +0000"><title><b>x</b>Fara stop</title></programme>
            <programme channel="a" start="${time(now - 8 * hour, "UTC")} +0000" stop="${time(now - 7 * hour, "UTC")} +0000"><title>Vechi</title></programme>
            <programme channel="a" start="${time(now + 80 * hour, "UTC")} +0000"><title>Departe</title></programme>
            <programme channel="" start="${time(start, "UTC")} +0000"><title>Fara canal</title></programme>
            </tv>"""
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xml.toByteArray()) } }.toByteArray()
        val host = server { r -> if (r.path == "/epg.xml.gz") MockResponse().setBody(okio.Buffer().write(gz)) else null }
        val store = EpgStore(RuntimeEnvironment.getApplication())

        assertTrue(store.refresh(1, host.url("/epg.xml.gz").toString()))
        val rows = store.queryWindow(1, listOf("a", ""), 0, Long.MAX_VALUE / 2).getJSONArray("a")
        assertEquals(2, rows.length())
        val s = start / 1000
        assertEquals(listOf("Cu ofset", "D", s, s + 3600), rows.getJSONObject(0).let { listOf(it["t"], it["d"], it["s"], it["e"]) })
        assertEquals(listOf("Fara stop", s + 3600, s + 7200), rows.getJSONObject(1).let { listOf(it["t"], it["s"], it["e"]) })
        // The window takes what still runs after `from` and starts before `to`.
        assertEquals(1, store.queryWindow(1, listOf("a"), s + 3600, s + 3601).getJSONArray("a").length())
        assertEquals(0, store.queryWindow(1, listOf("a"), s - 7200, s).length())

        assertTrue(store.refresh(1, host.url("/epg.xml.gz").toString()))
        assertEquals(1, host.requestCount)
        assertFalse(store.refresh(1, host.url("/missing.xml").toString(), force = true))
        assertTrue(store.isIndexed(1))
    }

    @Test
    fun parserGroupsProgrammesByChannelAndReadsTimesByTheirOffsetElseAsLocal() {
        val map = EpgParser().parse("""<tv>
            <programme channel="x" start="20260101120000 +0200" stop="bad"><title>T</title></programme>
            <programme channel="y" start="2026"><desc>D</desc></programme>
            <programme channel="x" start="20260101133000" stop="20260101140000"><title>U</title></programme>
            </tv>""")
        val local = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        assertEquals(listOf(
            EpgProgram("x", "T", "", java.time.Instant.parse("2026-01-01T10:00:00Z").toEpochMilli(), 0),
            EpgProgram("x", "U", "", local.parse("20260101133000")!!.time, local.parse("20260101140000")!!.time)
        ), map["x"])
        assertEquals(listOf(EpgProgram("y", "", "D", 0, 0)), map["y"])
        assertEquals(emptyMap<String, List<EpgProgram>>(), EpgParser().parse("<tv><programme"))
    }
}

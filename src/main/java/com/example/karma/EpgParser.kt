/*
 * Turns XML programme listings into per-channel program lists and answers time queries over one
 * channel's list. parse collects the programme elements into EpgProgram values grouped by their
 * channel attribute. getCurrentProgram, getNextProgram and getNextPrograms then compare those
 * lists' times against the current clock.
 */
package com.example.karma

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class EpgParser {
    fun parse(xmlContent: String): Map<String, List<EpgProgram>> {
        val map = mutableMapOf<String, MutableList<EpgProgram>>()
        try {
            val factory = javax.xml.parsers.DocumentBuilderFactory.newInstance()
            // Keep external entities and DTDs out where the parser supports switching them off
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(xmlContent.byteInputStream())
            val programs = doc.getElementsByTagName("programme")

            for (i in 0 until programs.length) {
                val node = programs.item(i) as org.w3c.dom.Element
                val channelId = node.getAttribute("channel")
                // A missing or malformed time becomes 0.
                val start = parseTime(node.getAttribute("start"))
                val stop = parseTime(node.getAttribute("stop"))
                val title = node.getElementsByTagName("title").item(0)?.textContent ?: ""
                val desc = node.getElementsByTagName("desc").item(0)?.textContent ?: ""

                val program = EpgProgram(channelId, title, desc, start, stop)
                // Lists keep document order and are neither sorted nor de-duplicated.
                map.getOrPut(channelId) { mutableListOf() }.add(program)
            }
        } catch (e: Throwable) {
            android.util.Log.e("KARMA_EPG", "Parse failed: ${e.javaClass.simpleName}: ${e.message}", e)
        }
        return map
    }

    private fun parseTime(time: String): Long {
        return try {
            // The first 14 characters are the time; a trailing offset like "+0200" sets its zone,
            // else the default time zone reads it. Shorter input throws and yields 0.
            val trimmed = time.substring(0, 14)
            val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            // For an exactly 14-character time, substring(14) is empty, so no zone is set. An
            // unrecognised zone ID makes getTimeZone fall back to GMT.
            time.substring(14).trim().takeIf { it.isNotEmpty() }?.let { sdf.timeZone = TimeZone.getTimeZone("GMT$it") }
            sdf.parse(trimmed)?.time ?: 0L
        } catch (e: Exception) { 0L }
    }

    /**
     * A program already running is left out.
     */
    fun getNextPrograms(programs: List<EpgProgram>, count: Int = 48): List<EpgProgram> {
        val now = System.currentTimeMillis()
        val endWindow = now + (24 * 60 * 60 * 1000) // 24 hours from now
        return programs
            .filter { it.startTime > now && it.startTime < endWindow }
            .sortedBy { it.startTime }
            .take(count)
    }

    fun getCurrentProgram(programs: List<EpgProgram>): EpgProgram? {
        val now = System.currentTimeMillis()
        // Both bounds are inclusive, and the first match in list order wins.
        return programs.find { it.startTime <= now && it.endTime >= now }
    }

    fun getNextProgram(programs: List<EpgProgram>): EpgProgram? {
        val now = System.currentTimeMillis()
        // Unlike getNextPrograms, there is no 24-hour limit. Null means nothing starts after now.
        return programs.filter { it.startTime > now }.minByOrNull { it.startTime }
    }
}

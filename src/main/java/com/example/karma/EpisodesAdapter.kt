/*
 * Builds the rows of the episode list for one season. Each row starts with a watched or
 * in-progress mark from the channels database, shows a zero-padded episode number and highlights
 * the current episode. A click starts that episode from the beginning, and D-pad left moves focus
 * back to the seasons list.
 */
package com.example.karma

import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

class EpisodesAdapter(
    private val activity: MainActivity,
    private val episodes: List<ChannelsDatabase.EpisodeEntry>,
    private val curEpId: Int
) : ArrayAdapter<ChannelsDatabase.EpisodeEntry>(activity, 0, episodes) {
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused only if it is a TextView; otherwise a new focusable row is
        // built once and then only rebound.
        val tv = (convertView as? TextView) ?: TextView(activity).apply {
            val paddingH = 20
            val paddingV = 12
            setPadding(paddingH, paddingV, paddingH, paddingV)
            textSize = 14f
            maxLines = 2                    // allow long episode names to wrap
            ellipsize = TextUtils.TruncateAt.END
            isFocusable = true
            isFocusableInTouchMode = false
            setBackgroundResource(R.drawable.poster_item_bg)   // focus ring
        }
        val ep = episodes[position]
        // The progress triple is read here as first = saved position and third = watched flag.
        val progress = activity.channelsDb.getEpisodeProgress(ep.episodeId)
        val watched = progress.third
        val pos = progress.first
        // Watched takes priority over a saved position. For episode 3 named "Pilot" at 5000 ms and
        // not watched, the row reads "▶ E03 Pilot".
        val indicator = when {
            watched -> "✓ "
            pos > 0L -> "▶ "
            else -> ""
        }
        tv.text = indicator + "E${ep.episodeNumber.toString().padStart(2,'0')} ${ep.name}"
        // Highlight the actively-selected episode in orange; others are white.
        tv.setTextColor(if (ep.episodeId == curEpId) Color.parseColor("#FF8A00") else Color.WHITE)
        
        // The listeners are set again on every bind, so a recycled row always acts on its current
        // episode. A click starts playback at position 0.
        tv.setOnClickListener {
            activity.selectEpisode(ep, 0L)
        }
        // The listener consumes only key-down of DPAD_LEFT; every other key returns false, so the
        // list's normal navigation still works.
        tv.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                val lvSn = activity.findViewById<ListView>(R.id.lvSeriesSeasons)
                Log.e("KARMA_DEBUG", "DPAD_LEFT from E${ep.episodeNumber} -> requestFocus lvSeriesSeasons (count=${lvSn.adapter?.count})")
                lvSn.requestFocus()
                true
            } else false
        }
        return tv
    }
}

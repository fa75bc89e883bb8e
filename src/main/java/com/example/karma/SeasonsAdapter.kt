/*
 * Builds the rows of the seasons list as zero-padded labels such as "S01", with the current season
 * shown in orange. A click makes that season current and loads its episodes. D-pad right moves
 * focus to the first episode when there is one, and D-pad left moves focus to the series
 * play/pause button.
 */
package com.example.karma

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

class SeasonsAdapter(
    private val activity: MainActivity,
    private val seasons: List<ChannelsDatabase.SeasonEntry>
) : ArrayAdapter<ChannelsDatabase.SeasonEntry>(activity, 0, seasons) {
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val tv = (convertView as? TextView) ?: TextView(activity).apply {
            val paddingH = 20
            val paddingV = 12
            setPadding(paddingH, paddingV, paddingH, paddingV)
            textSize = 14f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            isFocusable = true
            isFocusableInTouchMode = false
            setBackgroundResource(R.drawable.poster_item_bg)   // focus ring for TV remote
            setNextFocusLeftId(R.id.lvSeriesSeasons)
        }
        // The season number is padded to two digits: 1 becomes "S01", and 12 stays "S12".
        tv.text = "S${seasons[position].seasonNumber.toString().padStart(2,'0')}"
        tv.setTextColor(if (position == activity.currentSeasonIndex) Color.parseColor("#FF8A00") else Color.WHITE)
        
        tv.setOnClickListener {
            // The index is stored before notifyDataSetChanged so the redraw moves the orange
            // highlight to this row; then the episodes for the season are loaded.
            activity.currentSeasonIndex = position
            notifyDataSetChanged()
            activity.loadEpisodesForSeasonAt(position, true)
        }
        tv.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                val lvEps = activity.findViewById<ListView>(R.id.lvSeriesEpisodes)
                if (lvEps.adapter != null && lvEps.adapter.count > 0) {
                    // The list is first scrolled to item 0. Focus is requested in a posted
                    // runnable so that the child views exist after layout, with the list itself as
                    // the fallback if no child is there yet.
                    lvEps.setSelection(0)
                    lvEps.post {
                        val firstChild = lvEps.getChildAt(0)
                        if (firstChild != null) {
                            firstChild.requestFocus()
                        } else {
                            lvEps.requestFocus()
                        }
                    }
                    // When the episode list is empty or has no adapter, RIGHT is not consumed and
                    // ends up returning false.
                    return@setOnKeyListener true
                }
            }
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // LEFT from season row -> jump into player controls (play/pause button)
                val btn = activity.findViewById<ImageButton>(R.id.btnSeriesPlayPause)
                btn.requestFocus()
                return@setOnKeyListener true
            }
            false
        }
        return tv
    }
}

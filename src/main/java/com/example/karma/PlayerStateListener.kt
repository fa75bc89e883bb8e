/*
 * Listens to a Media3 player. It maps playback states to readable names and logs each playback
 * error with its code, code name and message under the KARMA_XTREAM tag.
 */
package com.example.karma

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerStateListener : Player.Listener {
    
    override fun onPlaybackStateChanged(state: Int) {
        val stateName = when (state) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN($state)"
        }
    }
    
    override fun onPlayerError(error: PlaybackException) {
        Log.e("KARMA_XTREAM", "Player ERROR: code=${error.errorCode} name=${error.errorCodeName} msg=${error.message}", error)
    }
}

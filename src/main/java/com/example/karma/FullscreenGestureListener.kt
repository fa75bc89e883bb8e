/*
 * Handles touch gestures on the fullscreen player. A single tap toggles the controls. A double tap
 * seeks 10 seconds back on the left half of the view or 10 seconds forward on the right half, and
 * then shows the controls.
 */
package com.example.karma

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.media3.common.C
import androidx.media3.ui.PlayerView

class FullscreenGestureListener(
    private val toggleControls: () -> Unit,
    private val playerView: PlayerView,
    private val activity: MainActivity,
    private val showControls: () -> Unit
) : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        toggleControls()
        return true
    }
    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (e.x < playerView.width / 2f) {
            val currentPosition = activity.player.currentPosition
            // The seek is clamped at zero, so a double tap at 4000 ms seeks to 0.
            activity.player.seekTo(maxOf(currentPosition - 10000, 0))
        } else {
            // An unknown duration (live, or a stream still opening) sets no end to stop at.
            val duration = activity.player.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
            val currentPosition = activity.player.currentPosition
            activity.player.seekTo(minOf(currentPosition + 10000, duration))
        }
        // Show controls after seek
        showControls()
        // Returning true marks the double tap as handled.
        return true
    }
}

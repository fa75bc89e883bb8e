/*
 * Starts the app against the panel named in the karma.panel system property, or a local default.
 * It waits up to 30 s for the splash screen to go, then prints the text of every visible,
 * non-blank TextView in layout order.
 */
package com.example.karma

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The launcher of stubs/start.sh (not in the default test run): opens the app and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch(System.getProperty("karma.panel") ?: "http://127.0.0.1:8081")
        waitUntil(30000) { !activity.shown(R.id.splashLayout) }
        // A hidden view adds nothing, and neither do its children.
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("KARMA screen:\n  " + texts(activity.findViewById(R.id.rootLayout)).joinToString("\n  "))
    }
}

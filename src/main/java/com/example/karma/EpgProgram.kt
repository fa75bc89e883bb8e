/*
 * Holds one listing, whose times EpgParser fills as epoch milliseconds.
 */
package com.example.karma

data class EpgProgram(
    val channelId: String,
    val title: String,
    val description: String,
    val startTime: Long,
    val endTime: Long
)

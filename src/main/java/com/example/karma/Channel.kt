/*
 * Holds one channel's fields as an immutable value, with tvgId optional.
 */
package com.example.karma

data class Channel(
    val id: Int,
    val name: String,
    val logo: String,
    val category: String,
    val url: String,
    val type: String,
    val tvgId: String = ""
)

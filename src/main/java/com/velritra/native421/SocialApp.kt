/*
 * Immutable record of one peer app's id, alias, online flags and timestamp.
 */
package com.velritra.native421

data class SocialApp(
    val id: String,
    val alias: String,
    val appOnline: Boolean,
    val hostOnline: Boolean,
    val timestamp: Long,
)

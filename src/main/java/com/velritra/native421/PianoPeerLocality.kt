/*
 * Peer-status result: whether the app and the device are online and whether they share a public
 * IP.
 */
package com.velritra.native421

data class PianoPeerLocality(
    val appOnline: Boolean,
    val deviceOnline: Boolean,
    val samePublicIp: Boolean
)

/*
 * Result of NetworkSignalPolicy: bar count, colour flags and readable text.
 */
package com.velritra.native421

data class NetworkSignalPresentation(
    val bars: Int,
    val green: Boolean,
    val white: Boolean,
    val description: String
)

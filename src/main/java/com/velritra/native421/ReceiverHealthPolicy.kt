/*
 * Online presence gives HEALTHY and anything else gives OFFLINE; the frame time and the clock are
 * not read.
 */
package com.velritra.native421

internal object ReceiverHealthPolicy {
    fun evaluate(
        presenceOnline: Boolean,
        @Suppress("UNUSED_PARAMETER") lastFrameAt: Long?,
        @Suppress("UNUSED_PARAMETER") now: Long
    ): ReceiverHealth = if (presenceOnline) ReceiverHealth.HEALTHY else ReceiverHealth.OFFLINE
}

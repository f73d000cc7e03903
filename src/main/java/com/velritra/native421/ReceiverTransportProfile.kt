/*
 * Uses half the packet size for firmware up to 8001 and the full size otherwise, clamped to
 * 20..4096; a non-positive packet size gives 0.
 */
package com.velritra.native421

internal object ReceiverTransportProfile {
    fun chunkSize(packetSize: Int, firmwareVersion: Int): Int {
        if (packetSize <= 0) return 0
        val requested = if (firmwareVersion <= 8001) packetSize / 2 else packetSize
        return requested.coerceIn(20, 4096)
    }
}

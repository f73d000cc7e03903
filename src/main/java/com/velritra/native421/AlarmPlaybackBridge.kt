/*
 * Holds one callback, replaced on each register, that plays an encoded song; request returns false
 * while none is registered.
 */
package com.velritra.native421

object AlarmPlaybackBridge {
    @Volatile
    private var handler: ((Int) -> Boolean)? = null

    fun register(callback: (Int) -> Boolean) {
        handler = callback
    }

    fun clear() {
        handler = null
    }

    fun isReady(): Boolean = handler != null

    fun request(encodedSong: Int): Boolean = handler?.invoke(encodedSong) ?: false
}

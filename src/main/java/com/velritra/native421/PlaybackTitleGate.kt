/*
 * A flag that rejects selected titles until confirm runs, and prepare resets it.
 */
package com.velritra.native421

class PlaybackTitleGate {
    private var confirmed = false

    fun prepare() {
        confirmed = false
    }

    fun confirm() {
        confirmed = true
    }

    fun acceptsSelectedTitle(): Boolean = confirmed
}

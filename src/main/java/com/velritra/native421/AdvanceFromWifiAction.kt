/*
 * Callable that, when invoked, calls advanceAtCommand on the held activity.
 */
package com.velritra.native421

internal class AdvanceFromWifiAction(private val activity: WifiSetupActivity) : () -> Unit {
    override fun invoke() = activity.advanceAtCommand()
}

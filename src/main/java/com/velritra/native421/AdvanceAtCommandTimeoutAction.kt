/*
 * Callable that, when invoked, calls subscriptionTimeout on the held activity.
 */
package com.velritra.native421

internal class AdvanceAtCommandTimeoutAction(private val activity: WifiSetupActivity) : () -> Unit {
    override fun invoke() = activity.subscriptionTimeout()
}

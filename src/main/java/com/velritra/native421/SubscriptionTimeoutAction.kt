package com.velritra.native421

internal class SubscriptionTimeoutAction(private val activity: WifiSetupActivity) : () -> Unit {
    override fun invoke() = activity.subscriptionTimeout()
}

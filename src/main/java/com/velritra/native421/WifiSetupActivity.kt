/*
 * Wi-Fi setup: picks the piano's Wi-Fi module, the SSID and password, and runs
 * NetworkChannelProvisioner over Bluetooth. The stage actions (AdvanceFromWifiAction and the others)
 * step the provisioner through this screen.
 */
package com.velritra.native421

class WifiSetupActivity : LocalizedActivity() {
    private val provisioner by lazy { NetworkChannelProvisioner(this, {}, { _, _ -> }) }

    internal fun advanceAtCommand() = provisioner.advanceAtCommand()

    internal fun subscriptionTimeout() = provisioner.subscriptionTimeout()
}

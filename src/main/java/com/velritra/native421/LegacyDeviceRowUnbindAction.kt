/*
 * Handles a row tap: an unbound device gets bound, and one bound to the current account asks for
 * unbind confirmation. Any other device only shows a toast.
 */
package com.velritra.native421

internal class LegacyDeviceRowUnbindAction(private val unbound: Boolean, private val activity: DeviceManagementActivity, private val profile: DeviceProfile, private val boundToCurrent: Boolean) : () -> Unit {
    override fun invoke() {
        if (unbound) activity.bindDevice(profile) else if (boundToCurrent) activity.confirmUnbind(profile) else activity.toast("This device is bound to another APP account")
    }
}

/*
 * The device list: the saved network and Bluetooth pianos with their online state, the default
 * device, binding to the app account, sharing, re-provisioning and removal. The row actions
 * (DeviceRowUnbindAction and its legacy twin) reach it through the members below.
 */
package com.velritra.native421

import android.widget.Toast

class DeviceManagementActivity : LocalizedActivity() {
    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun bindDevice(profile: DeviceProfile) {
    }

    fun confirmUnbind(profile: DeviceProfile) {
    }
}

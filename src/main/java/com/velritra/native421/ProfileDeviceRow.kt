/*
 * Immutable row holding one piano's display state, as built by ProfileDeviceRows.build.
 */
package com.velritra.native421

data class ProfileDeviceRow(
    val name: String,
    val address: String,
    val network: Boolean,
    val online: Boolean,
    val isDefault: Boolean,
    val isCurrent: Boolean,
    val ownerAppId: String,
    val tfCount: Int,
    val usbCount: Int,
)

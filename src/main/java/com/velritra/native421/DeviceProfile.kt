/*
 * Data record whose equality and copy cover all five fields, defaulted ones included.
 */
package com.velritra.native421

data class DeviceProfile(val mode: String, val name: String, val address: String, val random: String = "", val ownerAppId: String = "")

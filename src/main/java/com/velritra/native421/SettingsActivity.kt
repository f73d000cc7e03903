/*
 * The app's settings: language, MIDI to FIL, titles, phone output, updates, BLE packets and the
 * SoundFont.
 */
package com.velritra.native421

class SettingsActivity : LocalizedActivity()

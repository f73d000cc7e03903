/*
 * Classifies a phone track as MIDI, audio or unsupported.
 */
package com.velritra.native421

enum class PhoneTrackKind { MIDI, AUDIO, UNSUPPORTED }

/*
 * Sends score page console messages, with their level, to logcat under the playback tag.
 */
package com.velritra.native421

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Forwards WebView console output to logcat. */
internal class ScoreWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.i(
            "VelriTra-Playback",
            "score console ${consoleMessage.messageLevel()}: " +
                consoleMessage.message()
        )
        // Returning true reports the message as handled by this client.
        return true
    }
}

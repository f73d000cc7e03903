/*
 * Exposes PhoneSyncPolicy.format as a function turning milliseconds into text.
 */
package com.velritra.native421

internal class PhoneSyncFormatter(private val policy: PhoneSyncPolicy) : (Int) -> String {
    override fun invoke(milliseconds: Int): String {
        return policy.format(milliseconds)
    }
}

/*
 * Builds scoped keys by joining a base with a trimmed, upper-cased address; blank addresses give
 * no key.
 */
package com.velritra.native421

import java.util.Locale

object MediaSelectionScope {
    fun normalize(address: String): String = address.trim().uppercase(Locale.US)

    fun key(base: String, address: String): String? {
        val normalized = normalize(address)
        return if (normalized.isBlank()) null else "$base@$normalized"
    }
}

/*
 * Holds what SoundFontIntegrity.inspect found and judges it. isComplete and failureReason test the
 * same conditions in the same order, and failureReason names the first one that fails, returning
 * "" when the file is complete.
 */
package com.velritra.native421

data class SoundFontIntegrityReport(
    val fileSize: Long,
    val declaredSize: Long,
    val missingBytes: Long,
    val trailingBytes: Long,
    val chunkIds: Set<String>,
    val listTypes: Set<String>,
    val truncatedChunks: Set<String>
) {
    val isComplete: Boolean
        get() = declaredSize >= 20 && missingBytes == 0L && trailingBytes <= 1L &&
            "sdta" in listTypes && "pdta" in listTypes &&
            REQUIRED_CHUNKS.all { it in chunkIds } && truncatedChunks.isEmpty()

    fun failureReason(): String = when {
        declaredSize < 20 -> "Invalid RIFF header"
        missingBytes > 0 -> "File is $missingBytes bytes short"
        trailingBytes > 1 -> "File has $trailingBytes bytes more than the RIFF declaration"
        "sdta" !in listTypes -> "Missing sdta sample list"
        "pdta" !in listTypes -> "Missing pdta preset directory"
        // Names every missing id, e.g. "Missing pbag/shdr", not only the first.
        REQUIRED_CHUNKS.any { it !in chunkIds } -> "Missing ${REQUIRED_CHUNKS.filterNot(chunkIds::contains).joinToString("/")}"
        truncatedChunks.isNotEmpty() -> "Incomplete chunks: ${truncatedChunks.joinToString("/")}"
        else -> ""
    }

    companion object {
        val REQUIRED_CHUNKS = setOf("smpl", "phdr", "pbag", "pgen", "inst", "ibag", "igen", "shdr")
    }
}

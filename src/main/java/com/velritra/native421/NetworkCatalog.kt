/*
 * Fetches a JSON track catalog over HTTP, turns it into Track records and downloads single track
 * files. loadStreaming parses the response as it arrives, while TeeReader copies the raw text into
 * a buffer that is then saved to app storage. cached later rereads that file with org.json and
 * keeps the result in memory, keyed by the file's length and modification time. Both parsers add
 * translations from a bundled asset keyed by title, and these win over the catalog's own. download
 * saves into a ".part" file, checks for a MIDI header unless the extension is an audio one, then
 * renames.
 */
package com.velritra.native421

import android.content.Context
import android.util.JsonReader
import org.json.JSONObject
import java.io.File
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

object NetworkCatalog {
    const val CATALOG_URL = "https://www.catalog-host.example/music-library/music-prince/catalog.json"
    private const val BASE_URL = "https://www.catalog-host.example/music-library/music-prince/"
    private const val STREAM_BATCH = 120
    /**
     * Result of the last parse of the cache file; memoryLength and memoryStamp hold that file's
     * length and lastModified at that moment, with -1 meaning nothing is held.
     */
    @Volatile private var memoryCatalog: List<Track>? = null
    @Volatile private var memoryLength = -1L
    @Volatile private var memoryStamp = -1L

    /**
     * Clearing all three makes the next cached() call always reparse the file instead of comparing
     * against values from its previous content.
     */
    private fun forgetMemoryCatalog() {
        memoryCatalog = null
        memoryLength = -1L
        memoryStamp = -1L
    }

    /**
     * Zero or negative sizes give an empty string; 1234567 gives "1,234,567 B", using US digit
     * grouping.
     */
    fun formatSize(bytes: Long): String {
        if (bytes <= 0) return ""
        return String.format(Locale.US, "%,d B", bytes)
    }

    data class Track(
        val id: String,
        val title: String,
        val fileName: String,
        val path: String,
        val translations: Map<String, String>,
        val trackCode: String? = null,
        val size: Long = 0L,
    ) {
        /**
         * Falls back to the plain title when the language has no entry or a blank one, for example
         * displayTitle("ja") with no "ja" key.
         */
        fun displayTitle(language: String): String = translations[language]?.takeIf { it.isNotBlank() } ?: title
    }

    /**
     * Returns null when the file is missing or empty, or when reading or parsing throws; the
     * returns inside runCatching leave cached itself because the lambda is inline.
     */
    fun cached(context: Context): List<Track>? {
        return runCatching {
            val file = cacheFile(context)
            if (!file.isFile || file.length() <= 0L) return null
            val length = file.length()
            val stamp = file.lastModified()
            memoryCatalog?.let { cached ->
                if (memoryLength == length && memoryStamp == stamp) return cached
            }
            // If parse throws, runCatching yields null and the held result and stamps stay as they
            // were.
            val parsed = parse(context, file.readText(Charsets.UTF_8))
            memoryCatalog = parsed
            memoryLength = length
            memoryStamp = stamp
            parsed
        }.getOrNull()
    }

    // Parses catalog.json as it arrives, reporting tracks in batches, and caches the raw text afterwards.
    fun loadStreaming(context: Context, onBatch: (List<Track>) -> Unit): List<Track> {
        val connection = (URL(CATALOG_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "MidiPlayer-Android/1.0")
        }
        val raw = StringBuilder(700_000)
        val bundledTitles = loadBundledTranslations(context)
        val all = ArrayList<Track>(600)
        var batch = ArrayList<Track>(STREAM_BATCH)
        // Network and JSON errors are not caught here, so they reach the caller and the cache file
        // is left untouched; use closes the response stream.
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { teed ->
            val reader = JsonReader(TeeReader(teed, raw))
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "tracks") {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val track = readTrack(reader, bundledTitles)
                        all += track
                        batch += track
                        // A fresh list replaces the one handed to onBatch, so that list is never
                        // changed afterwards; 250 tracks give batches of 120, 120 and then 10.
                        if (batch.size >= STREAM_BATCH) {
                            onBatch(batch)
                            batch = ArrayList(STREAM_BATCH)
                        }
                    }
                    reader.endArray()
                } else {
                    // Any top-level key other than "tracks" is skipped whole, including nested
                    // values.
                    reader.skipValue()
                }
            }
            reader.endObject()
            if (batch.isNotEmpty()) onBatch(batch)
        }
        // A failed write is ignored; the returned tracks do not depend on it.
        runCatching { cacheFile(context).writeText(raw.toString()) }
        forgetMemoryCatalog()
        return all
    }

    /**
     * Same download and caching as loadStreaming, with a callback that ignores each batch.
     */
    fun load(context: Context): List<Track> = loadStreaming(context) {}

    /**
     * Keys missing from the object leave id, title, fileName and path as empty strings, trackCode
     * null and size 0.
     */
    private fun readTrack(
        reader: JsonReader,
        bundledTitles: Map<String, Map<String, String>>,
    ): Track {
        var id = ""
        var title = ""
        var fileName = ""
        var path = ""
        val translations = mutableMapOf<String, String>()
        var trackCode: String? = null
        var size = 0L
        val flatTitles = mutableMapOf<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "id" -> id = reader.nextString()
                "title" -> title = reader.nextString()
                "fileName" -> fileName = reader.nextString()
                "path" -> path = reader.nextString()
                "trackCode" -> trackCode = reader.nextString()
                "size" -> size = runCatching { reader.nextLong() }.getOrElse { reader.skipValue(); 0L }
                "translations" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val lang = reader.nextName()
                        val value = reader.nextString()
                        // Blank values are dropped, so displayTitle never sees an empty
                        // translation from here.
                        if (value.isNotBlank()) translations[lang] = value
                    }
                    reader.endObject()
                }
                // Flat title_<lang> fields override the nested translations, as in parseTranslations.
                "title_en", "title_de", "title_ja" -> reader.nextString().takeIf { it.isNotBlank() }?.let { flatTitles[name.removePrefix("title_")] = it }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        translations.putAll(flatTitles)
        // Bundled entries for the same title replace catalog values language by language.
        bundledTitles[title]?.let { translations.putAll(it) }
        return Track(id, title, fileName, path, translations, trackCode, size)
    }

    // Copies every character read from the wrapped reader into the sink,
    // so the caller can persist the exact downloaded JSON text.
    private class TeeReader(
        private val delegate: Reader,
        private val sink: StringBuilder,
    ) : Reader() {
        /**
         * Only the characters actually delivered are copied; the -1 returned at end of stream adds
         * nothing.
         */
        override fun read(cbuf: CharArray, off: Int, len: Int): Int {
            val read = delegate.read(cbuf, off, len)
            if (read > 0) sink.append(cbuf, off, read)
            return read
        }

        override fun close() = delegate.close()
    }

    /**
     * The one file that loadStreaming writes and cached reads.
     */
    private fun cacheFile(context: Context): File = File(context.filesDir, "network-catalog.json")

    /**
     * getString throws when id, title, fileName or path is missing, so one bad entry fails the
     * whole parse; optString gives "" for an absent trackCode, which becomes null.
     */
    private fun parse(context: Context, text: String): List<Track> {
        val root = JSONObject(text)
        val array = root.getJSONArray("tracks")
        val bundledTitles = loadBundledTranslations(context)
        val tracks = ArrayList<Track>(array.length())
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val title = item.getString("title")
            val translations = parseTranslations(item).toMutableMap()
            bundledTitles[title]?.let { translations.putAll(it) }
            tracks += Track(
                id = item.getString("id"),
                title = title,
                fileName = item.getString("fileName"),
                path = item.getString("path"),
                translations = translations,
                trackCode = item.optString("trackCode").takeIf { it.isNotBlank() },
                size = item.optLong("size", 0L),
            )
        }
        return tracks
    }

    /**
     * Characters \ / : * ? " < > | become underscores, so "a/b:c.mid" is saved as "a_b_c.mid"; a
     * blank name becomes "<id>.mid". Any failure deletes the part file and returns null.
     */
    fun download(context: Context, track: Track, directory: File): File? {
        val safeName = track.fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "${track.id}.mid" }
        val target = File(directory, safeName)
        val part = File(directory, "$safeName.part")
        return runCatching {
            // Files with these extensions skip the MIDI header check.
            val audioExtensions = setOf("mp3", "wav", "ogg", "flac", "m4a", "aac")
            val safeExtension = safeName.substringAfterLast('.', "").lowercase()
            val audioFile = safeExtension in audioExtensions
            val connection = (URL(urlFor(track.path)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", "MidiPlayer-Android/1.0")
            }
            // A status outside 2xx throws, and getOrElse turns that into null.
            if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}").also { connection.disconnect() }
            connection.inputStream.use { input -> part.outputStream().use(input::copyTo) }
            if (!audioFile && !isMidi(part)) {
                part.delete()
                error("File is not MIDI")
            }
            // java.io.File.renameTo does not promise to replace an existing file, so the old
            // target is removed first.
            if (target.exists()) target.delete()
            check(part.renameTo(target)) { "Cannot save temporary track" }
            target
        }.getOrElse {
            part.delete()
            null
        }
    }

    /**
     * Compares the first four bytes with "MThd", the tag that opens a Standard MIDI File; files
     * under four bytes are rejected.
     */
    private fun isMidi(file: File): Boolean {
        if (file.length() < 4L) return false
        val header = ByteArray(4)
        file.inputStream().use { it.read(header) }
        return header.contentEquals("MThd".toByteArray(Charsets.US_ASCII))
    }

    /**
     * Each segment is encoded on its own so slashes stay separators; URLEncoder writes spaces as
     * "+", which is turned into %20, so "My Songs/a b.mid" becomes "My%20Songs/a%20b.mid".
     */
    private fun urlFor(path: String): String = BASE_URL + path.split('/').joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8.name()).replace("+", "%20") }

    /**
     * Entries from the nested "translations" object come first, and blank ones are skipped.
     */
    private fun parseTranslations(item: JSONObject): Map<String, String> {
        val values = mutableMapOf<String, String>()
        item.optJSONObject("translations")?.let { nested ->
            nested.keys().forEach { key -> nested.optString(key).takeIf { it.isNotBlank() }?.let { values[key] = it } }
        }
        // Flat title_<lang> fields override the nested translations.
        listOf("en", "de", "ja").forEach { lang ->
            item.optString("title_$lang").takeIf { it.isNotBlank() }?.let { values[lang] = it }
        }
        return values
    }

    /**
     * Expects {"translations": {title: {lang: text}}}; a missing asset or bad JSON gives an empty
     * map, and titles left with no non-blank values are dropped.
     */
    private fun loadBundledTranslations(context: Context): Map<String, Map<String, String>> {
        val text = runCatching {
            context.assets.open("cloud_title_translations.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull() ?: return emptyMap()
        val translations = runCatching { JSONObject(text).optJSONObject("translations") }.getOrNull() ?: return emptyMap()
        return buildMap {
            translations.keys().forEach { title ->
                val item = translations.optJSONObject(title) ?: return@forEach
                buildMap {
                    item.keys().forEach { lang ->
                        item.optString(lang).takeIf { it.isNotBlank() }?.let { put(lang, it) }
                    }
                }.takeIf { it.isNotEmpty() }?.let { put(title, it) }
            }
        }
    }
}

/*
 * Loads a SoundFont 2 bank, either a user-trusted external .sf2 or a bundled archive unpacked into
 * app storage, and turns one piano preset into a flat list of playable regions.
 * loadPreferredOrNull tries the preferred path and the trusted paths in order, runs
 * SoundFontIntegrity before parsing, and falls back to the bundled file when every external
 * candidate fails. parseBuffer finds the RIFF chunks, reads the preset, instrument and sample
 * tables, and resolves each instrument zone into a Region whose frame offsets index the shared
 * PcmData view. The trust list and display titles live in the private "velritra" preferences, and
 * trust must record a file before loading will accept it.
 */
package com.velritra.native421

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Immutable result of a parse: every region indexes the same pcm view, and instances come only
 * from the companion's parse functions.
 */
internal class SoundFontBank private constructor(
    internal val pcm: PcmData,
    internal val regions: List<Region>,
    val sourcePath: String
) {
    /**
     * One resolved zone: inclusive key and velocity bounds, frame offsets into pcm, tuning, and
     * envelope times already converted to seconds and a linear sustain gain.
     */
    data class Region(
        val lowKey: Int,
        val highKey: Int,
        val lowVelocity: Int,
        val highVelocity: Int,
        val startFrame: Int,
        val endFrame: Int,
        val loopStart: Int,
        val loopEnd: Int,
        val sampleRate: Int,
        val rootKey: Int,
        val pitchCorrection: Int,
        val coarseTune: Int,
        val fineTune: Int,
        val sampleModes: Int,
        val attenuation: Int,
        val attackSeconds: Double,
        val holdSeconds: Double,
        val decaySeconds: Double,
        val sustainGain: Double,
        val releaseSeconds: Double,
        val sampleType: Int = 1
    ) {
        /**
         * Both bounds are inclusive, so a region 60..60 matches only note 60.
         */
        fun matches(note: Int, velocity: Int): Boolean =
            note in lowKey..highKey && velocity in lowVelocity..highVelocity

        /**
         * Tests the sampleType bit values 2 and 4; a mono sample stored as 1 sets neither.
         */
        val isLeft: Boolean get() = sampleType and 2 != 0
        val isRight: Boolean get() = sampleType and 4 != 0
    }

    /**
     * Returns the first matching region in parse order, or null when no zone covers the note and
     * velocity.
     */
    fun regionFor(note: Int, velocity: Int): Region? = regionsFor(note, velocity).firstOrNull()

    /**
     * Returns every overlapping region, so layered or split zones for the same note all come back.
     */
    fun regionsFor(note: Int, velocity: Int): List<Region> =
        regions.filter { it.matches(note, velocity) }

    /**
     * Random access to 16-bit samples by sample index rather than by byte offset.
     */
    internal interface PcmData {
        val size: Int
        fun get(index: Int): Short
    }

    /**
     * Reads the smpl chunk in place, so no sample data is copied into the heap.
     */
    private class BufferPcm(
        buffer: ByteBuffer,
        private val byteOffset: Int,
        override val size: Int
    ) : PcmData {
        /**
         * Little-endian order is set again on the duplicate because a ByteBuffer duplicate does
         * not keep the source buffer's order.
         */
        private val samples = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)

        /**
         * Index i reads the two bytes at byteOffset + 2i with an absolute read, so the buffer
         * position is never used.
         */
        override fun get(index: Int): Short = samples.getShort(byteOffset + index * 2)
    }

    companion object {
        /**
         * Keys into the private "velritra" preferences: the chosen path as a string and the
         * trusted canonical paths as a string set.
         */
        const val PREFERENCE_KEY = "钢琴音色库路径"
        const val TRUSTED_PATHS_KEY = "商店音色库路径"
        /**
         * Each title entry is stored as "canonicalPath<TAB>displayName" so it can be matched back
         * to its path.
         */
        private const val TRUSTED_TITLES_KEY = "商店音色库名称"
        const val PACKAGED_ARCHIVE = "soundfonts/YDP-GrandPiano-SF2-20160804.tar.bz2"
        const val PACKAGED_NAME = "YDP-GrandPiano-20160804.sf2"
        /**
         * An extracted file must be larger than this to count as already unpacked.
         */
        const val MIN_PACKAGED_BYTES = 1_000_000L
        private const val TAG = "VelriTra-SoundFont"
        /**
         * 250 MiB, that is 262,144,000 bytes, the minimum size for a selection to count as the
         * grand piano.
         */
        private const val GRAND_PIANO_MIN_BYTES = 250L * 1024L * 1024L
        /**
         * Fixed record sizes of the SF2 phdr, pbag, pgen, inst and shdr tables.
         */
        private const val PHDR_SIZE = 38
        private const val BAG_SIZE = 4
        private const val GEN_SIZE = 4
        private const val INST_SIZE = 22
        private const val SHDR_SIZE = 46

        /**
         * Same search as loadPreferredOrNull, but a null result becomes an
         * IllegalArgumentException.
         */
        fun loadPreferred(context: Context): SoundFontBank =
            loadPreferredOrNull(context)
                ?: throw IllegalArgumentException("No SoundFont is available. Please download the grand piano SoundFont from the cloud store.")

        /**
         * Returns the first candidate that is a file, is trusted, passes the integrity check and
         * parses; otherwise the bundled bank; otherwise null.
         */
        fun loadPreferredOrNull(context: Context): SoundFontBank? {
            // Creates the shared external folder so it exists even when nothing is loaded from it.
            managedRoot().apply { if (!isDirectory) mkdirs() }
            val prefs = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
            val preferred = prefs.getString(PREFERENCE_KEY, "").orEmpty()
            val trusted = prefs.getStringSet(TRUSTED_PATHS_KEY, emptySet()).orEmpty()
            // Trusted files that no longer exist are dropped, and the largest come first.
            val trustedFiles = trusted.map(::File)
                .filter(File::isFile)
                .sortedByDescending(File::length)
            // The preferred path goes first. Duplicates are removed by canonical path, with the
            // absolute path used when canonicalisation throws.
            val candidates = buildList {
                if (preferred.isNotBlank()) add(File(preferred))
                addAll(trustedFiles)
            }.distinctBy { runCatching { it.canonicalPath }.getOrDefault(it.absolutePath) }
            val rejected = mutableListOf<String>()
            for (candidate in candidates) { if (!candidate.isFile) continue
                // A preferred path not also in the trusted set is skipped, so choosing a path
                // alone is never enough.
                if (!isTrusted(context, candidate)) continue
                // An exception from the inspection is recorded as a rejection, and the candidate
                // is then skipped through the null report below.
                val integrity = runCatching { SoundFontIntegrity.inspect(candidate) }
                integrity.exceptionOrNull()?.let { error ->
                    rejected += "${candidate.name}: verification failed: ${error.message}"
                    Log.w(TAG, "selected SoundFont integrity check failed: ${candidate.absolutePath}", error)
                }
                val report = integrity.getOrNull() ?: continue
                if (!report.isComplete) {
                    val reason = "SoundFont file is incomplete: ${report.failureReason()}"
                    rejected += "${candidate.name}: $reason"
                    Log.w(TAG, "skipping incomplete SoundFont path=${candidate.absolutePath} actual=${report.fileSize} declared=${report.declaredSize} missing=${report.missingBytes} reason=${report.failureReason()}")
                    continue
                }
                // A parse failure is recorded and the loop moves on, and the first successful
                // parse returns at once.
                runCatching { parse(candidate, candidate.absolutePath) }
                    .onFailure { error ->
                        rejected += "${candidate.name}: ${error.message}"
                        Log.w(TAG, "selected SoundFont failed: ${candidate.absolutePath} bytes=${candidate.length()}", error)
                    }
                    .getOrNull()?.let {
                        Log.i(TAG, "using selected SoundFont path=${candidate.absolutePath} bytes=${candidate.length()} regions=${it.regions.size}")
                        return it
                    } }
            // Rejections are logged only when at least one external file was actually tried and
            // refused.
            if (rejected.isNotEmpty()) {
                Log.w(
                    TAG,
                    "external SoundFont unavailable, falling back to packaged: ${rejected.joinToString("; ")}"
                )
            }
            // 外部音色库都不可用时，回退到内置音色库。
            val packaged = packagedFile(context)
            // A null here means the asset could not be opened or unpacked, so the caller has no
            // SoundFont at all.
            if (packaged == null) {
                Log.w(TAG, "no SoundFont available (bundled removed); caller should fall back to synthesized piano")
                return null
            }
            val packagedReport = runCatching { SoundFontIntegrity.inspect(packaged) }.getOrNull()
            if (packagedReport?.isComplete != true) {
                val reason = packagedReport?.failureReason() ?: "unreadable"
                Log.w(TAG, "legacy packaged SoundFont incomplete: $reason")
                return null
            }
            Log.i(TAG, "using legacy packaged SoundFont path=${packaged.absolutePath} bytes=${packaged.length()}")
            // A parse exception from the bundled file is not caught here and reaches the caller.
            return parse(packaged, packaged.absolutePath)
        }

        /**
         * Shared external-storage folder for downloaded banks.
         */
        fun managedRoot(): File = File(Environment.getExternalStorageDirectory(), "VELRITRA/SoundFonts")

        /**
         * Returns the unpacked bundled .sf2 under filesDir, unpacking it on first use; any failure
         * is logged and gives null.
         */
        fun packagedFile(context: Context): File? = runCatching {
            val root = File(context.filesDir, "SoundFonts")
            if (!root.exists() && !root.mkdirs()) throw IllegalArgumentException("Cannot create packaged SoundFont directory")
            val output = File(root, PACKAGED_NAME)
            // Reusing a previously unpacked file avoids decompressing the archive on every load.
            if (output.isFile && output.length() > MIN_PACKAGED_BYTES) {
                output
            } else {
                context.assets.open(PACKAGED_ARCHIVE).use { unpackPackaged(it, root) }
            }
        }.onFailure {
            Log.w(TAG, "packaged SoundFont unavailable: ${it.message}")
        }.getOrNull()

        /**
         * Streams the bzip2-compressed tar and writes its first .sf2 entry to the directory under
         * PACKAGED_NAME.
         */
        internal fun unpackPackaged(asset: InputStream, directory: File): File {
            val output = File(directory, PACKAGED_NAME)
            if (output.isFile && output.length() > MIN_PACKAGED_BYTES) return output
            // Writing to a .part file and renaming it afterwards means a partly written bank never
            // appears under the final name.
            val temporary = File(directory, "$PACKAGED_NAME.part").apply { delete() }
            BufferedInputStream(asset).use { buffered ->
                BZip2CompressorInputStream(buffered).use { bzip2 ->
                    TarArchiveInputStream(bzip2).use { tar ->
                        var entry = tar.nextEntry
                        // Directories and non-.sf2 entries are skipped, and the name match ignores
                        // case.
                        while (entry != null && (entry.isDirectory || !entry.name.endsWith(".sf2", ignoreCase = true))) {
                            entry = tar.nextEntry
                        }
                        if (entry != null) {
                            // copyTo on the tar stream reads only the current entry's bytes.
                            temporary.outputStream().use { tar.copyTo(it, bufferSize = 256 * 1024) }
                        }
                    }
                }
            }
            // When no .sf2 entry was found, the .part file was deleted and never recreated, so its
            // length is 0 and this check fails.
            require(temporary.length() > MIN_PACKAGED_BYTES) { "Packaged SoundFont is missing" }
            if (output.exists()) output.delete()
            // The old output is deleted first because renameTo may not replace an existing file.
            require(temporary.renameTo(output)) { "Cannot install packaged SoundFont" }
            return output
        }

        /**
         * Both the file and every stored path are canonicalised before comparing, so different
         * spellings of one path still match. Stored paths that cannot be resolved are ignored.
         */
        fun isTrusted(context: Context, file: File): Boolean {
            val canonical = runCatching { file.canonicalPath }.getOrNull() ?: return false
            return context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
                .getStringSet(TRUSTED_PATHS_KEY, emptySet())
                .orEmpty()
                .mapNotNull { path -> runCatching { File(path).canonicalPath }.getOrNull() }
                .contains(canonical)
        }

        /** 仅当用户选定的 .sf2 已受信任、体积接近钢琴音色库且完整时，才视为已选定钢琴音色库。 */
        fun isGrandPianoSelected(context: Context): Boolean {
            val path = context.getSharedPreferences("velritra", Context.MODE_PRIVATE).getString(PREFERENCE_KEY, "").orEmpty()
            if (path.isBlank()) return false
            val f = File(path)
            // The cheap checks run first, so the full integrity inspection only runs on a trusted
            // file that is large enough.
            return f.isFile && f.length() >= GRAND_PIANO_MIN_BYTES && isTrusted(context, f) &&
                runCatching { SoundFontIntegrity.inspect(f).isComplete }.getOrDefault(false)
        }

        /**
         * Adds the canonical path to the trusted set and stores its title, with a blank name
         * becoming "Store SoundFont".
         */
        fun trust(context: Context, file: File, displayName: String) {
            val canonical = file.canonicalPath
            val prefs = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
            // New mutable copies are written back because sets returned by SharedPreferences must
            // not be modified in place.
            val paths = prefs.getStringSet(TRUSTED_PATHS_KEY, emptySet()).orEmpty().toMutableSet().apply { add(canonical) }
            val titles = prefs.getStringSet(TRUSTED_TITLES_KEY, emptySet()).orEmpty().toMutableSet().apply {
                // Any earlier title for the same path is removed, so each path keeps a single
                // title entry.
                removeAll { it.substringBefore('\t') == canonical }
                add("$canonical\t${displayName.trim().ifBlank { "Store SoundFont" }}")
            }
            prefs.edit().putStringSet(TRUSTED_PATHS_KEY, paths).putStringSet(TRUSTED_TITLES_KEY, titles).apply()
        }

        /**
         * Stored paths are removed by canonical comparison, but titles are removed by an exact
         * match of their path prefix.
         */
        fun untrust(context: Context, file: File) {
            val canonical = runCatching { file.canonicalPath }.getOrNull() ?: return
            val prefs = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
            val paths = prefs.getStringSet(TRUSTED_PATHS_KEY, emptySet()).orEmpty()
                .filterNot { runCatching { File(it).canonicalPath }.getOrNull() == canonical }
                .toSet()
            val titles = prefs.getStringSet(TRUSTED_TITLES_KEY, emptySet()).orEmpty()
                .filterNot { it.substringBefore('\t') == canonical }
                .toSet()
            prefs.edit().putStringSet(TRUSTED_PATHS_KEY, paths).putStringSet(TRUSTED_TITLES_KEY, titles).apply()
        }

        /**
         * Falls back to "Store SoundFont" when the path cannot be resolved, has no title entry, or
         * has a blank title.
         */
        fun displayName(context: Context, file: File): String {
            val canonical = runCatching { file.canonicalPath }.getOrNull() ?: return "Store SoundFont"
            val entry = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
                .getStringSet(TRUSTED_TITLES_KEY, emptySet())
                .orEmpty()
                .firstOrNull { it.substringBefore('\t') == canonical }
            return entry?.substringAfter('\t').orEmpty().ifBlank { "Store SoundFont" }
        }

        /**
         * Maps the whole file read-only instead of reading it into memory.
         */
        internal fun parse(file: File, sourcePath: String): SoundFontBank {
            require(file.isFile && file.length() >= 20) { "Not a SoundFont 2 file" }
            // The mapping stays valid after the channel closes, and the returned bank keeps
            // reading samples from it.
            RandomAccessFile(file, "r").use { random ->
                val mapped = random.channel.map(FileChannel.MapMode.READ_ONLY, 0, random.length()).order(ByteOrder.LITTLE_ENDIAN)
                return parseBuffer(mapped, sourcePath)
            }
        }

        /**
         * Same parsing over an in-memory array, which the returned bank keeps wrapping.
         */
        internal fun parse(data: ByteArray, sourcePath: String): SoundFontBank {
            require(data.size >= 20) { "Not a SoundFont 2 file" }
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            return parseBuffer(buffer, sourcePath)
        }

        /**
         * Builds the regions of one preset: the bank 0, program 0 preset if present, otherwise the
         * first preset in bank 0.
         */
        private fun parseBuffer(data: ByteBuffer, sourcePath: String): SoundFontBank {
            // The 12-byte RIFF header is the "RIFF" tag, a size, and the "sfbk" form type; chunks
            // start right after it.
            require(ascii(data, 0, 4) == "RIFF" && ascii(data, 8, 4) == "sfbk") { "Not a SoundFont 2 file" }
            val chunks = collectChunks(data, 12, data.limit())
            fun req(name: String) = chunks[name] ?: throw IllegalArgumentException("Missing $name")
            // The sample count is the smpl payload length in bytes divided by two.
            val pcm = BufferPcm(data, req("smpl").start, (req("smpl").end - req("smpl").start) / 2)
            // phdr records hold a 20-byte name followed by preset number, bank and first bag
            // index.
            val presets = records(data, req("phdr"), PHDR_SIZE) {
                PresetRecord(readUInt16(data, it + 20), readUInt16(data, it + 22), readUInt16(data, it + 24))
            }
            require(presets.isNotEmpty()) { "SoundFont has no presets" }
            val presetIndex = presets.indexOfFirst { it.bank == 0 && it.preset == 0 }
                .takeIf { it >= 0 } ?: presets.indexOfFirst { it.bank == 0 }
            val preset = presets[presetIndex]
            val pbags = records(data, req("pbag"), BAG_SIZE) { BagRecord(readUInt16(data, it)) }
            val pgens = generators(data, req("pgen"))
            val instruments = records(data, req("inst"), INST_SIZE) { InstrumentRecord(readUInt16(data, it + 20)) }
            val ibags = records(data, req("ibag"), BAG_SIZE) { BagRecord(readUInt16(data, it)) }
            val igens = generators(data, req("igen"))
            // shdr records hold a 20-byte name, then start, end, loop start, loop end, sample
            // rate, original pitch, pitch correction (signed cents) and, at byte 44, the sample type.
            val headers = records(data, req("shdr"), SHDR_SIZE) {
                SampleRecord(
                    readInt32(data, it + 20), readInt32(data, it + 24), readInt32(data, it + 28), readInt32(data, it + 32),
                    readInt32(data, it + 36), readUInt8(data, it + 40), data.get(it + 41).toInt(), readUInt16(data, it + 44)
                )
            }
            val regions = mutableListOf<Region>()
            var presetGlobal: Map<Int, Int> = emptyMap()
            // A preset's zones run up to the next preset's first bag, or to the end of pbag for
            // the last preset.
            val end = presets.getOrNull(presetIndex + 1)?.bagIndex ?: pbags.size
            for (bagIndex in preset.bagIndex until end) {
                val zone = zoneGenerators(pbags, pgens, bagIndex)
                val instrumentId = zone[41]
                // A zone without generator 41 (instrument) is global. It is merged into
                // presetGlobal, and later zones override its values.
                if (instrumentId == null) presetGlobal += zone else addInstrumentRegions(
                    instrumentId, presetGlobal + zone, instruments, ibags, igens, headers, pcm.size, regions
                )
            }
            // A preset whose zones produce no usable region is refused instead of returning an
            // empty bank.
            require(regions.isNotEmpty()) { "SoundFont piano preset has no playable zones" }
            return SoundFontBank(pcm, regions, sourcePath)
        }

        /**
         * Appends one Region per usable sample zone of an instrument. From presetZone, only the
         * key and velocity ranges are used.
         */
        private fun addInstrumentRegions(
            instrumentId: Int,
            presetZone: Map<Int, Int>,
            instruments: List<InstrumentRecord>,
            ibags: List<BagRecord>,
            igens: List<GeneratorRecord>,
            headers: List<SampleRecord>,
            pcmSize: Int,
            output: MutableList<Region>
        ) {
            val instrument = instruments.getOrNull(instrumentId) ?: return
            // Like presets, an instrument's zones end at the next instrument's first bag.
            val end = instruments.getOrNull(instrumentId + 1)?.bagIndex ?: ibags.size
            var global: Map<Int, Int> = emptyMap()
            for (bagIndex in instrument.bagIndex until end) {
                val zone = zoneGenerators(ibags, igens, bagIndex)
                val sampleId = zone[53]
                // A zone without generator 53 (sample ID) is global, and its values become
                // defaults for the zones after it.
                if (sampleId == null) {
                    global += zone
                    continue
                }
                val generators = global + zone
                val header = headers.getOrNull(sampleId) ?: continue
                // Samples with the 0x8000 type bit set are skipped.
                if (header.sampleType and 0x8000 != 0) continue
                val presetKeys = range(presetZone, 43, 0..127)
                val presetVelocities = range(presetZone, 44, 0..127)
                val zoneKeys = range(generators, 43, 0..127)
                val zoneVelocities = range(generators, 44, 0..127)
                // Preset and instrument ranges are intersected. For example, a preset range of
                // 21..108 and a zone range of 60..127 give 60..108, and disjoint ranges drop the
                // zone.
                val keys = intersect(presetKeys, zoneKeys)
                val velocities = intersect(presetVelocities, zoneVelocities)
                if (keys.isEmpty() || velocities.isEmpty()) continue
                // Each address is the header value plus a fine offset plus 32768 times a coarse
                // offset. For example, start 1000 with fine 10 and coarse 1 gives 33778. The
                // result is clamped to the PCM length.
                val start = (header.start.toLong() + generatorValue(generators, 0) + 32768L * generatorValue(generators, 4))
                    .toInt().coerceIn(0, pcmSize)
                val sampleEnd = (header.end.toLong() + generatorValue(generators, 1) + 32768L * generatorValue(generators, 12))
                    .toInt().coerceIn(start, pcmSize)
                // Zones shorter than two frames after clamping are dropped.
                if (sampleEnd - start < 2) continue
                // The loop points are clamped so that start <= loopStart <= loopEnd <= endFrame
                // holds.
                val loopStart = (header.loopStart.toLong() + generatorValue(generators, 2) + 32768L * generatorValue(generators, 45))
                    .toInt().coerceIn(start, sampleEnd)
                val loopEnd = (header.loopEnd.toLong() + generatorValue(generators, 3) + 32768L * generatorValue(generators, 50))
                    .toInt().coerceIn(loopStart, sampleEnd)
                // A missing envelope time defaults to -12000 timecents, about 1 ms, and a missing
                // sustain defaults to 0 cB, which is full gain.
                output += Region(
                    lowKey = keys.first,
                    highKey = keys.last,
                    lowVelocity = velocities.first,
                    highVelocity = velocities.last,
                    startFrame = start,
                    endFrame = sampleEnd,
                    loopStart = loopStart,
                    loopEnd = loopEnd,
                    sampleRate = header.sampleRate.coerceIn(8000, 192000),
                    rootKey = (generators[58] ?: header.originalPitch).coerceIn(0, 127),
                    pitchCorrection = header.pitchCorrection,
                    coarseTune = generatorValue(generators, 51),
                    fineTune = generatorValue(generators, 52),
                    sampleModes = generatorValue(generators, 54),
                    attenuation = generatorValue(generators, 48),
                    attackSeconds = timecents(generators[34] ?: -12000),
                    holdSeconds = timecents(generators[35] ?: -12000),
                    decaySeconds = timecents(generators[36] ?: -12000),
                    sustainGain = centibelsToGain(generators[37] ?: 0),
                    releaseSeconds = timecents(generators[38] ?: -12000),
                    sampleType = header.sampleType.coerceAtLeast(1)
                )
            }
        }

        /**
         * Index of a zone's first generator; the zone ends where the next bag's generators begin.
         */
        private data class BagRecord(val generatorIndex: Int)

        /**
         * Collects one zone's generators into an operator-to-amount map.
         */
        private fun zoneGenerators(
            bags: List<BagRecord>,
            list: List<GeneratorRecord>,
            bagIndex: Int
        ): Map<Int, Int> = run {
            val zoneStart = bags.getOrNull(bagIndex)?.generatorIndex ?: return@run emptyMap()
            val zoneEnd = bags.getOrNull(bagIndex + 1)?.generatorIndex ?: list.size
            /**
             * An out-of-range bag gives an empty map. With duplicate operators, associate keeps
             * the last amount.
             */
            if (zoneStart < 0 || zoneEnd < zoneStart || zoneEnd > list.size) emptyMap() else list.subList(zoneStart, zoneEnd).associate { it.operator to it.amount }
        }

        private fun generatorValue(map: Map<Int, Int>, generator: Int) = map[generator] ?: 0
        /**
         * Splits the amount into its two bytes and orders them. For example, 0x7F15 gives 21..127.
         * The byte masks stay correct even though amounts were read as signed.
         */
        private fun range(map: Map<Int, Int>, generator: Int, fallback: IntRange): IntRange {
            val value = map[generator] ?: return fallback
            val low = (value ushr 8) and 0xff
            val high = value and 0xff
            return min(low, high)..max(low, high)
        }
        /**
         * Returns IntRange.EMPTY when the ranges do not overlap.
         */
        private fun intersect(a: IntRange, b: IntRange): IntRange {
            val low = max(a.first, b.first)
            val high = min(a.last, b.last)
            return if (low <= high) low..high else IntRange.EMPTY
        }
        /**
         * Converts with 2^(tc/1200): -12000 gives about 0.00098 s and 1200 gives 2 s, while -32000
         * or lower becomes 0.
         */
        private fun timecents(value: Int): Double = if (value <= -32000) 0.0 else 2.0.pow(value / 1200.0)
        /**
         * Converts with 10^(-cB/200) after clamping to 0..1440: 200 cB gives 0.1, and 1440 gives
         * about 6.3e-8.
         */
        private fun centibelsToGain(value: Int): Double = 10.0.pow(-value.coerceIn(0, 1440) / 200.0)

        private data class PresetRecord(val preset: Int, val bank: Int, val bagIndex: Int)
        private data class InstrumentRecord(val bagIndex: Int)
        private data class SampleRecord(
            val start: Int,
            val end: Int,
            val loopStart: Int,
            val loopEnd: Int,
            val sampleRate: Int,
            val originalPitch: Int,
            val pitchCorrection: Int,
            val sampleType: Int
        )
        private data class GeneratorRecord(val operator: Int, val amount: Int)
        /**
         * Byte offsets of a payload within the buffer, start inclusive and end exclusive.
         */
        private data class Chunk(val start: Int, val end: Int)

        /**
         * Operator is read unsigned and the amount signed, so fine offsets and tunings can be
         * negative.
         */
        private fun generators(data: ByteBuffer, chunk: Chunk) =
            records(data, chunk, GEN_SIZE) { GeneratorRecord(readUInt16(data, it), readInt16(data, it + 2)) }

        /**
         * Walks RIFF chunks from start to end and descends into LIST chunks, keeping the first
         * chunk found for each id.
         */
        private fun collectChunks(data: ByteBuffer, start: Int, end: Int): Map<String, Chunk> {
            val result = linkedMapOf<String, Chunk>()
            var offset = start
            while (offset + 8 <= end) {
                val id = ascii(data, offset, 4)
                val size = readInt32(data, offset + 4)
                // A negative size stops the walk, and the payload end is clamped to the enclosing
                // range.
                if (size < 0) break
                val payloadStart = offset + 8
                val payloadEnd = (payloadStart + size).coerceAtMost(end)
                // The 4-byte list type after a LIST header is skipped before its sub-chunks are
                // read.
                if (id == "LIST" && payloadStart + 4 <= payloadEnd) result.putAll(collectChunks(data, payloadStart + 4, payloadEnd))
                else if (id !in result) result[id] = Chunk(payloadStart, payloadEnd)
                // Odd-sized chunks are followed by one pad byte. For example, size 5 at offset 12
                // moves the next header to offset 26.
                offset = payloadStart + size + (size and 1)
            }
            return result
        }

        /**
         * Reads fixed-size records from a chunk, passing each record's byte offset to transform.
         */
        private fun <T> records(
            data: ByteBuffer,
            chunk: Chunk,
            recordSize: Int,
            transform: (Int) -> T
        ): List<T> {
            // The last record is left out as the table's terminal entry. For example, 114 phdr
            // bytes hold 3 records, and 2 are returned.
            val count = ((chunk.end - chunk.start) / recordSize - 1).coerceAtLeast(0)
            return List(count) { transform(chunk.start + it * recordSize) }
        }
        /**
         * Reads through a duplicate so the shared buffer's position is never changed.
         */
        private fun ascii(buffer: ByteBuffer, offset: Int, length: Int): String {
            val bytes = ByteArray(length)
            val duplicate = buffer.duplicate()
            (duplicate as Buffer).position(offset)
            duplicate.get(bytes)
            return String(bytes, Charsets.US_ASCII)
        }
        /**
         * All readers use absolute offsets and the buffer's little-endian order; the unsigned
         * variants mask off sign extension.
         */
        private fun readUInt16(buffer: ByteBuffer, offset: Int) = buffer.getShort(offset).toInt() and 0xffff
        private fun readInt16(buffer: ByteBuffer, offset: Int) = buffer.getShort(offset).toInt()
        private fun readInt32(buffer: ByteBuffer, offset: Int) = buffer.getInt(offset)
        private fun readUInt8(buffer: ByteBuffer, offset: Int) = buffer.get(offset).toInt() and 0xff
    }
}

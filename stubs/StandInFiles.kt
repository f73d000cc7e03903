// Stands in for the file hosts' content: small MIDI tracks, a minimal SoundFont and an update package, all
// made in code at start (no files checked in), plus the catalog.json that lists the tracks.
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object StandInFiles {
    /** A catalog track: [path] is relative to /music-library/music-prince/. */
    class Entry(val id: String, val title: String, val path: String, val trackCode: String?, val bytes: ByteArray) {
        val fileName get() = path.substringAfterLast('/')
    }

    val tracks: List<Entry> = listOf(
        Entry("t2031", "Chopin Nocturne in Miniature", "classical/nocturne_2031.mid", "2031", midi(60, 64, 67, 72)),
        Entry("t2105", "Bach Little Prelude", "classical/prelude_2105.mid", "2105", midi(62, 65, 69, 74, 69)),
        Entry("t4012", "Summer Pop Tune", "pop/summer tune_4012.mid", "4012", midi(67, 69, 71, 72)),
        Entry("t5003", "Late Night Blues", "jazz/late night blues_5003.mid", null, midi(60, 63, 65, 66, 67)),
    )

    const val SOUNDFONT_PATH = "soundfonts/stand-in piano.sf2"
    val soundFont: ByteArray = soundFont()
    /** A priced SoundFont over 8 MiB, so that the store fetches it in more than one ranged part. */
    const val GRAND_SOUNDFONT_PATH = "soundfonts/stand-in grand.sf2"
    val grandSoundFont: ByteArray = soundFont(4_400_000)

    val appPackage: ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("stand-in.txt")); it.write("stand-in update package".toByteArray()) }
    }.toByteArray()

    /** Files under /music-library/music-prince/, by relative path. */
    val libraryFiles: Map<String, ByteArray> = tracks.associate { it.path to it.bytes } + (SOUNDFONT_PATH to soundFont) + (GRAND_SOUNDFONT_PATH to grandSoundFont)

    fun catalogJson(): String = JSONObject().put("tracks", JSONArray().apply {
        tracks.forEach { t ->
            put(JSONObject().put("id", t.id).put("title", t.title).put("fileName", t.fileName).put("path", t.path)
                .put("size", t.bytes.size).apply { t.trackCode?.let { put("trackCode", it) } })
        }
    }).toString()

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

    /** A format-0 Standard MIDI File: one quarter note per key at 120 bpm. */
    fun midi(vararg keys: Int): ByteArray {
        val ev = ByteArrayOutputStream()
        ev.write(byteArrayOf(0, 0xFF.toByte(), 0x51, 3, 0x07, 0xA1.toByte(), 0x20))      // tempo 500000 us
        for (k in keys) ev.write(byteArrayOf(0, 0x90.toByte(), k.toByte(), 80, 0x60, 0x80.toByte(), k.toByte(), 0))
        ev.write(byteArrayOf(0, 0xFF.toByte(), 0x2F, 0))
        val track = ev.toByteArray()
        return ByteBuffer.allocate(22 + track.size).put("MThd".toByteArray()).putInt(6).putShort(0).putShort(1).putShort(96)
            .put("MTrk".toByteArray()).putInt(track.size).put(track).array()
    }

    /** The smallest SoundFont 2 that SoundFontBank accepts: one preset, one instrument, one looped sample (zone: its further generators). */
    fun soundFont(n: Int = 2205, vararg zone: Pair<Int, Int>): ByteArray {
        val pcm = le(n * 2 + 92).apply { for (i in 0 until n) putShort((sin(2 * PI * 261.63 * i / 22050) * 12000).toInt().toShort()) }.array()
        fun name(s: String) = s.toByteArray().copyOf(20)
        val phdr = le(76).put(name("Stand-in Piano")).putShort(0).putShort(0).putShort(0).putInt(0).putInt(0).putInt(0)
            .put(name("EOP")).putShort(0).putShort(0).putShort(1).putInt(0).putInt(0).putInt(0).array()
        val bags = le(8).putShort(0).putShort(0).putShort(1).putShort(0).array()
        val pgen = le(8).putShort(41).putShort(0).putInt(0).array()                       // instrument 0
        val inst = le(44).put(name("Stand-in Piano")).putShort(0).put(name("EOI")).putShort(1).array()
        val ibags = le(8).putShort(0).putShort(0).putShort((zone.size + 1).toShort()).putShort(0).array()
        val igen = le(8 + 4 * zone.size).apply { zone.forEach { (g, v) -> putShort(g.toShort()).putShort(v.toShort()) } }
            .putShort(53).putShort(0).putInt(0).array()                                     // sample 0
        val shdr = le(92).put(name("Stand-in C4")).putInt(0).putInt(n).putInt(8).putInt(n - 8).putInt(22050)
            .put(60).put(0).putShort(0).putShort(1).put(name("EOS")).array()
        val info = list("INFO", chunk("ifil", le(4).putShort(2).putShort(1).array()), chunk("isng", "EMU8000\u0000".toByteArray()),
            chunk("INAM", "Stand-in Piano\u0000\u0000".toByteArray()))
        val sdta = list("sdta", chunk("smpl", pcm))
        val pdta = list("pdta", chunk("phdr", phdr), chunk("pbag", bags), chunk("pmod", ByteArray(10)), chunk("pgen", pgen),
            chunk("inst", inst), chunk("ibag", ibags), chunk("imod", ByteArray(10)), chunk("igen", igen), chunk("shdr", shdr))
        val body = "sfbk".toByteArray() + info + sdta + pdta
        return chunk("RIFF", body)
    }

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun chunk(id: String, data: ByteArray) = le(8).put(id.toByteArray()).putInt(data.size).array() + data

    private fun list(type: String, vararg chunks: ByteArray) = chunk("LIST", chunks.fold(type.toByteArray()) { a, b -> a + b })
}

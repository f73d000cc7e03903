/*
 * Stores piano score drafts in app-private storage. Each draft gets its own directory holding the
 * source MIDI, an exported MusicXML file and JSON metadata. create and refine build that
 * directory, then call save to export, grade and record the score. load reads the metadata back
 * for listing.
 */
package com.velritra.native421

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.UUID

internal object PianoScoreDraftStore {
    private const val LIBRARY_DIRECTORY = "曲谱库"
    private const val DRAFT_DIRECTORY = "未修曲谱"
    private const val REFINED_DIRECTORY = "精修曲谱"
    private const val METADATA_NAME = "draft.json"

    /**
     * Each root accessor calls mkdirs on every use, so callers never have to create the folders
     * first.
     */
    fun root(context: Context): File = File(context.filesDir, LIBRARY_DIRECTORY).also { it.mkdirs() }
    fun draftRoot(context: Context): File = File(root(context), DRAFT_DIRECTORY).also { it.mkdirs() }
    fun refinedRoot(context: Context): File = File(root(context), REFINED_DIRECTORY).also { it.mkdirs() }

    fun create(
        context: Context,
        title: String,
        midi: ByteArray,
        score: PianoScore
    ): PianoScoreDraft {
        val now = System.currentTimeMillis()
        // Creation milliseconds plus eight random UUID characters, so drafts made in the same
        // millisecond still get distinct directories.
        val id = "$now-${UUID.randomUUID().toString().take(8)}"
        val directory = File(draftRoot(context), id).also { it.mkdirs() }
        val midiFile = File(directory, "source.mid").also { it.writeBytes(midi) }
        val musicXmlFile = File(directory, "score.musicxml")
        val draft = PianoScoreDraft(
            id = id,
            title = title,
            directory = directory,
            sourceMidi = midiFile,
            musicXml = musicXmlFile,
            createdAt = System.currentTimeMillis(),
            status = "draft",
            qualityPercent = 0,
            measureCount = score.measures.size,
            noteCount = score.notes.size,
            keySignature = score.keySignature
        )
        // The override keeps a new draft stored as draft whatever the check finds, though the
        // metadata still records the computed quality.
        save(context, draft, score, statusOverride = "draft")
        return draft
    }

    fun save(context: Context, draft: PianoScoreDraft, score: PianoScore, statusOverride: String? = null) {
        draft.musicXml.writeText(PianoScoreMusicXmlExporter.export(score), Charsets.UTF_8)
        val report = PianoScoreQualityCheck.inspect(score)
        val quality = qualityPercent(report)
        // Without an override the check decides: a sendable score with one MISSING_STAFF warning
        // gets 95 - 15 = 80, below 90, so it is stored as review.
        val finalStatus = statusOverride
            ?: if (report.canSend && quality >= 90) "calibrated" else "review"
        val metadata = JSONObject()
            .put("id", draft.id)
            .put("title", score.title)
            .put("createdAt", draft.createdAt)
            .put("updatedAt", System.currentTimeMillis())
            .put("status", finalStatus)
            .put("qualityPercent", quality)
            .put("measures", score.measures.size)
            .put("notes", score.notes.size)
            .put("keySignature", score.keySignature)
            .put("midi", draft.sourceMidi.name)
            .put("musicXml", draft.musicXml.name)
        // The metadata is written after the MusicXML, and its title comes from the score rather
        // than the draft.
        File(draft.directory, METADATA_NAME).writeText(metadata.toString(2), Charsets.UTF_8)
    }

    fun list(context: Context): List<PianoScoreDraft> {
        return draftRoot(context).listFiles().orEmpty()
            .filter { it.isDirectory }
            .mapNotNull(::load)
            .map { it.copy(status = "draft") }
            .sortedByDescending { it.createdAt }
    }

    fun listRefined(context: Context): List<PianoScoreDraft> {
        return refinedRoot(context).listFiles().orEmpty()
            .filter { it.isDirectory }
            .mapNotNull(::load)
            .sortedByDescending { it.createdAt }
    }

    fun findRefined(context: Context, id: String): PianoScoreDraft? {
        return listRefined(context).firstOrNull { it.id == id }
    }

    fun refine(
        context: Context,
        source: PianoScoreDraft,
        score: PianoScore
    ): PianoScoreDraft {
        val directory = File(refinedRoot(context), source.id).also { it.mkdirs() }
        val midi = File(directory, "source.mid")
        // Copies only when the MIDI is absent or differs in size, so refining the same draft again
        // usually skips the copy.
        if (!midi.isFile || midi.length() != source.sourceMidi.length()) {
            source.sourceMidi.copyTo(midi, overwrite = true)
        }
        val draft = PianoScoreDraft(
            id = source.id,
            title = score.title,
            directory = directory,
            sourceMidi = midi,
            musicXml = File(directory, "score.musicxml"),
            createdAt = source.createdAt,
            status = "calibrated",
            qualityPercent = 0,
            measureCount = score.measures.size,
            noteCount = score.notes.size,
            keySignature = score.keySignature
        )
        // With no override, the stored status comes from the quality check, even though the
        // returned object says calibrated.
        save(context, draft, score)
        return draft
    }

    fun loadScore(draft: PianoScoreDraft): PianoScore {
        require(draft.sourceMidi.isFile) { "The draft's source MIDI file does not exist" }
        // The score is rebuilt from the stored MIDI and the draft title, not from the MusicXML
        // file.
        val transcription = MidiSongParser.parse(draft.sourceMidi.readBytes())
        return PianoScoreBuilder.build(draft.title, transcription)
    }

    private fun load(directory: File): PianoScoreDraft? {
        // Any failure, such as missing metadata, a missing id or a missing title, yields null, so
        // the directory is skipped.
        return runCatching {
            val metadata = JSONObject(File(directory, METADATA_NAME).readText(Charsets.UTF_8))
            PianoScoreDraft(
                id = metadata.getString("id"),
                title = metadata.getString("title"),
                directory = directory,
                sourceMidi = File(directory, metadata.optString("midi", "source.mid")),
                musicXml = File(directory, metadata.optString("musicXml", "score.musicxml")),
                createdAt = metadata.optLong("createdAt"),
                status = metadata.optString("status", "draft"),
                qualityPercent = metadata.optInt("qualityPercent"),
                measureCount = metadata.optInt("measures"),
                noteCount = metadata.optInt("notes"),
                keySignature = metadata.optInt("keySignature")
            )
        }.getOrNull()
    }

    fun qualityPercent(report: PianoScoreQualityReport): Int {
        if (!report.canSend) return 0
        var deductions = 0
        report.warnings.forEach { warning ->
            deductions += when (warning.code) {
                PianoScoreQualityIssue.Code.HIGH_ACCIDENTAL_DENSITY -> 18
                PianoScoreQualityIssue.Code.MANY_EMPTY_MEASURES -> 12
                PianoScoreQualityIssue.Code.MISSING_STAFF -> 15
                else -> 5
            }
        }
        // Deductions add up per warning and the result is clamped to 0..95. For example, one
        // HIGH_ACCIDENTAL_DENSITY warning and two others give 95 - 18 - 10 = 67.
        return (95 - deductions).coerceIn(0, 95)
    }
}

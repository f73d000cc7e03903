/*
 * Turns either a MIDI file or a stored refined draft into a PianoScore, shows it as engraved
 * notation in a WebView that runs a local Verovio page, and exports that engraving as a PDF to
 * email, share or save. Loading runs on a daemon thread and hands the score to renderCurrentScore
 * on the UI thread. That method bumps a generation counter and streams base64 MusicXML chunks into
 * the page. The page answers through ScoreBridge.onRendered with the same token, and only a
 * matching token unlocks the output buttons. A watchdog rebuilds the WebView when rendering
 * stalls, and PDF export blocks a worker on a CountDownLatch while the bridge streams base64 PDF
 * chunks into a buffer guarded by pdfLock.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Worker threads and bridge callbacks reach the view fields and score state below through
 * runOnUiThread. The pdf* fields are shared with the bridge thread.
 */
class PianoScoreStudioActivity : LocalizedActivity() {
    private lateinit var app: PianoApplication
    private lateinit var back: Button
    private lateinit var titleView: TextView
    private lateinit var meta: TextView
    private lateinit var quality: TextView
    private lateinit var calibrate: Button
    private lateinit var keyButton: Button
    private lateinit var renameButton: Button
    private lateinit var web: WebView
    private lateinit var message: TextView
    private lateinit var actions: LinearLayout
    private lateinit var emailButton: Button
    private lateinit var shareButton: Button
    private lateinit var saveButton: Button
    /**
     * Bound to the main looper, so the watchdog it posts may touch views directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Always replaced by a value returned from PianoScoreBuilder or the draft store, never edited
     * in place.
     */
    private var score: PianoScore? = null
    private var qualityReport: PianoScoreQualityReport? = null
    /**
     * Persisted record for the score. PianoScoreDraftStore.refine returns the record that replaces
     * it.
     */
    private var draft: PianoScoreDraft? = null
    /**
     * Holds the PDF between launching the create-document picker and onActivityResult, which
     * clears it.
     */
    private var pendingSaveBytes: ByteArray? = null

    // PDF streaming: JS sends base64 chunks back to Android via bridge.
    private val pdfLock = Any()
    /**
     * Created by onPdfStart, filled by onPdfChunk and drained by createProfessionalPdf.
     */
    private var pdfStream: ByteArrayOutputStream? = null
    /**
     * The PDF worker waits on this latch. onPdfComplete or onPdfError counts it down.
     */
    private var pdfLatch: CountDownLatch? = null
    private var pdfError: String? = null
    /**
     * True from a PDF export's start until its result reaches the main thread; a second export is
     * refused meanwhile, since both would share the stream and latch above.
     */
    private var pdfExporting = false
    /**
     * Set only by onPageFinished and reset by rebuildWebView. While it is false,
     * dispatchPendingScore does nothing, and the queued chunks go out once the page finishes.
     */
    private var webReady = false
    /**
     * Incremented for every render request and sent to the page as the token. onRendered ignores
     * any token that no longer matches.
     */
    private var generation = 0
    private lateinit var renderWatchdog: Runnable
    /**
     * Counts WebView rebuilds since the last successful render. onRendered and retryRender reset
     * it.
     */
    private var renderRetries = 0
    /**
     * -1 while a render is in flight. Equality with generation gates both the output buttons and
     * PDF generation.
     */
    private var renderedGeneration = -1
    /**
     * Chunks still to send. After finishScore it is refilled from retryChunks, so a reloaded page
     * receives the whole score again.
     */
    private var pendingChunks: List<String> = emptyList()
    private var retryChunks: List<String> = emptyList()
    private var pendingGeneration = -1
    private var pendingChunkIndex = 0
    /**
     * True once the key signature is confirmed (automatic calibration, manual choice, or a refined
     * draft). Uncalibrated scores are saved as drafts and can never enable outputs.
     */
    private var calibrated = false

    /**
     * The watchdog fires RENDER_WATCHDOG_MILLIS after renderScore. If the engraver reports
     * __paReady it just waits and does not reschedule. Otherwise it rebuilds the WebView and
     * reschedules. With MAX_RENDER_RETRIES = 3, rebuilds happen at about 9, 18 and 27 seconds. At
     * 36 seconds it gives up, shows the timeout text and makes the message tappable for
     * retryRender.
     */
    private fun setupRenderWatchdog() {
        renderWatchdog = Runnable {
            // Checked again inside the callback, since onRendered can land while the probe script
            // is running.
            if (renderedGeneration == generation) return@Runnable
            web.evaluateJavascript(
                "(function(){return !!(window.__paReady)})()"
            ) watchdog@{ ready ->
                val finished = renderedGeneration == generation
                when {
                    finished -> return@watchdog
                    // evaluateJavascript hands back a JSON-encoded result, so a true boolean
                    // arrives as the string "true". The result may also be null.
                    ready?.contains("true") == true -> {
                        Log.i(LOG_TAG, "watchdog: engraver ready, waiting for render")
                        return@watchdog
                    }
                    renderRetries >= MAX_RENDER_RETRIES -> {
                        Log.w(LOG_TAG, "watchdog giving up attempts=$renderRetries")
                        message.text = getString(R.string.score_studio_render_timeout)
                        message.setOnClickListener { retryRender() }
                        return@watchdog
                    }
                }
                // Runs only when no branch above returned, that is, the engraver is not ready and
                // retries remain.
                renderRetries = renderRetries + 1
                Log.w(LOG_TAG, "watchdog: engraver stuck, rebuild webview attempt=$renderRetries")
                // The rebuilt page reloads, and its onPageFinished resends the retained chunks for
                // the same generation.
                rebuildWebView()
                mainHandler.postDelayed(renderWatchdog, RENDER_WATCHDOG_MILLIS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_piano_score_studio)
        app = application as PianoApplication
        back = findViewById(R.id.score_studio_back)
        titleView = findViewById(R.id.score_studio_title)
        meta = findViewById(R.id.score_studio_meta)
        quality = findViewById(R.id.score_studio_quality)
        calibrate = findViewById(R.id.score_studio_calibrate)
        keyButton = findViewById(R.id.score_studio_key)
        renameButton = findViewById(R.id.score_studio_rename)
        web = findViewById(R.id.score_studio_web)
        message = findViewById(R.id.score_studio_message)
        actions = findViewById(R.id.score_studio_actions)
        emailButton = findViewById(R.id.score_studio_email)
        shareButton = findViewById(R.id.score_studio_wechat)
        saveButton = findViewById(R.id.score_studio_save)

        back.setOnClickListener { finish() }
        calibrate.setOnClickListener { applyAutomaticCalibration() }
        keyButton.setOnClickListener { chooseKeySignature() }
        renameButton.setOnClickListener { editTitle() }
        emailButton.setOnClickListener { emailPdf() }
        shareButton.setOnClickListener { sharePdf() }
        saveButton.setOnClickListener { savePdf() }
        // Outputs stay hidden until onRendered confirms the current generation.
        setOutputsEnabled(false)

        // Must come before setupWebView and loadScore, because renderScore posts and removes the
        // lateinit renderWatchdog.
        setupRenderWatchdog()
        setupWebView()
        loadScore()
    }

    /**
     * A draft id, when present, wins over the MIDI path. Inspection, parsing and draft creation
     * run off the main thread, and only the result is applied on the UI thread. Any exception,
     * including error() when the file has no phone track, reaches showFailure with its message.
     */
    private fun loadScore() {
        val draftId = intent.getStringExtra(EXTRA_DRAFT_ID).orEmpty()
        if (draftId.isNotBlank()) {
            loadRefinedDraft(draftId)
            return
        }
        val path = intent.getStringExtra(EXTRA_MIDI_PATH).orEmpty()
        val requestedTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        if (path.isBlank() || !File(path).isFile) {
            showFailure(getString(R.string.score_studio_missing_file))
            return
        }
        Thread({
            val loaded = runCatching {
                val inspection = PianoTrackInspector.inspectFile(path)
                val phoneMidi = inspection.phoneMidi
                    ?: error(getString(R.string.score_studio_no_track))
                // The fallback title is the file name, extension included.
                val title = requestedTitle.ifBlank { File(path).name }
                val parsed = PianoScoreBuilder.build(
                    title,
                    MidiSongParser.parse(phoneMidi)
                )
                parsed to PianoScoreDraftStore.create(
                    this, parsed.title, phoneMidi, parsed
                )
            }
            runOnUiThread {
                loaded.onSuccess { (parsed, createdDraft) ->
                    draft = createdDraft
                    toast(getString(R.string.score_studio_draft_saved))
                    score = parsed
                    // A score freshly built from MIDI always starts uncalibrated, so outputs stay
                    // locked until the key is confirmed.
                    calibrated = false
                    titleView.text = parsed.title
                    renderCurrentScore()
                }.onFailure {
                    showFailure(it.message ?: getString(R.string.piano_score_no_midi))
                }
            }
        }, "VelriTra-ScoreStudio-Load").apply {
            // A daemon thread, so a slow load does not keep the process alive.
            isDaemon = true
        }.start()
    }

    /**
     * A refined draft is treated as already calibrated. Its stored key signature is reapplied over
     * the loaded score before rendering.
     */
    private fun loadRefinedDraft(id: String) {
        Thread({
            val loaded = runCatching {
                val refinedDraft = PianoScoreDraftStore.findRefined(this, id)
                    ?: error(getString(R.string.score_studio_missing_file))
                val parsed = PianoScoreDraftStore.loadScore(refinedDraft)
                refinedDraft to PianoScoreBuilder.withKeySignature(
                    parsed,
                    refinedDraft.keySignature
                )
            }
            runOnUiThread {
                loaded.onSuccess { (loadedDraft, parsed) ->
                    draft = loadedDraft
                    score = parsed
                    calibrated = true
                    titleView.text = parsed.title
                    renderCurrentScore()
                }.onFailure {
                    showFailure(it.message ?: getString(R.string.score_studio_missing_file))
                }
            }
        }, "VelriTra-ScoreStudio-Refined").apply {
            isDaemon = true
        }.start()
    }

    /**
     * Does nothing without a score. Otherwise it infers the key and persists the result as a
     * refined draft.
     */
    private fun applyAutomaticCalibration() {
        val current = score ?: return
        val inferred = PianoScoreBuilder.inferredKeySignature(current)
        saveCalibratedScore(PianoScoreBuilder.withKeySignature(current, inferred))
    }

    /**
     * Replaces the draft reference with the one refine returns, marks the score calibrated and
     * re-renders. The refine call runs on the main thread.
     */
    private fun saveCalibratedScore(calibratedScore: PianoScore) {
        draft?.let { current ->
            draft = PianoScoreDraftStore.refine(this, current, calibratedScore)
        }
        score = calibratedScore
        calibrated = true
        renderCurrentScore()
    }

    /**
     * Recomputes quality, saves uncalibrated scores under the "draft" label and refreshes the
     * header. It then closes outputs and starts a new generation, so only an onRendered for this
     * new token can reopen them.
     */
    private fun renderCurrentScore() {
        val current = score ?: return
        qualityReport = PianoScoreQualityCheck.inspect(current)
        if (!calibrated) {
            draft?.let { currentDraft ->
                PianoScoreDraftStore.save(
                    this, currentDraft, current, "draft"
                )
            }
        }
        // Not null here, because it was assigned a few lines above.
        quality.text = displayQuality(qualityReport!!)
        titleView.text = current.title
        meta.text = getString(R.string.piano_score_meta, current.measures.size, current.notes.size)
        setOutputsEnabled(false)
        generation = generation + 1
        renderScore(current, generation)
    }

    /**
     * A report that cannot be sent takes precedence over one with warnings. Only a clean report
     * shows the measure, note, key and accidental counts. Issues are joined one per line.
     */
    private fun qualityText(report: PianoScoreQualityReport): String {
        val issues = report.issues.joinToString("\n") { issue ->
            qualityIssueText(issue)
        }
        return when {
            !report.canSend -> getString(R.string.score_quality_failed, issues)
            report.warnings.isNotEmpty() -> getString(R.string.score_quality_warning, issues)
            else -> getString(
                R.string.score_quality_passed,
                report.measureCount,
                report.noteCount,
                report.keyLabel,
                report.accidentalCount
            )
        }
    }

    /**
     * Adds a waiting paragraph while the key signature is still unconfirmed.
     */
    private fun displayQuality(report: PianoScoreQualityReport): String {
        val qualityText = qualityText(report)
        return if (calibrated) qualityText else qualityText + "\n\n" +
            getString(R.string.score_studio_draft_waiting)
    }

    /**
     * A when used as an expression must be exhaustive, so a new Code value will not compile until
     * it gets a branch here.
     */
    private fun qualityIssueText(issue: PianoScoreQualityIssue): String = when (issue.code) {
        PianoScoreQualityIssue.Code.EMPTY_SCORE ->
            getString(R.string.score_quality_empty_score)
        PianoScoreQualityIssue.Code.INVALID_MEASURE ->
            getString(R.string.score_quality_invalid_measure)
        PianoScoreQualityIssue.Code.INVALID_NOTE ->
            getString(R.string.score_quality_invalid_note)
        PianoScoreQualityIssue.Code.MANY_EMPTY_MEASURES ->
            getString(R.string.score_quality_many_empty, issue.percentage)
        PianoScoreQualityIssue.Code.HIGH_ACCIDENTAL_DENSITY ->
            getString(R.string.score_quality_high_accidentals, issue.percentage)
        PianoScoreQualityIssue.Code.MISSING_STAFF ->
            getString(R.string.score_quality_missing_staff)
    }

    /**
     * Row 0 is the automatic choice, and row n maps to signatures[n - 1]. For example, row 1 gives
     * -7, row 8 gives 0 and row 15 gives 7, where negative counts are flats and positive counts
     * are sharps.
     */
    private fun chooseKeySignature() {
        val current = score ?: return
        val signatures = (-7..7).toList()
        val labels = mutableListOf(getString(R.string.score_studio_key_auto))
        labels += signatures.map(::signatureLabel)
        AlertDialog.Builder(this)
            .setTitle(R.string.score_studio_key_title)
            .setItems(labels.toTypedArray()) { _, which ->
                val selected = if (which == 0) {
                    PianoScoreBuilder.inferredKeySignature(current)
                } else {
                    signatures[which - 1]
                }
                score = PianoScoreBuilder.withKeySignature(current, selected)
                saveCalibratedScore(score!!)
            }
            .setNegativeButton(R.string.score_email_confirm_cancel, null)
            .show()
    }

    /**
     * The dialog edits a copy of the score taken when it opened. A calibrated score is re-refined.
     * An uncalibrated one is saved as a draft and re-rendered.
     */
    private fun editTitle() {
        val current = score ?: return
        val input = EditText(this).apply {
            setText(current.title)
            setSelectAllOnFocus(true)
            setSingleLine(true)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.score_studio_title_title)
            .setView(input)
            .setNegativeButton(R.string.score_email_confirm_cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val updated = PianoScoreBuilder.withTitle(current, input.text.toString())
                if (calibrated) {
                    saveCalibratedScore(updated)
                } else {
                    score = updated
                    draft?.let { currentDraft ->
                        PianoScoreDraftStore.save(
                            this, currentDraft, updated, "draft"
                        )
                    }
                    renderCurrentScore()
                }
            }
            .show()
    }

    /**
     * Maps -7..7 onto indices 0..14 of both tables, and callers pass only that range. For example,
     * -3 gives index 4, "E-flat major / C minor - 3 flats", and 2 gives index 9, "D major / B
     * minor - 2 sharps".
     */
    private fun signatureLabel(value: Int): String {
        val majors = listOf(
            "C-flat", "G-flat", "D-flat", "A-flat", "E-flat", "B-flat", "F",
            "C", "G", "D", "A", "E", "B", "F-sharp", "C-sharp"
        )
        val minors = listOf(
            "A-flat", "E-flat", "B-flat", "F", "C", "G", "D", "A", "E", "B",
            "F-sharp", "C-sharp", "G-sharp", "D-sharp", "A-sharp"
        )
        val index = value + 7
        val accidental = when {
            value < 0 -> "${-value} flats"
            value > 0 -> "$value sharps"
            else -> "no accidentals"
        }
        return "${majors[index]} major / ${minors[index]} minor - $accidental"
    }

    /**
     * Runs for the first WebView and again for each rebuilt one. It registers the bridge under the
     * name the page calls and logs console output. On page finish it marks the page ready, resends
     * any pending score and runs the probes.
     */
    private fun setupWebView() {
        web.addJavascriptInterface(ScoreBridge(), "VelriTraScoreBridge")
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.blockNetworkLoads = false
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        web.setBackgroundColor(Color.rgb(251, 249, 242))
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                Log.i(LOG_TAG, "page finished url=$url")
                webReady = true
                dispatchPendingScore()
                probeWebViewState()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                Log.w(LOG_TAG, "web error url=${request.url} code=${error.errorCode} desc=${error.description}")
                super.onReceivedError(view, request, error)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.i(LOG_TAG, "console: ${consoleMessage.message()}")
                // Returning true marks the console message as handled.
                return true
            }
        }
        web.loadUrl("file:///android_asset/verovio/index.html")
    }

    /** Rebuild the WebView when the engraver dies without reporting back. */
    private fun rebuildWebView() {
        // Without a parent there is nowhere to put a replacement, so the old view stays.
        val parent = web.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(web)
        val params = web.layoutParams
        parent.removeView(web)
        // A failure while destroying the old view must not stop the rebuild.
        runCatching { web.destroy() }
        // The new view takes the old one's id, layout params and child index, so the layout does
        // not change.
        web = WebView(this).apply {
            id = R.id.score_studio_web
            layoutParams = params
        }
        parent.addView(web, index.coerceAtLeast(0))
        webReady = false
        setupWebView()
    }

    /**
     * Diagnostic only. Once at page finish and again 6 seconds later, it logs whether the engraver
     * globals exist, the loading text and the number of children under #score.
     */
    private fun probeWebViewState() {
        val probe1 = "(function(){var l=document.getElementById('loading');" +
            "return JSON.stringify({verovio:typeof window.verovio," +
            "module:!!(window.verovio&&window.verovio.module)," +
            "toolkit:typeof window.renderScore," +
            "loading:l?l.textContent:'none'});})()"
        web.evaluateJavascript(probe1) { result ->
            Log.i(LOG_TAG, "probe1=$result")
        }
        web.postDelayed({
            web.evaluateJavascript(
                "(function(){var l=document.getElementById('loading');" +
                    "return JSON.stringify({toolkit:typeof window.renderScore," +
                    "loading:l?l.textContent:'none'," +
                    "score:document.getElementById('score').childElementCount});})()"
            ) { result ->
                Log.i(LOG_TAG, "probe2=$result")
            }
        }, 6_000)
    }

    /**
     * Exports the score to MusicXML, encodes it as UTF-8 base64 without line breaks and splits it
     * into 120,000-character chunks. For example, 200,000 bytes encode to 266,668 characters,
     * giving chunks of 120,000, 120,000 and 26,668. Base64 has no quote characters, so each chunk
     * fits in the single-quoted literal in sendNextChunk.
     */
    private fun renderScore(value: PianoScore, token: Int) {
        renderedGeneration = -1
        message.visibility = View.VISIBLE
        message.setOnClickListener(null)
        message.text = getString(R.string.piano_score_rendering_professional)
        val bytes = PianoScoreMusicXmlExporter.export(value).toByteArray(Charsets.UTF_8)
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val chunks = encoded.chunked(SCORE_XML_CHUNK_CHARS)
        pendingChunks = chunks
        retryChunks = chunks
        pendingChunkIndex = 0
        pendingGeneration = token
        dispatchPendingScore()
        // Cancels any earlier pending watchdog so only one runs, timed from this render.
        mainHandler.removeCallbacks(renderWatchdog)
        mainHandler.postDelayed(renderWatchdog, RENDER_WATCHDOG_MILLIS)
    }

    /**
     * Reached by tapping the message after the watchdog gives up. It restarts the retry budget on
     * a fresh WebView and a new generation.
     */
    private fun retryRender() {
        val current = score ?: return
        renderRetries = 0
        message.setOnClickListener(null)
        rebuildWebView()
        generation = generation + 1
        renderScore(current, generation)
    }

    /**
     * The first chunk goes out only after clearScore and beginScore have returned, so the page
     * always receives begin, chunks and finish in that order.
     */
    private fun dispatchPendingScore() {
        if (!webReady || pendingChunks.isEmpty()) return
        web.evaluateJavascript(
            "window.clearScore(); window.beginScore($pendingGeneration);"
        ) {
            pendingChunkIndex = 0
            sendNextChunk()
        }
    }

    /**
     * Each chunk is sent from the previous call's callback, so exactly one chunk is in flight at a
     * time and in order. pendingChunks is read on every call, so a newer renderScore replaces what
     * follows.
     */
    private fun sendNextChunk() {
        val chunks = pendingChunks
        if (pendingChunkIndex >= chunks.size) {
            web.evaluateJavascript("window.finishScore();", null)
            // Keeps the full list queued, so a page reload from a rebuild can replay it.
            pendingChunks = retryChunks
            return
        }
        val chunk = chunks[pendingChunkIndex++]
        web.evaluateJavascript("window.appendScoreChunk('$chunk');") {
            sendNextChunk()
        }
    }

    /**
     * Requires the caller's flag, calibration, a quality percent of at least 90, canSend, and a
     * confirmed render of the current generation. For example, a calibrated, rendered score at 85
     * percent stays hidden.
     */
    private fun setOutputsEnabled(enabled: Boolean) {
        val percent = qualityReport?.let { PianoScoreDraftStore.qualityPercent(it) } ?: 0
        val finalReady = enabled && calibrated && percent >= 90 &&
            qualityReport?.canSend == true &&
            renderedGeneration == generation
        actions.visibility = if (finalReady) View.VISIBLE else View.GONE
        emailButton.isEnabled = finalReady
        shareButton.isEnabled = finalReady
        saveButton.isEnabled = finalReady
    }

    /**
     * Refuses when the report cannot be sent or the shown generation is unconfirmed. Otherwise it
     * builds the PDF on a worker and returns to the main thread. Fewer than 1000 bytes counts as
     * failure. On success a named copy is cached and onReady runs on the main thread.
     */
    private fun generatePdf(onReady: (ByteArray) -> Unit) {
        val current = score
        val report = qualityReport
        if (current == null || report == null || !report.canSend) {
            toast(getString(R.string.score_quality_failed, ""))
            return
        }
        if (renderedGeneration != generation || pdfExporting) {
            toast(getString(R.string.score_studio_pdf_generating))
            return
        }
        pdfExporting = true
        message.visibility = View.VISIBLE
        message.text = getString(R.string.score_studio_pdf_generating)
        Thread({
            val bytes = createProfessionalPdf(current)
            runOnUiThread {
                pdfExporting = false
                if (bytes != null && bytes.size >= 1000) {
                    message.visibility = View.GONE
                    writePdfCache(current.title, bytes)
                    onReady(bytes)
                } else {
                    val detail = pdfError ?: getString(R.string.score_studio_pdf_failed, "")
                    message.text = getString(R.string.score_studio_pdf_failed, detail)
                }
            }
        }, "VelriTra-ScoreStudio-PDF").apply {
            isDaemon = true
        }.start()
    }

    /** Renders the PDF in the WebView, with a score-keyed file cache. */
    private fun createProfessionalPdf(score: PianoScore): ByteArray? {
        val cacheFile = File(cacheDir, "VelriTra-score-v5-${score.hashCode()}.pdf")
        if (cacheFile.isFile && cacheFile.length() in 1_000L..5_500_000L) {
            return runCatching { cacheFile.readBytes() }.getOrNull()
        }
        // Shared state is reset before the page is triggered, so leftovers from an earlier export
        // cannot be mistaken for this one.
        val latch = CountDownLatch(1)
        synchronized(pdfLock) {
            pdfStream = null
            pdfError = null
            pdfLatch = latch
        }
        runOnUiThread {
            web.evaluateJavascript("window.generateScorePdf();", null)
        }
        if (!latch.await(120, TimeUnit.SECONDS)) {
            pdfError = "PDF timeout"
            return null
        }
        // Under the lock, a reported error wins over any buffered bytes. The stream and latch are
        // cleared on both paths.
        val bytes = synchronized(pdfLock) {
            if (pdfError != null) {
                pdfStream = null
                pdfLatch = null
                return null
            }
            pdfStream?.toByteArray().also {
                pdfStream = null
                pdfLatch = null
            }
        }
        // Only results of plausible size are cached, which keeps failed exports from being served
        // later.
        if (bytes != null && bytes.size >= 1000) {
            runCatching { cacheFile.writeBytes(bytes) }
        }
        return bytes
    }

    /**
     * A valid saved address is used directly. Otherwise the user is prompted, and the address is
     * remembered only after the user confirms sending.
     */
    private fun emailPdf() {
        val current = score ?: return
        val saved = app.state.prefs.getString("account_email", "").orEmpty()
        if (saved.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(saved).matches()) {
            confirmEmail(current, saved)
        } else {
            promptEmail { confirmEmail(current, it) }
        }
    }

    private fun promptEmail(onEmail: (String) -> Unit) {
        val input = EditText(this).apply {
            hint = "name@example.com"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.piano_score_email)
            .setView(input)
            .setNegativeButton(R.string.score_email_confirm_cancel, null)
            .setPositiveButton(R.string.score_email_confirm_send) { _, _ ->
                val address = input.text.toString().trim()
                if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    toast(getString(R.string.score_email_invalid))
                } else {
                    onEmail(address)
                }
            }
            .show()
    }

    /**
     * Re-inspects the score, because the stored report may be older. After confirmation it builds
     * the PDF, then on a worker updates the profile and emails it. The two calls share one
     * runCatching, so a profile failure skips the email.
     */
    private fun confirmEmail(score: PianoScore, email: String) {
        val report = PianoScoreQualityCheck.inspect(score)
        if (!report.canSend) {
            toast(qualityText(report))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.score_email_confirm_title)
            .setMessage(
                getString(R.string.score_email_confirm_message, email, score.title) +
                    "\n\n" +
                    qualityText(report)
            )
            .setNegativeButton(R.string.score_email_confirm_cancel, null)
            .setPositiveButton(R.string.score_email_confirm_send) { _, _ ->
                app.state.prefs.edit().putString("account_email", email).apply()
                generatePdf { bytes ->
                    Thread({
                        val gender = app.state.prefs.getString("account_gender", "") ?: ""
                        val sent = runCatching {
                            val client = CloudQueueClient(applicationContext)
                            client.updateProfile(email, gender)
                            client.emailScore(email, score.title, bytes)
                        }
                        runOnUiThread {
                            sent.onSuccess {
                                toast("Score sent to $email")
                            }.onFailure {
                                toast(it.message ?: "Failed to email the score")
                            }
                        }
                    }, "VelriTra-ScoreStudio-Email").apply {
                        isDaemon = true
                    }.start()
                }
            }
            .show()
    }

    /**
     * Runs in the onReady callback on the main thread. The file goes into cache/scores under the
     * FileProvider authority packageName.scorefiles. Read permission is granted on both the share
     * intent and the chooser.
     */
    private fun sharePdf() {
        val current = score ?: return
        generatePdf { bytes ->
            val dir = File(cacheDir, "scores").apply { mkdirs() }
            val file = File(dir, scoreFileName(current.title))
            file.writeBytes(bytes)
            val uri = FileProvider.getUriForFile(this, "$packageName.scorefiles", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "VelriTra - ${current.title}")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, getString(R.string.score_studio_share_title))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            runCatching { startActivity(chooser) }
                .onFailure { toast(getString(R.string.score_studio_share_failed)) }
        }
    }

    /**
     * The bytes wait in pendingSaveBytes until the document picker returns.
     */
    private fun savePdf() {
        val current = score ?: return
        generatePdf { bytes ->
            pendingSaveBytes = bytes
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_TITLE, scoreFileName(current.title))
                },
                REQUEST_SAVE_PDF
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and a cancelled picker leave pendingSaveBytes untouched.
        if (requestCode != REQUEST_SAVE_PDF || resultCode != RESULT_OK) return
        val destination = data?.data
        val bytes = pendingSaveBytes
        // Cleared before the checks, so each PDF is written at most once.
        pendingSaveBytes = null
        if (destination == null || bytes == null) {
            toast(getString(R.string.score_studio_save_failed))
            return
        }
        runCatching {
            // A null stream from the resolver is turned into an exception, so it shows the same
            // failure toast.
            contentResolver.openOutputStream(destination)?.use { it.write(bytes) }
                ?: error("No output stream")
        }.onSuccess {
            toast(getString(R.string.score_studio_saved))
        }.onFailure {
            toast(getString(R.string.score_studio_save_failed))
        }
    }

    /**
     * Write failures are swallowed, because the cache copy is not needed for the caller's action.
     */
    private fun writePdfCache(title: String, bytes: ByteArray) {
        runCatching {
            val dir = File(cacheDir, "scores").apply { mkdirs() }
            File(dir, scoreFileName(title)).writeBytes(bytes)
        }
    }

    /**
     * Replaces each run of backslash, slash, colon, asterisk, question mark, quote, angle
     * brackets, bar, CR or LF with "_", trims and keeps 80 characters. For example, "Op. 9/2:
     * Nocturne" becomes "Op. 9_2_ Nocturne.pdf". A blank result becomes "VelriTra-score.pdf".
     */
    private fun scoreFileName(title: String): String {
        val safe = title.replace(Regex("""[\\/:*?"<>|\r\n]+"""), "_").trim().take(80)
            .ifBlank { "VelriTra-score" }
        return if (safe.lowercase().endsWith(".pdf")) safe else "$safe.pdf"
    }

    /**
     * Shows the same text in three views and closes the outputs.
     */
    private fun showFailure(value: String) {
        message.visibility = View.VISIBLE
        message.text = value
        meta.text = value
        quality.text = value
        setOutputsEnabled(false)
    }

    override fun onDestroy() {
        // Stops a pending watchdog from touching views after destruction.
        mainHandler.removeCallbacks(renderWatchdog)
        super.onDestroy()
    }

    private fun toast(value: String) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show()
    }

    /**
     * The page calls these methods on a WebView background thread. Render results hop to the UI
     * thread, while the PDF methods write shared state under pdfLock.
     */
    inner class ScoreBridge {
        @JavascriptInterface
        fun onRendered(width: Int, height: Int, systems: Int, token: Int) {
            Log.i(LOG_TAG, "bridge onRendered value=$token size=${width}x$height")
            runOnUiThread {
                // Drops stale results. For example, with generation at 5, a late onRendered for
                // token 4 changes nothing.
                if (token != generation || isFinishing || isDestroyed) return@runOnUiThread
                renderedGeneration = token
                renderRetries = 0
                mainHandler.removeCallbacks(renderWatchdog)
                message.setOnClickListener(null)
                message.visibility = View.GONE
                meta.text = getString(
                    R.string.piano_score_meta,
                    score?.measures?.size ?: 0,
                    score?.notes?.size ?: 0
                )
                qualityReport = score?.let(PianoScoreQualityCheck::inspect)
                quality.text = qualityReport?.let(::displayQuality)
                    ?: getString(R.string.score_studio_waiting)
                // Passes only canSend. setOutputsEnabled still checks calibration, quality percent
                // and the generation match.
                setOutputsEnabled(qualityReport?.canSend == true)
                Log.i(
                    LOG_TAG,
                    "rendered width=$width height=$height systems=$systems"
                )
            }
        }

        @JavascriptInterface
        fun onError(value: String) {
            Log.w(LOG_TAG, "bridge onError=$value")
            runOnUiThread { showFailure(getString(R.string.score_studio_pdf_failed, value)) }
        }

        @JavascriptInterface
        fun onPdfStart(totalBytes: Int) {
            synchronized(pdfLock) {
                pdfStream = ByteArrayOutputStream(totalBytes.coerceAtLeast(0))
                pdfError = null
            }
        }

        @JavascriptInterface
        @Throws(IOException::class)
        fun onPdfChunk(base64: String) {
            synchronized(pdfLock) {
                // Chunks that arrive without a preceding onPdfStart are dropped, because the
                // stream is null.
                pdfStream?.write(Base64.decode(base64, Base64.DEFAULT))
            }
        }

        @JavascriptInterface
        fun onPdfComplete() {
            // The latch is null when no export is waiting, and then the call does nothing.
            pdfLatch?.countDown()
        }

        @JavascriptInterface
        fun onPdfError(value: String) {
            // The error is stored before the latch is released, so the woken worker sees it.
            synchronized(pdfLock) { pdfError = value }
            pdfLatch?.countDown()
        }
    }

    /**
     * The EXTRA keys name the intent fields this screen reads in loadScore.
     */
    companion object {
        const val EXTRA_DRAFT_ID = "scoreDraftId"
        const val EXTRA_MIDI_PATH = "scoreMidiPath"
        const val EXTRA_TITLE = "scoreTitle"
        /**
         * Matched in onActivityResult to identify the save-document result.
         */
        private const val REQUEST_SAVE_PDF = 71
        private const val RENDER_WATCHDOG_MILLIS = 9_000L
        private const val MAX_RENDER_RETRIES = 3
        private const val SCORE_XML_CHUNK_CHARS = 120_000
        private const val LOG_TAG = "VelriTra-ScoreStudio"
    }
}

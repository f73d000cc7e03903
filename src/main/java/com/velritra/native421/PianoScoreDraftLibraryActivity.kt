/*
 * Lists stored score drafts as checkable rows, lets the user calibrate the checked ones in a batch
 * on a background thread, and opens a refined score in the studio. reload rebuilds the rows from
 * PianoScoreDraftStore and resets the selection and buttons, and updateSelectionStatus recounts
 * checks after each tap. calibrateSelected infers and applies a key signature per draft, stores
 * the result as refined and rates its quality, then returns to the UI thread to reload and show a
 * pass and needs-edit summary. The processing flag keeps both action buttons disabled while a
 * batch runs.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class PianoScoreDraftLibraryActivity : LocalizedActivity() {
    private lateinit var list: ListView
    private lateinit var status: TextView
    private lateinit var openButton: Button
    private lateinit var calibrate: Button
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Kept in the same order as the adapter rows, so a checked list position indexes straight into
     * it; replaced on every reload.
     */
    private var drafts: List<PianoScoreDraft> = emptyList()
    /**
     * True from the start of a batch until its UI-thread completion; reload and
     * updateSelectionStatus read it to keep buttons disabled meanwhile.
     */
    private var processing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_score_draft_library)
        list = findViewById(R.id.score_drafts_list)
        status = findViewById(R.id.score_drafts_status)
        openButton = findViewById(R.id.score_drafts_open)
        calibrate = findViewById(R.id.score_drafts_calibrate)
        findViewById<Button>(R.id.score_drafts_back).setOnClickListener { finish() }
        adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_multiple_choice,
            ArrayList()
        )
        list.adapter = adapter
        // A tap toggles the row's check in the multiple-choice list, so the count is recomputed
        // after every tap.
        list.setOnItemClickListener { _, _, _, _ -> updateSelectionStatus() }
        openButton.setOnClickListener { openRefinedScore() }
        calibrate.setOnClickListener { calibrateSelected() }
        reload()
    }

    private fun reload() {
        drafts = PianoScoreDraftStore.list(this)
        adapter.clear()
        adapter.addAll(drafts.map { "${it.title}\n${it.summary}" })
        adapter.notifyDataSetChanged()
        // Checks are cleared because old positions could point at different drafts once the rows
        // are rebuilt, which is also why the status resets to zero selected.
        list.clearChoices()
        list.requestLayout()
        status.text = if (drafts.isEmpty()) {
            getString(R.string.score_drafts_empty)
        } else {
            getString(R.string.score_drafts_selected, 0)
        }
        calibrate.isEnabled = drafts.isNotEmpty() && !processing
        // Enablement follows the refined drafts rather than the listed ones, so Open can be active
        // even when the list is empty.
        openButton.isEnabled = !processing && PianoScoreDraftStore.listRefined(this).isNotEmpty()
    }

    private fun updateSelectionStatus() {
        val checked = list.checkedItemPositions
        // The sparse array can keep false entries for rows that were unchecked, so only true
        // values count; entries 0 true, 2 false, 3 true give 2.
        val count = (0 until checked.size()).count { index -> checked.valueAt(index) }
        status.text = getString(R.string.score_drafts_selected, count)
        calibrate.isEnabled = count > 0 && !processing
    }

    private fun calibrateSelected() {
        val checked = list.checkedItemPositions
        // getOrNull drops any checked position past the end of the current draft list.
        val selected = (0 until checked.size())
            .filter { index -> checked.valueAt(index) }
            .map { index -> checked.keyAt(index) }
            .mapNotNull { position -> drafts.getOrNull(position) }
        if (selected.isEmpty()) return

        processing = true
        calibrate.isEnabled = false
        Thread(
            {
                // Drafts run one after another with progress shown as index plus one of the total,
                // such as 2 of 5; any exception in runCatching yields null for that draft only, so
                // the batch continues.
                val results = selected.mapIndexed { index, draft ->
                    runOnUiThread {
                        status.text = getString(R.string.score_drafts_processing, index + 1, selected.size)
                    }
                    runCatching {
                        val score = PianoScoreDraftStore.loadScore(draft)
                        val keySignature = PianoScoreBuilder.inferredKeySignature(score)
                        val calibrated = PianoScoreBuilder.withKeySignature(score, keySignature)
                        // The draft is stored as refined before it is rated, so it stays refined
                        // even when it scores below 90.
                        PianoScoreDraftStore.refine(this, draft, calibrated)
                        val report = PianoScoreQualityCheck.inspect(calibrated)
                        PianoScoreDraftStore.qualityPercent(report)
                    }.getOrNull()
                }
                // A draft passes at a quality of 90 percent or more; failures count as needing review.
                val passed = results.count { percent -> percent != null && percent >= 90 }
                val needsEdit = results.size - passed
                runOnUiThread {
                    // Cleared before reload so that reload can re-enable the buttons.
                    processing = false
                    // A screen left meanwhile has no window for the rows or the summary dialog.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    reload()
                    AlertDialog.Builder(this)
                        .setTitle(R.string.score_drafts_title)
                        .setMessage(getString(R.string.score_drafts_result, passed, needsEdit))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            },
            "VelriTra-Batch-Score-Calibration"
        ).apply {
            // A daemon thread does not keep the process alive if the app exits mid-batch.
            isDaemon = true
            start()
        }
    }

    private fun openRefinedScore() {
        val entries = PianoScoreDraftStore.listRefined(this)
        if (entries.isEmpty()) {
            Toast.makeText(this, R.string.score_drafts_open_empty, Toast.LENGTH_LONG).show()
            return
        }
        // A single refined draft opens directly without the chooser dialog.
        if (entries.size == 1) {
            openStudio(entries.first())
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.score_drafts_open_title)
            .setItems(entries.map { "${it.title}\n${it.summary}" }.toTypedArray()) { _, index ->
                openStudio(entries[index])
            }
            .setNegativeButton(R.string.score_email_confirm_cancel, null)
            .show()
    }

    /**
     * The studio gets only the draft id, under the scoreDraftId extra.
     */
    private fun openStudio(draft: PianoScoreDraft) {
        startActivity(
            Intent(this, PianoScoreStudioActivity::class.java)
                .putExtra("scoreDraftId", draft.id)
        )
    }
}

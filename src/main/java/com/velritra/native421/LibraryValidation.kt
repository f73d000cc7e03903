/*
 * Decides separately for the TF card and the USB drive whether the local library cache needs a
 * sync. It compares whether the medium is inserted, the track total reported by the receiver's
 * status frame, and the cached total. evaluate runs one SourceInput through up to three checks and
 * stops early when there is no medium or no total yet. build evaluates both media into a Report,
 * which orders TF before USB for syncing and produces summary and display text. Everything is pure
 * and keeps no state.
 */
package com.velritra.native421

// 수신기 라이브러리 정합성 검증 — 순수 로직.
// 매체(TF/USB)별로 삽입 여부, 188 상태 프레임이 보고한 곡 수, 로컬 캐시 곡 수를 비교해
// 결과(Outcome)를 정한다.

object LibraryValidation {

    /** 간이 파일명 정규화: 경로·짧은 영숫자 확장자·공백 제거, 소문자화. */
    fun normalizeTrackName(raw: String): String {
        // Both slash kinds are stripped so Unix and Windows paths reduce to the bare name, and
        // lowercasing first makes the extension test below case-insensitive.
        val s = raw.trim().lowercase().substringAfterLast('/').substringAfterLast('\\')
        val dot = s.lastIndexOf('.')
        // The extension is dropped only when the dot is not the first character and 1–5 lowercase
        // letters or digits follow it, so "Folder/My Song.MP3" becomes "my song" and then
        // "mysong", while ".hidden" and "a.b-c" keep their dots.
        val base = if (dot > 0 && s.length - dot - 1 in 1..5 &&
            s.substring(dot + 1).all { it in 'a'..'z' || it in '0'..'9' }
        ) s.substring(0, dot) else s
        return base.filterNot { it.isWhitespace() }
    }

    /** 같은 곡 판정: 정규화 키가 같으면 동일(확장자·대소문자 무시). */
    fun sameTrackName(a: String, b: String): Boolean = normalizeTrackName(a) == normalizeTrackName(b)

    /** 매체 재감지 판정: 도착 곡 수가 있고(≥0) 캐시 곡 수와 다르면 변경. */
    fun requiresSync(cachedTotal: Int, receiverTotal: Int): Boolean =
        receiverTotal >= 0 && cachedTotal != receiverTotal

    /** 매체 검증 결과 분류. */
    enum class Outcome { NEEDS_SYNC, UNCHANGED, NO_MEDIA, AWAITING_STATUS }

    /** 검증 단계 한 줄 — 통과/실패/생략 표시와 설명. */
    data class Check(val passed: Boolean, val text: String, val skipped: Boolean = false) {
        /**
         * Skipped takes precedence over passed, and evaluate always builds skipped checks with
         * passed=true, so they show the hollow circle.
         */
        val mark: String get() = when {
            skipped -> "○"
            passed -> "✓"
            else -> "✗"
        }
    }

    /**
     * 매체 1개의 검증 결과.
     * [checks]: 단계별 검증 줄. [reasons]: NEEDS_SYNC 일 때의 변경 사유.
     */
    data class SourceResult(
        val isTf: Boolean,
        val outcome: Outcome,
        val checks: List<Check>,
        val reasons: List<String>,
    ) {
        val label: String get() = if (isTf) "TF card" else "USB drive"
        val needsSync: Boolean get() = outcome == Outcome.NEEDS_SYNC
        val conclusion: String get() = when (outcome) {
            // Reasons are joined with "; ", and evaluate adds at most one, the track-count
            // mismatch.
            Outcome.NEEDS_SYNC -> "Change detected, sync needed: ${reasons.joinToString("; ")}"
            Outcome.UNCHANGED -> "Validation passed, no sync needed"
            Outcome.NO_MEDIA -> "No medium inserted, skipping validation and sync"
            Outcome.AWAITING_STATUS -> "Status not ready, skipping sync for now (waiting for the next 188 status frame)"
        }
        val shortConclusion: String get() = when (outcome) {
            Outcome.NEEDS_SYNC -> "Sync needed (${reasons.size} change(s))"
            Outcome.UNCHANGED -> "In sync, no sync needed"
            Outcome.NO_MEDIA -> "Not inserted, skipped"
            Outcome.AWAITING_STATUS -> "Status not ready, skipped"
        }
        /** 매체 머리줄 + 단계별 표시 + 결론 한 줄. */
        fun displayLines(): List<String> = buildList {
            add("[$label]")
            checks.forEach { add("  ${it.mark} ${it.text}") }
            add("  → $conclusion")
        }
    }

    /**
     * 검증 입력 1건 — 한 매체(TF 또는 USB)의 상태.
     * @param receiverTotal 상태 프레임이 보고한 총 곡 수. 음수면 아직 받지 못한 것으로 본다.
     */
    data class SourceInput(
        val isTf: Boolean,
        val inserted: Boolean,
        val receiverTotal: Int,
        val cachedTotal: Int,
    )

    /**
     * 검증 입력 1건 → 결과 1건(순수 함수).
     * 변경 사유는 reasons 에 모아 NEEDS_SYNC 로 끝낸다.
     */
    fun evaluate(input: SourceInput): SourceResult {
        val medium = if (input.isTf) "TF card" else "USB drive"
        val frameHead = if (input.isTf) "7E 34" else "7E 36"
        val checks = mutableListOf<Check>()
        val reasons = mutableListOf<String>()
        /**
         * This first check is always recorded, and its pass flag is simply the inserted flag.
         */
        checks += Check(input.inserted, "Medium detection: $medium${if (input.inserted) " inserted" else " not inserted"}")
        /**
         * An absent medium ends evaluation with NO_MEDIA and no reasons, whatever the totals are.
         */
        if (!input.inserted) {
            checks += Check(true, "Not inserted, skipping this source", skipped = true)
            return SourceResult(input.isTf, Outcome.NO_MEDIA, checks, emptyList())
        }
        /**
         * Only a negative receiverTotal counts as not received, so a reported total of zero is
         * still compared against the cache.
         */
        val totalReady = input.receiverTotal >= 0
        checks += Check(
            totalReady,
            if (totalReady) "188 status frame ($frameHead): reported ${input.receiverTotal} tracks"
            else "188 status frame ($frameHead): no track total received in this round",
        )
        if (!totalReady) {
            // 상태 프레임이 오지 않으면 판정하지 않은 채 동기화 보류한다.
            checks += Check(true, "No verdict without a measured total; waiting for the next status frame", skipped = true)
            return SourceResult(input.isTf, Outcome.AWAITING_STATUS, checks, emptyList())
        }
        /**
         * Here the total is known to be non-negative, so match reduces to cachedTotal ==
         * receiverTotal; for example, device 120 and local 118 gives a mismatch and one reason.
         */
        val match = !requiresSync(input.cachedTotal, input.receiverTotal)
        checks += Check(
            match,
            "Track total: device ${input.receiverTotal} tracks, local ${input.cachedTotal} tracks" +
                if (match) " (match)" else " (mismatch)",
        )
        if (!match) {
            reasons += "Track count changed (device=${input.receiverTotal}, local=${input.cachedTotal})"
        }
        /**
         * The outcome depends only on whether reasons is empty, so any further reason-producing
         * check added above would lead to NEEDS_SYNC without other changes.
         */
        return SourceResult(
            input.isTf,
            if (reasons.isEmpty()) Outcome.UNCHANGED else Outcome.NEEDS_SYNC,
            checks,
            reasons,
        )
    }

    /** 두 매체 결과를 표시용 묶음으로 조립한다. */
    fun build(tf: SourceInput, usb: SourceInput) = Report(evaluate(tf), evaluate(usb))

    /** 두 매체의 판정 결과 묶음. */
    data class Report(val tf: SourceResult, val usb: SourceResult) {
        /** 동기화가 필요한 매체 목록(고정 순서 TF 카드 → USB, true 가 TF 카드). */
        val changedSources: List<Boolean> get() = buildList {
            // true stands for TF and false for USB, so the list is at most [true, false] and
            // always in that order.
            if (tf.needsSync) add(true)
            if (usb.needsSync) add(false)
        }
        val summary: String get() = buildString {
            append("Validation complete | TF card: ${tf.shortConclusion} | USB drive: ${usb.shortConclusion}")
            val changed = changedSources
            if (changed.isEmpty()) {
                append("\nNo source needs syncing this time")
            } else {
                append("\nWill sync in order: ")
                append(changed.joinToString(" → ") { if (it) "TF card" else "USB drive" })
                append(" (unchanged sources are skipped)")
            }
        }
        /** 표시 행 — 머리말, 매체별 단계 묶음, 요약. */
        val displayLines: List<String> get() = buildList {
            add("Library validation · TF card / USB drive checked separately")
            add("")
            addAll(tf.displayLines())
            add("")
            addAll(usb.displayLines())
            add("")
            // summary contains exactly one newline, so it contributes two display lines.
            addAll(summary.split('\n'))
        }
        /** 매체별 동기화 사유 문구. 사유가 없으면 기본 사유를 쓴다. */
        fun reasonFor(isTf: Boolean): String {
            val result = if (isTf) tf else usb
            // For any outcome other than NEEDS_SYNC the joined reasons are blank, so the text
            // falls back to "User confirmed".
            val reason = result.reasons.joinToString("; ").ifBlank { "User confirmed" }
            return "${result.label}: $reason. Syncing the ${result.label} library master table and selected tracks separately"
        }
    }
}

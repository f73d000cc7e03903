/*
 * Classifies network catalog tracks by genre and composer and builds a sort key from those
 * results. info() is the entry point. It takes the numeric track code from trackCode(), lets a
 * jazz keyword match override the code-based genre, looks up the composer only for classical
 * tracks, and joins composer or genre name, the zero-padded code and the cleaned title into a
 * "|"-separated key. The regexes and rule lists are read-only.
 */
package com.velritra.native421

object NetworkTrackClassifier {
    /**
     * info() never produces ALL; it only returns JAZZ, CLASSICAL, POP or OTHER.
     */
    enum class Genre {
        ALL,
        CLASSICAL,
        POP,
        JAZZ,
        OTHER,
    }

    data class Info(
        val genre: Genre,
        val composer: String?,
        val trackCode: Int?,
        val sortKey: String,
    )

    private data class ComposerRule(
        val canonical: String,
        val aliases: List<String>,
    )

    /**
     * Rules are checked in list order and the first rule with any matching alias wins, so a title
     * naming two composers gets whichever comes first here.
     */
    private val COMPOSER_RULES = listOf(
        ComposerRule("Chopin", listOf("CHOPIN", "肖邦")),
        ComposerRule("Brahms", listOf("BRAHMS", "勃拉姆斯")),
        ComposerRule("Rachmaninoff", listOf("RACHMANINOFF", "拉赫玛尼诺夫")),
        ComposerRule("Beethoven", listOf("BEETHOVEN", "贝多芬")),
        ComposerRule("Chaminade", listOf("CHAMINADE")),
        ComposerRule("Bach", listOf("BACH", "巴赫")),
        ComposerRule("Debussy", listOf("DEBUSSY", "德彪西")),
        ComposerRule("Mendelssohn", listOf("MENDELSSOHN", "门德尔松")),
        ComposerRule("Gershwin", listOf("GERSHWIN", "格什温")),
        ComposerRule("Schubert", listOf("SCHUBERT", "舒伯特")),
        ComposerRule("Schumann", listOf("SCHUMANN", "舒曼")),
        ComposerRule("Grieg", listOf("GRIEG", "格里格")),
        ComposerRule("Haydn", listOf("HAYDN", "海顿")),
        ComposerRule("Liszt", listOf("LISZT", "李斯特")),
        ComposerRule("Mozart", listOf("MOZART", "莫扎特")),
        ComposerRule("Albeniz", listOf("ALBENIZ")),
        ComposerRule("Ravel", listOf("RAVEL", "拉威尔")),
        ComposerRule("Handel", listOf("HANDEL", "亨德尔")),
        ComposerRule("Verdi", listOf("VERDI", "威尔第")),
        ComposerRule("Satie", listOf("SATIE", "萨蒂")),
        ComposerRule("Tchaikovsky", listOf("TCHAIKOVSKY", "柴可夫斯基")),
        ComposerRule("Prokofiev", listOf("PROKOFIEV", "普罗科菲耶夫")),
        ComposerRule("Bartok", listOf("BARTOK", "巴托克")),
        ComposerRule("Dvorak", listOf("DVORAK", "德沃夏克")),
        ComposerRule("Vivaldi", listOf("VIVALDI", "维瓦尔第")),
        ComposerRule("Gounod", listOf("GOUNOD")),
        ComposerRule("Massenet", listOf("MASSENET")),
        ComposerRule("Offenbach", listOf("OFFENBACH")),
        ComposerRule("Rossini", listOf("ROSSINI")),
        ComposerRule("Wagner", listOf("WAGNER")),
        ComposerRule("Stokowski", listOf("STOKOWSKI")),
    )

    /**
     * Strips up to four leading digits plus any spaces, dots, underscores or hyphens, so "03 -
     * Nocturne" becomes "Nocturne".
     */
    private val LEADING_NUMBER = Regex("""^\d{1,4}[\s._-]*""")
    /**
     * Captures the digits after the last underscore before the file extension, e.g.
     * "piece_2031.mid" gives 2031.
     */
    private val TAIL_CODE = Regex("""_(\d+)\s*\.[^.]+$""")
    private val SECTION_SUFFIX = Regex("""\s*\((?:Y|N|A)\)\s*$""", RegexOption.IGNORE_CASE)
    /**
     * Returns canonical names in rule order.
     */
    fun classicalComposers(): List<String> = COMPOSER_RULES.map { it.canonical }

    /**
     * Matching is by plain substring on lowercased text; "rag " and " rag" need a space on one
     * side, so a bare "rag" inside a longer word is not counted.
     */
    private val JAZZ_WORDS = listOf(
        "jazz", "ragtime", "rag ", " rag", "blues", "swing", "boogie", "stride",
        "bebop", "dixieland", "cakewalk", "charleston", "gershwin", "joplin",
        "scott joplin", "ellington", "fats waller", "art tatum", "brubeck",
        "oscar peterson", "chick corea", "herbie hancock", "keith jarrett",
        "thelonious", "coltrane", "miles davis", "zez confrey", "eubie blake",
        "jelly roll", "james p. johnson", "count basie", "jazz", "爵士", "摇摆", "蓝调",
        "雷格泰姆", "拉格泰姆",
    )

    fun info(track: NetworkCatalog.Track): Info {
        val code = trackCode(track)
        // A jazz match wins over the code, so a title containing "gershwin" is JAZZ even when its
        // code is 2500.
        val genre = when {
            isJazz(track) -> Genre.JAZZ
            else -> genreFor(code)
        }
        val composer = if (genre == Genre.CLASSICAL) composerFor(track.title) else null
        val label = displayKey(track.title)
        // For example, a Chopin track with code 2031 and title "03 Nocturne" gives
        // "Chopin|002031|nocturne". A track with no code pads Int.MAX_VALUE, which is already ten
        // digits, so it sorts after every padded code.
        val sortKey = listOf(
            if (genre == Genre.CLASSICAL) composer ?: "Other composers" else genre.name,
            (code ?: Int.MAX_VALUE).toString().padStart(6, '0'),
            label,
        ).joinToString("|")
        return Info(genre = genre, composer = composer, trackCode = code, sortKey = sortKey)
    }

    fun isJazz(track: NetworkCatalog.Track): Boolean {
        // The title and the file name are both searched, joined by a space.
        val haystack = (track.title + " " + track.fileName).lowercase()
        return JAZZ_WORDS.any { it in haystack }
    }

    /**
     * Codes 2000 to 3999 are classical, 4000 to 4999 are pop, and anything else, including a
     * missing code, is OTHER.
     */
    fun genreFor(code: Int?): Genre = when (code) {
        null -> Genre.OTHER
        in 2000..3999 -> Genre.CLASSICAL
        in 4000..4999 -> Genre.POP
        else -> Genre.OTHER
    }

    /**
     * A numeric trackCode field wins. If it is absent or not numeric, the code comes from the file
     * name, and null is returned when neither gives a number.
     */
    fun trackCode(track: NetworkCatalog.Track): Int? =
        track.trackCode?.toIntOrNull()
            ?: TAIL_CODE.find(track.fileName)?.groupValues?.get(1)?.toIntOrNull()

    fun composerFor(title: String): String? {
        val normalized = LEADING_NUMBER.replace(title, "").uppercase()
        return COMPOSER_RULES.firstOrNull { rule ->
            rule.aliases.any { alias -> normalized.contains(alias) }
        }?.canonical
    }

    /**
     * The title is lowercased after the leading number and a trailing "(Y)", "(N)" or "(A)" marker
     * are removed, in any case, so the key sorts case-insensitively.
     */
    fun displayKey(title: String): String =
        LEADING_NUMBER.replace(title, "").replace(SECTION_SUFFIX, "").trim().lowercase()
}

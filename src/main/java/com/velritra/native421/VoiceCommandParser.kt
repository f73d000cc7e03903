/*
 * Maps a recognised utterance to a VoiceCommand by normalising the text, then testing it against
 * fixed phrase sets in several languages, then number patterns, then title patterns. The first hit
 * wins, so exact command phrases beat the looser regexes below them, and anything left over
 * becomes Unknown.
 */
package com.velritra.native421

object VoiceCommandParser {
    /**
     * Whitespace is removed along with punctuation, so a phrase collapses into one word; that is
     * why set entries are written like "nexttrack".
     */
    private val punctuation = Regex("[\\s，。,.!?！？、:：;；“”\"'（）()\\-]")

    /**
     * Anchored at the start and repeatable, so stacked fillers such as "pleasebitte" are all
     * removed; lowercasing runs first, so "Please" matches too.
     */
    private val leadingCommandFiller = Regex(
        "^(?:(?:请)?帮我|请|麻烦|给我|现在|立即|please|bitte)+"
    )

    fun parse(spoken: String): VoiceCommand {
        // Strip punctuation and leading politeness fillers before matching
        val s = spoken
            .replace(punctuation, "")
            .lowercase()
            .replace(leadingCommandFiller, "")
        // Input made only of punctuation or fillers ends here as Unknown.
        if (s.isBlank()) return VoiceCommand.Unknown

        val previousCommands = setOf(
            "上一首", "上一曲", "前一首", "前曲", "上一首歌",
            "播放上一首", "播放上一曲", "播放上一首歌",
            "previous", "previoustrack", "back", "playprevious", "playprevioustrack",
            "vorheriger", "vorherigertitel", "zurück",
            "前の曲", "前へ", "前のトラック", "まえのきょく"
        )
        if (s in previousCommands) return VoiceCommand.Previous

        val nextCommands = setOf(
            "下一首", "下一曲", "后一首", "后曲", "下一首歌",
            "播放下一首", "播放下一曲", "播放下一首歌",
            "next", "nexttrack", "skip", "playnext", "playnexttrack",
            "nächster", "nächstertitel", "weiter", "überspringen",
            "次の曲", "次へ", "次のトラック", "つぎのきょく"
        )
        if (s in nextCommands) return VoiceCommand.Next

        val pauseCommands = setOf(
            "暂停", "暂停播放", "pause", "pausieren", "anhalten",
            "一時停止", "ポーズ", "ていし"
        )
        if (s in pauseCommands) return VoiceCommand.Pause

        val playCommands = setOf(
            "继续", "继续播放", "resume", "continue", "play", "fortsetzen", "weiterabspielen", "abspielen",
            "再開", "続行", "再生", "さいせい"
        )
        if (s in playCommands) return VoiceCommand.Play

        val stopCommands = setOf(
            "停止", "停止播放", "stop", "stoppen", "beenden",
            "止めて", "ストップ", "とめて"
        )
        if (s in stopCommands) return VoiceCommand.Stop

        // Source phrases must be tested before the title regex, otherwise "播放tf" would become
        // TrackByName("tf").
        val sourceTfCommands = setOf(
            "播放tf", "播放tf卡", "切换到tf", "切换到tf卡", "sd卡",
            "playtf", "playtfcard", "switchtotf", "tfcard", "tfkarte",
            "tfkarteabspielen", "zurtfkartewechseln",
            "tfカード", "tfカードを再生", "tfに切り替え", "tfカードに切り替え",
            "tfかーど", "tfかーどをさいせい"
        )
        if (s in sourceTfCommands) return VoiceCommand.SourceTf

        val sourceUsbCommands = setOf(
            "播放u盘", "切换到u盘", "切换到usb", "usb", "playusb",
            "playusbdrive", "switchtousb", "usbdrive", "usbstick",
            "usbstickabspielen", "zumusbstickwechseln",
            "usbメモリ", "usbメモリを再生", "usbに切り替え", "usbめもり",
            "usbめもりをさいせい"
        )
        if (s in sourceUsbCommands) return VoiceCommand.SourceUsb

        val playOnlyCommands = setOf(
            "播放", "play",
            "spielen", "abspielen",
            "プレイ"
        )
        if (s in playOnlyCommands) return VoiceCommand.Play

        // Turns "第12首" or "播放第12首" into 12; a zero, or a number too big for Int, falls through to
        // the later checks.
        Regex("^(?:播放|点歌)?第([0-9]+)首$").matchEntire(s)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.let { if (it > 0) return VoiceCommand.TrackByNumber(it) }

        Regex("^(?:第)?([0-9]+)(?:曲|番|曲目|ばん|きょく)$").matchEntire(s)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.let { if (it > 0) return VoiceCommand.TrackByNumber(it) }

        // Everything except the digits is optional, so "5", "track5" and "play3" all give numbers,
        // and "play3" never reaches the title check.
        Regex("^(?:play|track|title|song|titel|lied|nummer)?(?:number|no|nummer)?([0-9]+)(?:track|title|song|stück|lied)?$").matchEntire(s)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.let { if (it > 0) return VoiceCommand.TrackByNumber(it) }

        // Takes the text after a request prefix, so "playyesterday" gives "yesterday"; otherwise
        // it takes the text before a trailing Japanese play phrase.
        val directTitle = Regex("^(?:播放|我想听|点歌|play|iwanttohear|iwanttolistento|spiele|ichmöchtehören|再生|かけて|を再生)(.+)$").matchEntire(s)?.groupValues?.getOrNull(1)
            ?: Regex("^(.+?)(?:を再生|をかけて)$").matchEntire(s)?.groupValues?.getOrNull(1)
        // Drops a trailing "这首歌" or "歌曲"; if nothing is left, as with "播放这首歌", the result is
        // Unknown.
        val normalizedTitle = directTitle
            ?.removeSuffix("这首歌")
            ?.removeSuffix("歌曲")
            ?.trim()
            .orEmpty()
        if (normalizedTitle.isNotBlank()) return VoiceCommand.TrackByName(normalizedTitle)

        return VoiceCommand.Unknown
    }
}

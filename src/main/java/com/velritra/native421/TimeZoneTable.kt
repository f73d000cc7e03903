/*
 * Pairs a fixed list of UTC offsets, counted in quarter hours, with display labels at the same
 * indices. indexOf maps an offset to a list position for selection. labelOf and utcText turn a
 * stored offset back into text. nearestQuarterHour converts the device's millisecond offset so it
 * can be matched against the list.
 */
package com.velritra.native421

import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Fixed UTC offsets offered for selection, stored as quarter-hour counts, with a matching label
 * for each.
 */
object TimeZoneTable {

    /** Offsets in quarter hours (4 = one hour). */
    val quarterHours: IntArray = intArrayOf(
        -40, -32, -28, -24, -20, -16, -12,
        0, 4, 8, 12, 14, 16, 18, 20, 22,
        23, 24, 26, 28, 32, 36, 38, 40, 48, 52,
    )

    /** Labels aligned 1:1 with [quarterHours]. */
    val labels: Array<String> = arrayOf(
        "UTC-10 USA: Hawaii (Honolulu)",
        "UTC-8 USA West / Canada (Los Angeles, Vancouver)",
        "UTC-7 US Mountain (Denver, Phoenix)",
        "UTC-6 US Central / Mexico City",
        "UTC-5 US East / Toronto / New York / Bogotá",
        "UTC-4 Atlantic Canada / Caracas",
        "UTC-3 Brazil (São Paulo) / Argentina (Buenos Aires)",
        "UTC+0 UK (London) / Portugal / Iceland",
        "UTC+1 France / Germany / Spain / Italy / Poland",
        "UTC+2 Greece / Finland / Egypt / South Africa / Israel",
        "UTC+3 Russia (Moscow) / Turkey / Saudi Arabia / Nairobi",
        "UTC+3:30 Tehran",
        "UTC+4 UAE (Dubai) / Oman / Baku",
        "UTC+4:30 Kabul",
        "UTC+5 Pakistan (Karachi) / Uzbekistan",
        "UTC+5:30 India / Sri Lanka",
        "UTC+5:45 Nepal (Kathmandu)",
        "UTC+6 Bangladesh (Dhaka) / Bhutan",
        "UTC+6:30 Myanmar (Yangon)",
        "UTC+7 Thailand (Bangkok) / Vietnam / Western Indonesia",
        "UTC+8 China (Beijing/Shanghai) / Singapore / Hong Kong / Malaysia / Western Australia",
        "UTC+9 Japan (Tokyo) / South Korea (Seoul)",
        "UTC+9:30 Central Australia (Adelaide, Darwin)",
        "UTC+10 Eastern Australia (Sydney, Melbourne) / Guam",
        "UTC+12 New Zealand (Auckland) / Fiji",
        "UTC+13 Tonga / Samoa",
    )

    /** Index of [rawOffset] in [quarterHours]; otherwise the device's current offset if listed, else the UTC+8 entry. */
    fun indexOf(rawOffset: Int): Int {
        // If the offset is listed, its index is returned at once. Otherwise the device offset is
        // tried: India's 19800000 ms divides to 22 quarter hours, giving index 15. If that fails
        // too, index 20 holds 32, which is UTC+8.
        quarterHours.indexOf(rawOffset).takeIf { it >= 0 }?.let { return it }
        return quarterHours.indexOf(nearestQuarterHour(TimeZone.getDefault().rawOffset))
            .takeIf { it >= 0 } ?: 20
    }

    /** Rounds a millisecond offset to the nearest quarter hour, returned in quarter hours. */
    fun nearestQuarterHour(offsetMs: Int): Int =
        (offsetMs / 900000f).roundToInt()

    /** Label for a quarter-hour offset, or null if it isn't one of the table offsets. */
    fun labelOf(rawOffset: Int): String? =
        quarterHours.indexOf(rawOffset).takeIf { it >= 0 }?.let { labels[it] }

    /** Compact UTC text for a quarter-hour offset, e.g. -4 -> "UTC-1", 22 -> "UTC+5:30". */
    fun utcText(rawOffset: Int): String {
        // Zero gets a plus sign, so 0 gives "UTC+0".
        val sign = if (rawOffset < 0) "-" else "+"
        // Working on the absolute value keeps the division and remainder positive: -14 gives 3
        // hours and 30 minutes, not -3 and -30.
        val absQuarters = kotlin.math.abs(rawOffset)
        val hours = absQuarters / 4
        // The remainder is 0 to 3 quarter hours, which becomes 0, 15, 30 or 45 minutes; 23 gives 5
        // hours and 3 * 15 = 45.
        val minutes = absQuarters % 4 * 15
        // Whole hours omit the minutes, and padStart gives a two-digit form for the remaining
        // minutes, so 23 yields "UTC+5:45".
        return if (minutes == 0) "UTC$sign$hours" else "UTC$sign$hours:${minutes.toString().padStart(2, '0')}"
    }
}

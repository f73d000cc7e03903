/*
 * Assigns a running number and a parent pointer to each entry of a flat list, where attribute
 * codes 8, 9 and 10 open nested folder, group and artist ranges. A first pass numbers every code-0
 * entry in order. A second pass walks each code-8 range and keeps counting, so numbers inside
 * ranges start after the last code-0 number. Deeper levels overwrite the numbers and parents set
 * by shallower ones.
 */
package com.velritra.native421

object TrackNumbering {
    data class Hierarchy(
        val trackNumbers: IntArray,
        val parentIndexes: IntArray,
    )

    /**
     * Only the numbers are returned; the parent array is dropped.
     */
    fun build(names: List<String>, attributes: List<Int>): IntArray {
        return buildHierarchy(names, attributes).trackNumbers
    }

    // Parent indexes point one past the parent's marker entry; 0 marks an entry without a parent.
    fun buildHierarchy(names: List<String>, attributes: List<Int>): Hierarchy {
        // Extra items in the longer list are ignored.
        val size = minOf(names.size, attributes.size)
        val result = IntArray(size)
        val parents = IntArray(size)
        var trackNumber = 0
        for (i in 0 until size) {
            if (attributes[i] == 0) {
                trackNumber += 1
                result[i] = trackNumber
            }
        }
        var index = 0
        while (index < size) {
            if (attributes[index] != 8) {
                index += 1
                continue
            }
            parents[index] = 0
            val folderStart = index + 1
            // A folder range ends at the next code 8 or code 0, or at the end, so code-0 entries
            // keep their first-pass numbers.
            val foldersEnd = firstIndexBefore(attributes, folderStart, size, listOf(8, 0))
            for (groupIndex in folderStart until foldersEnd) {
                // Only code 1 advances the count; other entries share the latest number, and the
                // code-8 marker itself keeps 0.
                if (attributes[groupIndex] == 1) trackNumber += 1
                result[groupIndex] = trackNumber
                parents[groupIndex] = folderStart
            }
            var group = folderStart
            while (group < foldersEnd) {
                if (attributes[group] != 9) {
                    group += 1
                    continue
                }
                parents[group] = folderStart
                val groupStart = group + 1
                val groupEnd = firstIndexBefore(attributes, groupStart, foldersEnd, listOf(9, 1))
                // Example: codes [0,0,8,1,9,5] give numbers [1,2,0,3,3,4] and parents
                // [0,0,0,3,3,5]; this loop renumbers entry 5 from 3 to 4.
                for (songIndex in groupStart until groupEnd) {
                    trackNumber += 1
                    result[songIndex] = trackNumber
                    parents[songIndex] = groupStart
                }
                var artist = groupStart
                while (artist < groupEnd) {
                    if (attributes[artist] != 10) {
                        artist += 1
                        continue
                    }
                    parents[artist] = groupStart
                    val artistStart = artist + 1
                    val artistEnd = firstIndexBefore(attributes, artistStart, groupEnd, listOf(10, 2))
                    for (songIndex in artistStart until artistEnd) {
                        trackNumber += 1
                        result[songIndex] = trackNumber
                        parents[songIndex] = artistStart
                    }
                    artist = artistEnd
                }
                group = groupEnd
            }
            index = foldersEnd
        }
        return Hierarchy(result, parents)
    }

    private fun firstIndexBefore(values: List<Int>, start: Int, end: Int, marker: List<Int>): Int {
        var index = start
        while (index < end) {
            if (marker.contains(values[index])) return index
            index += 1
        }
        return index
    }
}

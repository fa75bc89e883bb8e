/*
 * Orders EPG programs by start time, earliest first.
 */
package com.example.karma

import kotlin.comparisons.compareValues

class EpgStartTimeComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram) = compareValues(a.startTime, b.startTime)
}

package com.pelverex.app.ui

import com.pelverex.app.data.model.Match
import kotlin.comparisons.compareValues

// Breaks ties of the given comparator by newest creation time first.
internal class BoardMatchesThenByDescending(private val primary: Comparator<Match>) : Comparator<Match> {
    override fun compare(a: Match, b: Match): Int {
        val previousCompare = primary.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Arguments are swapped so newer created_at comes first; a missing timestamp becomes empty
        // and sorts after all others.
        return compareValues(b.created_at ?: "", a.created_at ?: "")
    }
}

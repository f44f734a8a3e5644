package com.pelverex.app.ui

import com.pelverex.app.data.model.Match
import kotlin.comparisons.compareValues

// Breaks ties of the given comparator by newest creation time first.
internal class BoardMatchesThenByDescending<T>(private val thisThenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenByDescending.compare(a, b)
        if (previousCompare != 0) return previousCompare
        a as Match
        b as Match
        // Arguments are swapped so newer created_at comes first; a missing timestamp becomes empty
        // and sorts after all others.
        return compareValues(b.created_at ?: "", a.created_at ?: "")
    }
}

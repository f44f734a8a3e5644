package com.pelverex.app.ui

import com.pelverex.app.data.model.Match
import kotlin.comparisons.compareValues

// Orders matches by play date; matches without a date sort last.
internal class BoardMatchesDateComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as Match
        b as Match
        // String comparison; the far-future fallback puts matches with no play date after all
        // dated ones.
        return compareValues(a.play_date ?: "9999-12-31", b.play_date ?: "9999-12-31")
    }
}

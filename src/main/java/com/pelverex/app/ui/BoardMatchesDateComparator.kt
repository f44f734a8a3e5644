package com.pelverex.app.ui

import com.pelverex.app.data.model.Match
import kotlin.comparisons.compareValues

// Orders matches by play date; matches without a date sort last.
internal class BoardMatchesDateComparator : Comparator<Match> {
    override fun compare(a: Match, b: Match): Int {
        // String comparison; the far-future fallback puts matches with no play date after all
        // dated ones.
        return compareValues(a.play_date ?: "9999-12-31", b.play_date ?: "9999-12-31")
    }
}

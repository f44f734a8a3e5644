/*
 * Submits a match availability request for a pool, then refreshes; a missing pool or date, or a
 * repository error, is reported through the ui message.
 */
package com.pelverex.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.submitAvailabilityAction(
    poolId: String,
    from: String,
    to: String,
    playersNeeded: Int,
    notes: String
) {
    // These are blank checks only; the dates and notes are passed on untrimmed and are not
    // compared with each other here.
    if (poolId.isBlank() || from.isBlank() || to.isBlank()) {
        _ui.update { it.copy(message = "Choose a pool and date range first.") }
        return
    }
    runCatching {
        repo.submitAvailability(poolId, from, to, playersNeeded, notes)
        _ui.update { it.copy(message = "Match request submitted.") }
        refresh()
    }.onFailure { error ->
        _ui.update { it.copy(message = error.message) }
    }
}

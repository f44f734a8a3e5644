/*
 * Edits an existing availability request with a new pool, dates, player count and notes, then
 * refreshes. It uses the same checks and messages as the submit action, plus a required request
 * id.
 */
package com.pelverex.app.ui

import com.pelverex.app.data.model.AvailabilityRequest

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.updateAvailabilityRequestAction(
    request: AvailabilityRequest,
    poolId: String,
    from: String,
    to: String,
    playersNeeded: Int,
    notes: String
) {
    // A null id becomes empty, so a request without an id fails the blank check below and reaches
    // no repository call.
    val requestId = request.id.orEmpty()
    if (requestId.isBlank() || poolId.isBlank() || from.isBlank() || to.isBlank()) {
        _ui.update { it.copy(message = "Choose a pool and valid date range first.") }
        return
    }
    // A failed update keeps its fallback text when the error carries no message.
    runCatching {
        repo.updateAvailabilityRequest(requestId, poolId, from, to, playersNeeded, notes)
        _ui.update { it.copy(message = "Match request updated.") }
        refresh()
    }.onFailure { error ->
        _ui.update { it.copy(message = error.message ?: "Could not update this request.") }
    }
}

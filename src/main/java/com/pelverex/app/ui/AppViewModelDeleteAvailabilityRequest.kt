/*
 * Deletes an availability request through the repository, then confirms and refreshes; on failure
 * it shows the error's message or a fallback.
 */
package com.pelverex.app.ui

import com.pelverex.app.data.model.AvailabilityRequest
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.deleteAvailabilityRequestAction(request: AvailabilityRequest) {
    // A null id becomes blank, so it is refused below before any repository call.
    val requestId = request.id ?: ""
    if (requestId.isBlank()) {
        _ui.update { it.copy(message = "Could not identify this request.") }
        return
    }
    try {
        repo.deleteAvailabilityRequest(requestId)
        _ui.update { it.copy(message = "Match request deleted.") }
        refresh()
    } catch (err: Throwable) {
        _ui.update { it.copy(message = err.message ?: "Could not delete this request.") }
    }
}

/*
 * Sends a decision on a match join request to the repository, then shows a result message and
 * refreshes; if anything throws, the error's message is shown instead.
 */
package com.pelverex.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.decideMatchJoinAction(matchId: String, userId: String, decision: String) {
    if (matchId.isBlank() || userId.isBlank()) {
        _ui.update { it.copy(message = "Could not identify that request just now.") }
        return
    }
    // Any value other than exactly "approved", including "Approved", is sent as "rejected".
    val safeDecision = if (decision == "approved") "approved" else "rejected"
    try {
        repo.decideMatchJoin(matchId, userId, safeDecision)
        _ui.update { it.copy(message = if (safeDecision == "approved") "Player approved." else "Line-up updated.") }
        refresh()
    } catch (err: Throwable) {
        _ui.update { it.copy(message = err.message ?: "Could not update that join request.") }
    }
}

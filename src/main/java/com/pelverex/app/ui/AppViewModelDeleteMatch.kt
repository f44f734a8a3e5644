/*
 * Deletes a game by id, confirms and refreshes; a blank id or a thrown error only sets a message,
 * with no refresh.
 */
package com.pelverex.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.deleteMatchAction(matchId: String) {
    if (matchId.isBlank()) {
        _ui.update { it.copy(message = "Could not identify this game.") }
        return
    }
    try {
        repo.deleteMatch(matchId)
        _ui.update { it.copy(message = "Game deleted.") }
        refresh()
    } catch (err: Throwable) {
        _ui.update { it.copy(message = err.message ?: "Could not delete this game.") }
    }
}

/*
 * Sends a game invite for the given id through repo.inviteToGame and reports the outcome in _ui's
 * message. If the invite or the later refresh throws, the exception's message replaces the success
 * text.
 */
package com.pelverex.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.inviteAction(id: String, playDate: String, note: String) {
    if (playDate.isBlank() && note.isBlank()) {
        _ui.update { current ->
            current.copy(message = "Add either a proposed date or a note.")
        }
        return
    }
    val result = runCatching {
        // A blank date is passed as null, but the note is passed unchanged even when it is blank.
        repo.inviteToGame(id, playDate.takeIf { it.isNotBlank() }, note)
        _ui.update { current ->
            current.copy(message = "Game invite sent.")
        }
        refresh()
    }
    result.exceptionOrNull()?.let { error ->
        _ui.update { current ->
            current.copy(message = error.message)
        }
    }
}

/*
 * Trims the message text, sends it through the repository, and refreshes after success; blank text
 * or a thrown error only sets the ui message.
 */
package com.pelverex.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.sendMessageAction(id: String, text: String) {
    val clean = text.trim()
    if (clean.isBlank()) {
        _ui.update { it.copy(message = "Write a message first.") }
        return
    }
    // The success message and refresh run only if sendMessage returns without throwing.
    runCatching {
        repo.sendMessage(id, clean)
        _ui.update { it.copy(message = "Message sent.") }
        refresh()
    }.onFailure { error -> _ui.update { it.copy(message = error.message) } }
}

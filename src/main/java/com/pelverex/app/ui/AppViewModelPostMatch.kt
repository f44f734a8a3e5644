/*
 * Posts a game or availability post to a pool. It checks the pool, date and time first, then calls
 * repo.postMatch and refreshes. Every result is shown through _ui's message, worded for the post
 * type.
 */
package com.pelverex.app.ui

import com.pelverex.app.data.model.Match
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.postMatchAction(poolId: String, match: Match) {
    // Both "seek" and "request" count as availability posts, and this only changes the message
    // wording.
    val isSeek = match.post_type == "seek" || match.post_type == "request"
    if (poolId.isBlank()) {
        _ui.update { current ->
            current.copy(message = "Pick the pool for this " + (if (isSeek) "availability post" else "game") + ".")
        }
        return
    }
    // A null or blank date or time stops the post, so both must be filled in.
    if (match.play_date.isNullOrBlank() || match.play_time.isNullOrBlank()) {
        _ui.update { current ->
            current.copy(message = "Add a date and " + (if (isSeek) "availability window" else "time") + " before posting.")
        }
        return
    }
    val result = runCatching {
        repo.postMatch(poolId, match)
        _ui.update { current ->
            current.copy(message = if (isSeek) "Availability posted." else "Game posted.")
        }
        refresh()
    }
    // An exception with no message falls back to a generic text, so the message is never null
    // here.
    result.exceptionOrNull()?.let { error ->
        _ui.update { current ->
            current.copy(message = error.message ?: ("Could not post this " + (if (isSeek) "availability" else "game") + "."))
        }
    }
}

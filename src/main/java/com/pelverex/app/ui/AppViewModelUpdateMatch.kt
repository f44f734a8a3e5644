package com.pelverex.app.ui

import com.pelverex.app.data.model.Match
import kotlinx.coroutines.flow.update

suspend fun AppViewModel.updateMatchAction(matchId: String, poolId: String, match: Match) {
    // Both "seek" and "request" count as availability posts; the flag only changes the wording of
    // messages.
    val isSeekPost = match.post_type == "seek" || match.post_type == "request"
    if (matchId.isBlank()) {
        _ui.update {
            it.copy(
                message = "Could not identify this ${if (isSeekPost) "post" else "game"}."
            )
        }
        return
    }
    if (poolId.isBlank()) {
        _ui.update {
            it.copy(
                message = "Pick the pool for this ${if (isSeekPost) "availability post" else "game"}."
            )
        }
        return
    }
    // Each check returns before any repository call, so an incomplete match is never sent.
    if (match.play_date.isNullOrBlank() || match.play_time.isNullOrBlank()) {
        _ui.update {
            it.copy(
                message = "Add a date and ${if (isSeekPost) "availability window" else "time"} before saving."
            )
        }
        return
    }

    // The status message and the refresh are part of the guarded block, so a failing refresh is reported too.
    runCatching {
        repo.updateMatch(matchId, poolId, match)
        // The success text also goes to message, and is set only after updateMatch returns.
        _ui.update {
            it.copy(
                message = if (isSeekPost) "Availability updated." else "Game updated."
            )
        }
        refresh()
    }.onFailure { error ->
        _ui.update {
            it.copy(
                message = error.message ?: "Could not update this ${if (isSeekPost) "post" else "game"}."
            )
        }
    }
}

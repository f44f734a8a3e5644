/*
 * Deletes the chosen inbox messages, intros and invites in one repository call, then confirms and
 * refreshes; errors become the message.
 */
package com.pelverex.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.deleteInboxItemsAction(messageIds: List<String>, introIds: List<String>, inviteIds: List<String>) {
    // The call goes ahead if any one list has entries; only all three empty is refused.
    if (messageIds.isEmpty() && introIds.isEmpty() && inviteIds.isEmpty()) {
        _ui.update { it.copy(message = "Select one or more inbox items first.") }
        return
    }
    try {
        repo.deleteInboxItems(messageIds, introIds, inviteIds)
        _ui.update { it.copy(message = "Inbox item deleted.") }
        refresh()
    } catch (err: Throwable) {
        _ui.update { it.copy(message = err.message ?: "Could not delete that inbox item.") }
    }
}

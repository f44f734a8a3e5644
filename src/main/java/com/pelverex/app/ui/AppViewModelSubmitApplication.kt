/*
 * Checks the required fields of a membership application, normalizes all of them, and passes them
 * to the repository. The outcome is reported through the ui message; unlike the other actions
 * here, it does not call refresh.
 */
package com.pelverex.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.submitApplicationAction(
    fullName: String,
    email: String,
    linkedinUrl: String,
    firm: String,
    industry: String,
    roleTitle: String,
    level: String,
    bio: String
) {
    // Only name, email and LinkedIn URL are required; firm, industry, role, level and bio may be
    // empty and are still sent trimmed.
    if (fullName.trim().isBlank() || email.trim().isBlank() || linkedinUrl.trim().isBlank()) {
        _ui.update { it.copy(message = "Please add your name, email and LinkedIn profile.") }
        return
    }
    runCatching {
        // Email is also lowercased, so case variants of one address are sent the same.
        repo.submitApplication(
            fullName = fullName.trim(),
            email = email.trim().lowercase(),
            firm = firm.trim(),
            industry = industry.trim(),
            roleTitle = roleTitle.trim(),
            linkedinUrl = linkedinUrl.trim(),
            level = level.trim(),
            bio = bio.trim()
        )
        _ui.update {
            it.copy(message = "Application received. We will review it and email you once approved.")
        }
    }.onFailure { error ->
        _ui.update { it.copy(message = error.message ?: "Could not submit the application.") }
    }
}

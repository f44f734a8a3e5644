/*
 * Requests an email sign-in code. It normalizes and loosely checks the email, and respects a
 * cooldown kept in otpCooldownUntilMillis on the view model. It then sets the sending state and
 * calls api.sendOtpCode. On success it starts the one-minute cooldown and shows the code-entry
 * message. On failure it shows friendlyAuthMessage's text.
 */
package com.pelverex.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.requestOtpAction(email: String, target: String) {
    // The trimmed, lower-cased form is both sent and stored as authEmail.
    val cleanEmail = email.trim().lowercase()
    // This check only needs "@" and "." somewhere in the text, so "a.b@c" passes.
    if (!cleanEmail.contains("@") || !cleanEmail.contains(".")) {
        _ui.update { current ->
            current.copy(message = "Please enter a valid email address first.")
        }
        return
    }
    // During the cooldown no code is sent, but otpSent stays true and the email and target are
    // stored, so code entry is kept.
    if (System.currentTimeMillis() < otpCooldownUntilMillis) {
        _ui.update { current ->
            current.copy(
                authEmail = cleanEmail,
                deepLinkTarget = target,
                otpSent = true,
                message = "We have already sent a sign-in code. Please wait about a minute before requesting another one.",
            )
        }
        return
    }

    // authSending turns on before the network call, and both the success and failure updates turn
    // it off.
    _ui.update { current ->
        current.copy(
            authSending = true,
            authEmail = cleanEmail,
            deepLinkTarget = target,
            message = "Sending your one-time sign-in code…",
        )
    }
    val result = runCatching {
        // The cooldown starts only after sendOtpCode returns, so a failed send does not start it.
        api.sendOtpCode(cleanEmail, target)
        // Block further code requests for one minute.
        otpCooldownUntilMillis = System.currentTimeMillis() + 60_000L
        // Target matching ignores case: "Club" gives "club portal", and any other value gives
        // "member page".
        val areaName = if (target.lowercase() == "club") "club portal" else "member page"
        val message = "We have sent a four-digit sign-in code to " + cleanEmail + ". Enter it below to open your " + areaName + "."
        _ui.update { current ->
            current.copy(
                authSending = false,
                otpSent = true,
                authEmail = cleanEmail,
                deepLinkTarget = target,
                message = message,
            )
        }
    }
    // Failure clears otpSent and authSending, hiding code entry.
    result.exceptionOrNull()?.let { error ->
        _ui.update { current ->
            current.copy(authSending = false, otpSent = false, message = friendlyAuthMessage(error.message))
        }
    }
}

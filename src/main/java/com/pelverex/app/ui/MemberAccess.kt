/*
 * Decides whether a profile gets member access, and holds the text shown while an application is
 * pending.
 */
package com.pelverex.app.ui

import com.pelverex.app.data.model.Profile
import java.util.Locale

internal const val PENDING_APPLICATION_MESSAGE =
    "Hang tight, we are reviewing your application and will get back to you shortly."

internal fun Profile.isApprovedForMemberAccess(): Boolean {
    // A null status becomes empty and so fails the status check.
    val normalizedStatus = status.orEmpty().lowercase(Locale.ROOT)
    return verified == true ||
        normalizedStatus in setOf("verified", "approved", "active")
}

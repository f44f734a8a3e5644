/*
 * Keeps the signed-in session in private SharedPreferences named "session": tokens, email, user
 * id, an absolute expiry and an analytics session id. save writes all session keys in one edit,
 * and clear removes every key, including the analytics id.
 */
package com.pelverex.app.data

import android.content.Context

// The signed-in session kept on the device.
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    // The first save of a session fixes its device-side absolute expiry; later saves keep it.
    fun save(accessToken: String, refreshToken: String?, email: String?, userId: String?) {
        // With no expiry stored (0), or after clear, the expiry becomes now plus 30 days.
        val expiresAt = sessionExpiresAtMillis().takeIf { it > 0L } ?: (System.currentTimeMillis() + SESSION_MAX_AGE_MILLIS)
        // apply commits to memory at once and writes to disk in the background; a null string
        // removes its key.
        prefs.edit()
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .putString("email", email)
            .putString("user_id", userId)
            .putLong("expires_at", expiresAt)
            .apply()
    }

    fun accessToken(): String? = prefs.getString("access_token", null)
    fun refreshToken(): String? = prefs.getString("refresh_token", null)
    fun userEmail(): String? = prefs.getString("email", null)
    fun userId(): String? = prefs.getString("user_id", null)

    /** 0 when no expiry is stored. */
    fun sessionExpiresAtMillis(): Long = prefs.getLong("expires_at", 0L)

    /**
     * clear also removes expires_at, so the next save starts a fresh 30-day window.
     */
    fun clear() = prefs.edit().clear().apply()

    fun saveAnalyticsSessionId(id: String) = prefs.edit().putString("analytics_session_id", id).apply()

    /**
     * A blank stored id reads as null, the same as a missing one.
     */
    fun analyticsSessionId(): String? = prefs.getString("analytics_session_id", null)?.takeIf { it.isNotBlank() }

    companion object {
        /**
         * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is above Int's maximum, so the
         * leading 30L keeps the whole product a Long.
         */
        const val SESSION_MAX_AGE_MILLIS = 30L * 24 * 60 * 60 * 1000
    }
}

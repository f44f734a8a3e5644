package com.pelverex.app.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseClient(
    private val store: SessionStore
) {

    /** Pings analytics_heartbeat with the cached session id (silent no-op if none). */
    suspend fun heartbeatAnalyticsSession() {
        val sessionId = store.analyticsSessionId() ?: return
        mobileAction("analytics_heartbeat", buildJsonObject { put("sessionId", sessionId) })
    }

    /** Marks the analytics session ended and clears the cached id. Silent on failure. */
    suspend fun endAnalyticsSession(endedBy: String = "logout") {
        val sessionId = store.analyticsSessionId() ?: return
        runCatching {
            mobileAction(
                "analytics_end",
                buildJsonObject {
                    put("sessionId", sessionId)
                    put("ended_by", endedBy)
                }
            )
        }
        // Runs even when the end call failed, so the cached id is dropped either way.
        store.saveAnalyticsSessionId("")
    }

    suspend fun signOut() {
        // Wrapped so that a throwing analytics call cannot stop the stored session from being
        // cleared.
        runCatching { endAnalyticsSession("logout") }
        store.clear()
    }
}

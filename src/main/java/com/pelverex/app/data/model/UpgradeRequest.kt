package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * A member's request for another membership tier. Every field defaults to null, so absent keys
 * still decode.
 */
@Serializable
data class UpgradeRequest(
    val id: String? = null,
    val user_id: String? = null,
    val requested_tier: String? = null,
    val note: String? = null,
    val status: String? = null,
    val created_at: String? = null
)

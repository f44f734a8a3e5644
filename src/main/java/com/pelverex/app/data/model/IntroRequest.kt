/*
 * Holds one intro request between a requester and a requested profile, with status, note and
 * creation time.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding still succeeds when a key is missing; snake_case
 * property names match keys directly.
 */
@Serializable
data class IntroRequest(
    val id: String? = null,
    val requester_id: String? = null,
    val requested_id: String? = null,
    val status: String? = null,
    val context_note: String? = null,
    val created_at: String? = null,
    val requester: Profile? = null,
    val requested: Profile? = null
)

/*
 * Holds a match-join record as nullable strings for kotlinx.serialization.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Null defaults let JSON missing any of these keys still decode.
 */
@Serializable
data class MatchJoin(
    val user_id: String? = null,
    val join_status: String? = null,
    val message: String? = null,
    val joined_at: String? = null,
    val decided_at: String? = null,
    val decided_by: String? = null
)

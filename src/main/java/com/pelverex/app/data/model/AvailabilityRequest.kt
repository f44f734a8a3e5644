/*
 * Holds one availability request as a kotlinx.serialization data class whose snake_case property
 * names are used directly as the serialized field names.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding still succeeds when any field is missing from the
 * input.
 */
@Serializable
data class AvailabilityRequest(
    val id: String? = null,
    val user_id: String? = null,
    val pool_id: String? = null,
    val date_from: String? = null,
    val date_to: String? = null,
    val earliest_date: String? = null,
    val latest_date: String? = null,
    val area: String? = null,
    val level: String? = null,
    val notes: String? = null,
    val status: String? = null,
    val needed_players: Int? = null
)

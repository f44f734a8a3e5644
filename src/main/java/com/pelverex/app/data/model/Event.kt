/*
 * Holds one event record decoded from serialized data, with every field except id optional.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys as written; an absent key gets its null default, while an
 * absent id fails decoding.
 */
@Serializable
data class Event(
    val id: String,
    val title: String? = null,
    val description: String? = null,
    val organiser: String? = null,
    val venue_name: String? = null,
    val area: String? = null,
    val event_date: String? = null,
    val event_time: String? = null,
    val status: String? = null,
    val image_url: String? = null,
    val registration_mode: String? = null,
)

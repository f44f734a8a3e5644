/*
 * Holds one club's listing as a serializable record covering location, courts, rates, contact
 * links, offer text, publication flag and partner tier.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so decoding works when a key is missing. The
 * snake_case names are used as the serialized keys because none is renamed.
 */
@Serializable
data class Club(
    val id: String? = null,
    val owner_id: String? = null,
    val name: String? = null,
    val area: String? = null,
    val address: String? = null,
    val description: String? = null,
    val court_count: Int? = null,
    val court_type: String? = null,
    val amenities: String? = null,
    val peak_rate: Double? = null,
    val off_peak_rate: Double? = null,
    val member_rate: Double? = null,
    val booking_link: String? = null,
    val whatsapp: String? = null,
    val current_offer: String? = null,
    val held_slots_notes: String? = null,
    val photo_url: String? = null,
    val is_published: Boolean? = null,
    val partner_tier: String? = null,
    val updated_at: String? = null
)

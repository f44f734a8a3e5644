package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

// ── Match ─────────────────────────────────────────────────────────────────────

@Serializable
data class Match(
    val id: String? = null,
    val pool_id: String? = null,
    val pool_name: String? = null,
    val poster_id: String? = null,
    val title: String? = null,
    val post_type: String? = null,
    val club_name: String? = null,
    val area: String? = null,
    val play_date: String? = null,
    val play_time: String? = null,
    val format: String? = null,
    val level: String? = null,
    val venue_tier: String? = null,
    val price_per_person: Double? = null,
    val players_needed: Int? = null,
    val notes: String? = null,
    val status: String? = null,
    val created_at: String? = null,
    val approval_required: Boolean? = null,
    val match_joins: List<MatchJoin> = emptyList()
)

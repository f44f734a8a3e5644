/*
 * Describes one user profile for kotlinx.serialization, where every field except id has a default,
 * so JSON that lacks those keys still decodes.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * preferences stays an untyped JsonElement, so it takes any JSON shape, and pool_ids becomes an
 * empty list, not null, when absent.
 */
@Serializable
data class Profile(
    val id: String,
    val email: String? = null,
    val full_name: String? = null,
    val firm: String? = null,
    val industry: String? = null,
    val role_title: String? = null,
    val linkedin_url: String? = null,
    val photo_url: String? = null,
    val bio: String? = null,
    val level: String? = null,
    val verified: Boolean? = null,
    val status: String? = null,
    val user_type: String? = null,
    val membership_tier: String? = null,
    val intro_policy: String? = null,
    val summary_opt_in: Boolean? = null,
    val preferences: JsonElement? = null,
    val pool_ids: List<String> = emptyList(),
)

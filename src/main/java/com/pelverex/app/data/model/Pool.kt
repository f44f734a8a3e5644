/*
 * Holds one pool record for kotlinx.serialization, where only id is required and every other field
 * falls back to null when missing.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Pool(
    val id: String,
    val slug: String? = null,
    val name: String? = null,
    val description: String? = null,
    val industry: String? = null,
    val level: String? = null,
    val status: String? = null,
    val image_url: String? = null,
    val sort_order: Int? = null,
    val time_window: String? = null,
    val is_active: Boolean? = null
)

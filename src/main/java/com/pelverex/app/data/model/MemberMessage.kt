/*
 * Holds one member message for kotlinx serialization, with plain and HTML bodies plus optional
 * sender and recipient profiles.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input missing any of these keys.
 */
@Serializable
data class MemberMessage(
    val id: String? = null,
    val sender_id: String? = null,
    val recipient_id: String? = null,
    val body: String? = null,
    val body_html: String? = null,
    val body_format: String? = null,
    val created_at: String? = null,
    val read_at: String? = null,
    val sender: Profile? = null,
    val recipient: Profile? = null
)

package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Member game invitation: one member (inviter) asks another member (invitee)
 * to play on a date. The embedded inviter/invitee deserialise as [Profile].
 */
@Serializable
data class MemberGameInvite(
    val id: String? = null,
    val inviter_id: String? = null,
    val invitee_id: String? = null,
    val play_date: String? = null,
    val note: String? = null,
    val status: String? = null,
    val created_at: String? = null,
    val inviter: Profile? = null,
    val invitee: Profile? = null
)

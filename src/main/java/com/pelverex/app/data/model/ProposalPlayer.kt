/*
 * Serializable record linking a user_id to a proposal_id; status and match_proposals JSON may be
 * absent.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ProposalPlayer(
    val proposal_id: String,
    val user_id: String,
    val status: String? = null,
    val match_proposals: JsonElement? = null
)

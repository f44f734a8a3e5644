/*
 * Bundles one optional profile, one optional club and lists of pools, matches, members, events,
 * messages and requests into a single serializable value.
 */
package com.pelverex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding: a missing profile or club becomes null, and a missing list becomes empty.
 */
@Serializable
data class MobileAppData(
    val profile: Profile? = null,
    val club: Club? = null,
    val pools: List<Pool> = emptyList(),
    val matches: List<Match> = emptyList(),
    val members: List<Profile> = emptyList(),
    val events: List<Event> = emptyList(),
    val proposals: List<ProposalPlayer> = emptyList(),
    val availabilityRequests: List<AvailabilityRequest> = emptyList(),
    val messages: List<MemberMessage> = emptyList(),
    val gameInvites: List<MemberGameInvite> = emptyList(),
    val introRequests: List<IntroRequest> = emptyList(),
    val upgradeRequests: List<UpgradeRequest> = emptyList(),
)

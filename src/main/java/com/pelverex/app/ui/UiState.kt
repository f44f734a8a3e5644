/*
 * Holds one immutable snapshot of the screen state: sign-in progress flags, the signed-in profile
 * and club, and the lists of pools, matches, members, events, messages and requests. As a data
 * class, a changed state is made with copy rather than by mutating fields.
 */
package com.pelverex.app.ui

import com.pelverex.app.data.model.AvailabilityRequest
import com.pelverex.app.data.model.Club
import com.pelverex.app.data.model.Event
import com.pelverex.app.data.model.IntroRequest
import com.pelverex.app.data.model.Match
import com.pelverex.app.data.model.MemberGameInvite
import com.pelverex.app.data.model.MemberMessage
import com.pelverex.app.data.model.Pool
import com.pelverex.app.data.model.Profile
import com.pelverex.app.data.model.ProposalPlayer
import com.pelverex.app.data.model.UpgradeRequest

/**
 * With no arguments every flag is false, every list is empty, profile, club, message and
 * selectedPool are null, and deepLinkTarget is "member".
 */
data class UiState(
    val loading: Boolean = false,
    val signedIn: Boolean = false,
    val authSending: Boolean = false,
    val authVerifying: Boolean = false,
    val otpSent: Boolean = false,
    val authEmail: String = "",
    val message: String? = null,
    val deepLinkTarget: String = "member",
    val profile: Profile? = null,
    val club: Club? = null,
    val pools: List<Pool> = emptyList(),
    val selectedPool: String? = null,
    val matches: List<Match> = emptyList(),
    val members: List<Profile> = emptyList(),
    val events: List<Event> = emptyList(),
    val proposals: List<ProposalPlayer> = emptyList(),
    val availabilityRequests: List<AvailabilityRequest> = emptyList(),
    val messages: List<MemberMessage> = emptyList(),
    val gameInvites: List<MemberGameInvite> = emptyList(),
    val introRequests: List<IntroRequest> = emptyList(),
    val upgradeRequests: List<UpgradeRequest> = emptyList(),
) {
    /**
     * The null-safe chain yields null when profile or user_type is missing, and comparing to true
     * turns that into false. Matching is a case-insensitive substring test, so "Club_Admin" gives
     * true.
     */
    val isClubUser: Boolean get() = profile?.user_type?.lowercase()?.contains("club") == true
}

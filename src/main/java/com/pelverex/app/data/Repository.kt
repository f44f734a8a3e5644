/*
 * Loads and changes club, match, pool, event and profile data through the given SupabaseClient.
 * Reads go through the private fetch helper, which sends a GET to a REST table URL and returns the
 * raw body, and the result is decoded into model lists with api.json. Most writes build a JSON
 * payload here and send it as a named api.mobileAction. Join requests, join decisions and event
 * registration fall back to a direct table insert, patch or rpc when the first call fails in
 * certain ways. The class keeps no state of its own beyond api, so its methods can be called in
 * any order.
 */
package com.pelverex.app.data

import android.os.Build
import com.pelverex.app.data.model.Club
import com.pelverex.app.data.model.Event
import com.pelverex.app.data.model.Match
import com.pelverex.app.data.model.MobileAppData
import com.pelverex.app.data.model.Pool
import com.pelverex.app.data.model.Profile
import com.pelverex.app.data.model.ProposalPlayer
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Repository(private val api: SupabaseClient) {
    /**
     * Passes profileId, which may be null, straight to the client and returns whatever it returns.
     */
    suspend fun appData(profileId: String? = null): MobileAppData? = api.mobileAppData(profileId)

    // GET on a REST table; fails with the backend's readable error on a non-success status.
    private suspend fun fetch(table: String, query: String): String {
        // Table and query are joined with no separator, so query must begin with "?" and carry
        // already-encoded values; for example fetch("events", "?select=*") requests baseUrl +
        // "/rest/v1/events?select=*".
        val res = api.http.get("${api.baseUrl}/rest/v1/$table$query") {
            api.headers(this)
            header("Prefer", "return=representation")
        }
        val raw = res.bodyAsText()
        // The body is read before the status check so the thrown IllegalStateException can carry
        // the backend's own message built from it.
        if (!res.status.isSuccess()) error(api.readableBackendError(raw))
        return raw
    }

    /**
     * Looks the profile up by stored user id, then by stored email, then through the client's
     * fallback, and stops at the first step that yields a profile.
     */
    suspend fun me(): Profile? {
        val userId = api.storedUserId()
        if (!userId.isNullOrBlank()) {
            // runCatching turns network, HTTP and decoding failures into null, and an empty result
            // list also gives null, so either case moves on to the next lookup instead of failing.
            runCatching {
                val query = "?select=*&id=eq.${api.encodeQueryValue(userId)}&limit=1"
                val raw = fetch("profiles", query)
                api.json.decodeFromString(ListSerializer(Profile.serializer()), raw).firstOrNull()
            }.getOrNull()?.let { return it }
        }
        val email = api.storedUserEmail()
        if (!email.isNullOrBlank()) {
            runCatching {
                val query = "?select=*&email=eq.${api.encodeQueryValue(email)}&limit=1"
                val raw = fetch("profiles", query)
                api.json.decodeFromString(ListSerializer(Profile.serializer()), raw).firstOrNull()
            }.getOrNull()?.let { return it }
        }
        // Returned unchanged, so the method yields null when all three lookups find nothing.
        return api.profileFallbackByAuthenticatedEmail()
    }

    /**
     * Any Throwable from the member view, including a decode failure, switches to the pools table
     * filtered to active rows; a failure there is not caught and reaches the caller.
     */
    suspend fun pools(): List<Pool> {
        return try {
            val raw = fetch("pools_member_view", "?select=id,slug,name,description,industry,level,status,image_url,sort_order,time_window,is_active&order=sort_order.asc")
            api.json.decodeFromString(ListSerializer(Pool.serializer()), raw)
        } catch (_: Throwable) {
            val raw = fetch("pools", "?select=id,slug,name,description,industry,level,status,image_url,sort_order,time_window,is_active&is_active=eq.true&order=sort_order.asc")
            api.json.decodeFromString(ListSerializer(Pool.serializer()), raw)
        }
    }
    suspend fun matches(poolId: String): List<Match> = matchesForPools(listOf(poolId))
    suspend fun matchesForPools(poolIds: List<String>): List<Match> {
        // Trims, drops blanks and removes duplicates; for example [" a", "a", ""] becomes ["a"].
        val cleanIds = poolIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // Returns early with no request, so an empty "in.()" filter is never sent.
        if (cleanIds.isEmpty()) return emptyList()
        // Each id is encoded separately and then comma-joined inside the parentheses of the in
        // filter.
        val inList = cleanIds.joinToString(",") { api.encodeQueryValue(it) }
        val raw = fetch(
            "matches",
            "?select=*,match_joins(user_id,join_status,message,joined_at,decided_at,decided_by)&pool_id=in.($inList)&status=eq.open&play_date=gte.${LocalDate.now()}&order=play_date.asc&order=created_at.desc"
        )
        return api.json.decodeFromString(ListSerializer(Match.serializer()), raw)
    }
    suspend fun members(): List<Profile> {
        return emptyList()
    }
    suspend fun events(): List<Event> {
        // Only published events, earliest event_date first.
        val raw = fetch("events", "?select=*&is_published=eq.true&order=event_date.asc")
        return api.json.decodeFromString(ListSerializer(Event.serializer()), raw)
    }

    suspend fun proposals(): List<ProposalPlayer> {
        // Pending proposal players, each with its parent match_proposals row embedded.
        val raw = fetch("match_proposal_players", "?select=*,match_proposals(*)&status=eq.pending")
        return api.json.decodeFromString(ListSerializer(ProposalPlayer.serializer()), raw)
    }
    suspend fun postMatch(poolId: String, m: Match) {
        api.mobileAction("post_match", matchPayload(poolId, m))
    }

    suspend fun updateMatch(matchId: String, poolId: String, m: Match) {
        // matchId goes in first, then every entry of the shared match payload is copied in; none
        // of those keys is matchId, so nothing is overwritten.
        api.mobileAction("update_match", buildJsonObject {
            put("matchId", matchId)
            matchPayload(poolId, m).forEach { key, value -> put(key, value) }
        })
    }

    suspend fun deleteMatch(matchId: String) {
        api.mobileAction("delete_match", buildJsonObject { put("matchId", matchId) })
    }
    suspend fun requestJoinMatch(matchId: String, profileId: String, approvalRequired: Boolean, note: String = "") {
        val payload = buildJsonObject {
            put("matchId", matchId)
            put("userId", profileId)
            put("approvalRequired", approvalRequired)
            put("message", note.take(500))
        }
        // The action is tried first, and the outcome is captured rather than thrown so the error
        // text can decide whether to fall back.
        val result = runCatching {
            api.mobileAction("request_match_join", payload)
        }
        if (result.isSuccess) return
        val error = result.exceptionOrNull()
        val message = error?.message.orEmpty()
        // Only errors whose message contains one of these two phrases, ignoring case, lead to the
        // fallback; any other failure is rethrown.
        val backendNotDeployedYet = message.contains("Invalid action", ignoreCase = true) ||
            message.contains("temporarily unavailable", ignoreCase = true)
        if (!backendNotDeployedYet) throw error ?: IllegalStateException("Could not send this join request.")

        // Fallback: insert the join row directly.
        val joinRow = buildJsonObject {
            put("match_id", matchId)
            put("user_id", profileId)
            put("join_status", if (approvalRequired) "pending" else "approved")
            put("message", note.take(500))
        }
        api.insert("match_joins", joinRow)
    }

    suspend fun decideMatchJoin(matchId: String, userId: String, decision: String) {
        val payload = buildJsonObject {
            put("matchId", matchId)
            put("userId", userId)
            put("decision", decision)
        }
        val result = runCatching {
            api.mobileAction("decide_match_join", payload)
        }
        if (result.isSuccess) return
        val error = result.exceptionOrNull()
        val message = error?.message.orEmpty()
        val backendNotDeployedYet = message.contains("Invalid action", ignoreCase = true) ||
            message.contains("temporarily unavailable", ignoreCase = true)
        if (!backendNotDeployedYet) throw error ?: IllegalStateException("Could not update that join request.")
        // Filters on both match_id and user_id, so the patch reaches only that user's join row for
        // that match.
        val filter = "?match_id=eq.${api.encodeQueryValue(matchId)}&user_id=eq.${api.encodeQueryValue(userId)}"
        api.patch("match_joins", filter, buildJsonObject {
            // The decision string is written as join_status unchanged, and decided_at is an
            // ISO-8601 UTC instant ending in Z.
            put("join_status", decision)
            put("decided_at", Instant.now().toString())
        })
    }

    suspend fun requestIntro(memberId: String, note: String = "") {
        api.mobileAction("request_intro", buildJsonObject {
            put("requestedId", memberId)
            // take counts UTF-16 chars, so a note of 600 characters is sent as its first 500.
            put("contextNote", note.take(500))
        })
    }
    suspend fun sendMessage(memberId: String, text: String) {
        api.mobileAction("send_message", buildJsonObject {
            put("recipientId", memberId)
            put("body", text.take(2000))
        })
    }

    suspend fun submitApplication(fullName: String, email: String, firm: String, industry: String, roleTitle: String, linkedinUrl: String, level: String, bio: String) {
        api.mobileAction("submit_application", buildJsonObject {
            put("full_name", fullName)
            put("email", email)
            put("firm", firm)
            put("industry", industry)
            put("role_title", roleTitle)
            put("linkedin_url", linkedinUrl)
            put("level", level)
            put("bio", bio.take(600))
            put("application_device_type", "phone")
            // A null manufacturer becomes an empty string, and the first letter is upper-cased;
            // for example "samsung" is sent as "Samsung".
            put("application_device_brand", (Build.MANUFACTURER ?: "").replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() })
            put("application_device_platform", "Android ${Build.VERSION.RELEASE}")
            put("application_browser", "Padel Match DXB Android app")
            // Interpolates the raw Build values, so this text keeps the manufacturer's original
            // casing.
            put("application_user_agent", "Android app; manufacturer=${Build.MANUFACTURER}; brand=${Build.BRAND}; model=${Build.MODEL}; sdk=${Build.VERSION.SDK_INT}")
        })
    }

    suspend fun inviteToGame(memberId: String, playDate: String? = null, note: String = "") {
        api.mobileAction("send_game_invite", buildJsonObject {
            put("inviteeId", memberId)
            // A null or blank date is left out of the payload rather than sent as an empty string.
            if (!playDate.isNullOrBlank()) put("playDate", playDate)
            put("note", note.take(1200))
        })
    }

    /**
     * Each id list is sent as a JSON array of strings; an empty list is sent as [].
     */
    suspend fun deleteInboxItems(messageIds: List<String>, introIds: List<String>, inviteIds: List<String>) {
        api.mobileAction("delete_inbox_items", buildJsonObject {
            put("messageIds", JsonArray(messageIds.map { JsonPrimitive(it) }))
            put("introIds", JsonArray(introIds.map { JsonPrimitive(it) }))
            put("inviteIds", JsonArray(inviteIds.map { JsonPrimitive(it) }))
        })
    }

    /**
     * Fills in defaults for missing match fields: postType "offer", format "mixed",
     * approvalRequired true, and "" for the other text fields. playersNeeded defaults to 1 and is
     * clamped to 1..3, so 5 becomes 3 and 0 becomes 1.
     */
    private fun matchPayload(poolId: String, m: Match): JsonObject = buildJsonObject {
        put("poolId", poolId)
        put("postType", m.post_type ?: "offer")
        put("playersNeeded", (m.players_needed ?: 1).coerceIn(1, 3))
        put("title", m.title ?: "")
        put("clubName", m.club_name ?: "")
        put("area", m.area ?: "")
        put("playDate", m.play_date ?: "")
        put("playTime", m.play_time ?: "")
        put("format", m.format ?: "mixed")
        put("level", m.level ?: "")
        // Price is left out entirely when null, not sent as zero.
        m.price_per_person?.let { put("pricePerPerson", it) }
        put("notes", m.notes ?: "")
        put("approvalRequired", m.approval_required ?: true)
    }

    suspend fun saveClub(club: Club) {
        api.mobileAction("save_club", buildJsonObject {
            // A null or blank id is left out of the payload.
            club.id?.takeIf { it.isNotBlank() }?.let { put("id", it) }
            put("name", club.name ?: "")
            put("area", club.area ?: "")
            put("address", club.address ?: "")
            put("description", club.description ?: "")
            // Numeric fields that are null are omitted, while null text fields are sent as "".
            club.court_count?.let { put("court_count", it) }
            put("court_type", club.court_type ?: "")
            put("amenities", club.amenities ?: "")
            club.peak_rate?.let { put("peak_rate", it) }
            club.off_peak_rate?.let { put("off_peak_rate", it) }
            club.member_rate?.let { put("member_rate", it) }
            put("booking_link", club.booking_link ?: "")
            put("whatsapp", club.whatsapp ?: "")
            put("current_offer", club.current_offer ?: "")
            put("held_slots_notes", club.held_slots_notes ?: "")
            put("photo_url", club.photo_url ?: "")
        })
    }

    suspend fun updateProfile(p: Profile) {
        api.mobileAction("update_profile", buildJsonObject {
            put("full_name", p.full_name ?: "")
            put("firm", p.firm ?: "")
            put("industry", p.industry ?: "")
            put("role_title", p.role_title ?: "")
            put("linkedin_url", p.linkedin_url ?: "")
            put("photo_url", p.photo_url ?: "")
            put("bio", p.bio ?: "")
            put("level", p.level ?: "")
            // Missing values default to intro_policy "manual" and summary_opt_in true. The payload
            // carries no profile id.
            put("intro_policy", p.intro_policy ?: "manual")
            put("summary_opt_in", p.summary_opt_in ?: true)
        })
    }

    /**
     * Delegates straight to the client and returns the string it gives back.
     */
    suspend fun uploadProfilePhoto(profileId: String, bytes: ByteArray): String =
        api.uploadProfilePhoto(profileId, bytes)

    suspend fun saveMatchingPreferences(
        autoMatch: Boolean,
        windows: List<String>,
        areas: List<String>,
        formats: List<String>,
        floor: String?,
        ceiling: String?,
    ) {
        api.mobileAction("save_preferences", buildJsonObject {
            put("auto_match", autoMatch)
            put("windows", JsonArray(windows.map { JsonPrimitive(it) }))
            put("areas", JsonArray(areas.map { JsonPrimitive(it) }))
            put("formats", JsonArray(formats.map { JsonPrimitive(it) }))
            // A null floor or ceiling is written as a JSON null.
            put("level_floor", floor)
            put("level_ceiling", ceiling)
        })
    }

    suspend fun submitAvailability(poolId: String, from: String?, to: String?, playersNeeded: Int, notes: String) {
        api.mobileAction("submit_availability", buildJsonObject {
            put("poolId", poolId)
            // Null dates are sent as JSON null. playersNeeded is clamped to 1..3 and notes are cut
            // to 1000 characters.
            put("dateFrom", from)
            put("dateTo", to)
            put("playersNeeded", playersNeeded.coerceIn(1, 3))
            put("notes", notes.take(1000))
        })
    }

    suspend fun updateAvailabilityRequest(requestId: String, poolId: String, from: String?, to: String?, playersNeeded: Int, notes: String) {
        api.mobileAction("update_availability", buildJsonObject {
            // Carries the same fields and limits as submitAvailability, plus the requestId of the
            // row to change.
            put("requestId", requestId)
            put("poolId", poolId)
            put("dateFrom", from)
            put("dateTo", to)
            put("playersNeeded", playersNeeded.coerceIn(1, 3))
            put("notes", notes.take(1000))
        })
    }

    suspend fun deleteAvailabilityRequest(requestId: String) {
        api.mobileAction("delete_availability", buildJsonObject { put("requestId", requestId) })
    }

    suspend fun registerEvent(eventId: String) {
        // Preferred RPC shape.
        runCatching {
            api.rpc("register_event_interest", buildJsonObject {
                put("p_event_id", eventId)
            })
        }.onSuccess { return }

        // Fallback: direct table insert.
        api.insert("event_registrations", buildJsonObject {
            put("event_id", eventId)
            put("status", "interested")
        })
    }

    suspend fun requestMembershipUpgrade(targetTier: String, note: String) {
        api.rpc("request_membership_upgrade", buildJsonObject {
            put("p_requested_tier", targetTier)
            // A blank note, including one made only of spaces, is sent as an explicit JSON null.
            // Any other note is sent untrimmed and cut to 1000 characters.
            if (note.isBlank()) put("p_note", JsonNull) else put("p_note", note.take(1000))
        })
    }
}

/*
 * Keeps the whole screen state in one UiState held in a MutableStateFlow that the UI reads through
 * ui. Each public action launches a coroutine in viewModelScope, calls the repository or client,
 * and then either copies the result into the state or puts an error text in message. Many
 * successful writes end by calling refresh, which is the central loader: it checks the token,
 * loads and gates the profile, fetches app data, builds the match board and starts the analytics
 * heartbeat. refresh runs once from init, and again after an OTP check or a deep-link exchange
 * succeeds. Apart from _ui, the only shared mutable fields are the heartbeat job and the OTP
 * cooldown value.
 */
package com.pelverex.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelverex.app.data.Repository
import com.pelverex.app.data.SessionStore
import com.pelverex.app.data.SupabaseClient
import com.pelverex.app.data.model.AvailabilityRequest
import com.pelverex.app.data.model.Club
import com.pelverex.app.data.model.Match
import com.pelverex.app.data.model.Pool
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Built through Factory from a Context. The store is passed to the client and the client to the
 * repository, so all three are created once per view model and used together.
 */
class AppViewModel(ctx: Context) : ViewModel() {
    private val store = SessionStore(ctx)
    internal val api = SupabaseClient(store)
    internal val repo = Repository(api)
    /**
     * Starts with loading = true because init calls refresh at once. Being internal, it can also
     * be updated by code elsewhere in this module.
     */
    internal val _ui = MutableStateFlow(UiState(loading = true))
    val ui: StateFlow<UiState> = _ui.asStateFlow()
    /**
     * Held so that startAnalytics can tell a loop is already running and signOut can cancel it.
     */
    private var analyticsHeartbeatJob: Job? = null
    internal var otpCooldownUntilMillis = 0L

    /**
     * Builds the first state from whatever session is already stored, with no user action needed.
     */
    init {
        refresh()
    }

    /**
     * Only an alias that forwards to requestOtp with the same default target.
     */
    fun sendMagic(email: String, target: String = "member") = requestOtp(email, target)

    fun requestOtp(email: String, target: String = "member") = viewModelScope.launch { requestOtpAction(email, target) }

    /**
     * The email is read from state rather than passed in, so a code must have been requested
     * first. The code keeps only its digits: "12 34" becomes "1234" and passes, while "12-345"
     * becomes "12345" and is rejected for not having four digits.
     */
    fun verifyOtp(code: String) = viewModelScope.launch {
        val cleanEmail = _ui.value.authEmail.trim().lowercase()
        val cleanCode = code.filter { it.isDigit() }
        if (cleanEmail.isBlank()) {
            _ui.update { it.copy(message = "Please request a fresh sign-in code first.") }; return@launch
        }
        if (cleanCode.length != 4) {
            _ui.update { it.copy(message = "Please enter the four-digit code from your email.") }; return@launch
        }
        // authVerifying is set before the network call and cleared in both the success and failure
        // branches, so the UI never stays stuck in the checking state.
        _ui.update { it.copy(authVerifying = true, message = "Checking your code…") }
        // Sends the current deepLinkTarget and stores the target that comes back. loading is set
        // to true before refresh, which replaces the whole state when it finishes.
        runCatching { api.verifyEmailOtp(cleanEmail, cleanCode, _ui.value.deepLinkTarget) }
            .onSuccess { target ->
                _ui.update {
                    it.copy(
                        authVerifying = false,
                        loading = true,
                        message = "Signed in. Loading your page – please hold for a few seconds.",
                        deepLinkTarget = target
                    )
                }; refresh()
            }
            .onFailure { err -> _ui.update { it.copy(authVerifying = false, message = friendlyVerifyMessage(err.message)) } }
    }

    /**
     * This rebuilds the state from scratch, which also drops authEmail and deepLinkTarget, and ends
     * the resend cooldown so the next address can be sent a code.
     */
    fun resetOtpFlow() { otpCooldownUntilMillis = 0L; _ui.update { UiState(loading = false, signedIn = false, message = null) } }

    /**
     * The checks run in order and the first match wins, so a text that holds both "pending_review"
     * and "rate" gets the pending message. A null message becomes empty, matches nothing and falls
     * through to the generic text.
     */
    internal fun friendlyAuthMessage(raw: String?): String {
        val message = raw.orEmpty()
        return when {
            message.contains("pending_review", ignoreCase = true) || message.contains("reviewing your application", ignoreCase = true) -> PENDING_APPLICATION_MESSAGE
            message.contains("rate", ignoreCase = true) || message.contains("over_email_send_rate_limit", ignoreCase = true) || message.contains("too many", ignoreCase = true) -> "We have sent too many sign-in codes to that address recently. Please wait a few minutes, then try again."
            message.contains("signup_disabled", ignoreCase = true) || message.contains("should_create_user", ignoreCase = true) || message.contains("not linked", ignoreCase = true) -> "That email is not linked to an approved account yet. Please use the email you applied with, or contact Racket Social."
            message.contains("network", ignoreCase = true) || message.contains("timeout", ignoreCase = true) -> "We could not reach the sign-in service. Please check your connection and try again."
            else -> "We could not send the sign-in code just now. Please try again in a moment."
        }
    }

    /**
     * Same first-match scheme as friendlyAuthMessage, but "invalid" and "expired" are tested
     * before the rate-limit words.
     */
    private fun friendlyVerifyMessage(raw: String?): String {
        val message = raw.orEmpty()
        return when {
            message.contains("pending_review", ignoreCase = true) || message.contains("reviewing your application", ignoreCase = true) -> PENDING_APPLICATION_MESSAGE
            message.contains("invalid", ignoreCase = true) || message.contains("expired", ignoreCase = true) -> "That code is invalid or has expired. Please check the four digits or request a fresh code."
            message.contains("rate", ignoreCase = true) || message.contains("too many", ignoreCase = true) -> "There have been too many attempts. Please wait a few minutes, then try again."
            else -> "We could not verify that code. Please request a fresh code and try again."
        }
    }

    /**
     * Success mirrors verifyOtp. On failure the raw exception message is shown, and it may be
     * null, which leaves no message at all.
     */
    fun handleDeepLink(uri: String) = viewModelScope.launch {
        runCatching { api.exchangeFromLink(uri) }
            .onSuccess { target ->
                _ui.update {
                    it.copy(
                        loading = true,
                        message = "Signed in. Loading your page – please hold for a few seconds.",
                        deepLinkTarget = target
                    )
                }
                refresh()
            }
            .onFailure { err -> _ui.update { it.copy(message = err.message) } }
    }

    fun refresh() = viewModelScope.launch {
        // Signed-out users keep their existing message, so an earlier error stays visible.
        // Signed-in users see "Refreshing…" until the load finishes.
        _ui.update { it.copy(loading = true, message = if (it.signedIn) "Refreshing…" else it.message) }
        val token = api.activeAccessToken()
        if (token == null) {
            // Assigning a new UiState instead of copying drops the profile, every list and
            // authEmail.
            _ui.value = UiState(message = "Welcome back – please sign in to keep playing.")
            return@launch
        }
        val profileResult = runCatching { repo.me() }
        val profile = profileResult.getOrNull()
        if (profile == null) {
            val msg = profileResult.exceptionOrNull()?.message.orEmpty()
            // Only these words count as a dead session. "unauthor" covers both "unauthorized" and
            // "unauthorised". For example, "JWT expired" signs the user out, while a timeout goes
            // to the else branch and keeps the saved session.
            if (msg.contains("expired", ignoreCase = true) || msg.contains("JWT", ignoreCase = true) || msg.contains("unauthor", ignoreCase = true)) {
                api.signOut()
                _ui.value = UiState(message = "Welcome back – please sign in to keep playing.")
            } else {
                // Other failures keep the saved session instead of signing out.
                val storedEmail = store.userEmail()
                _ui.value = UiState(
                    signedIn = false,
                    authEmail = storedEmail.orEmpty(),
                    message = "Signed in, but the app could not load your member profile. Please ask Racket Social to check that your profile id matches your auth user id."
                )
            }
            return@launch
        }

        // An existing but unapproved profile is signed out, and its email is kept in authEmail for
        // the pending screen.
        if (!profile.isApprovedForMemberAccess()) {
            api.signOut()
            _ui.value = UiState(
                authEmail = profile.email.orEmpty(),
                message = PENDING_APPLICATION_MESSAGE
            )
            return@launch
        }

        // A null user_type gives null from ?.contains, and null == true is false, so such users
        // count as members.
        val isClub = profile.user_type?.contains("club", ignoreCase = true) == true
        // A failed app-data call gives null here. The profile from me() is used instead, every
        // list stays empty, and loadAll runs at the end.
        val appResult = runCatching { repo.appData(profile.id) }
        val appData = appResult.getOrNull()
        val loadedProfile = appData?.profile ?: profile
        // Club users get no pools, so boardMatches later returns an empty board for them.
        val pools = if (isClub) emptyList() else appData?.pools.orEmpty()
        val selectedPool = pools.firstOrNull()?.id
        val loadedMatches = appData?.matches.orEmpty()
        val board = resolveBoardMatches(loadedMatches, pools)

        // The state is replaced rather than copied. deepLinkTarget is reset from the user type, so
        // the target set during sign-in is overwritten here.
        _ui.value = UiState(
            loading = false,
            signedIn = true,
            message = null,
            deepLinkTarget = if (isClub) "club" else "member",
            profile = loadedProfile,
            club = appData?.club,
            pools = pools,
            selectedPool = selectedPool,
            matches = board.boardMatches(pools),
            members = appData?.members.orEmpty(),
            events = appData?.events.orEmpty(),
            proposals = appData?.proposals.orEmpty(),
            availabilityRequests = appData?.availabilityRequests.orEmpty(),
            messages = appData?.messages.orEmpty(),
            gameInvites = appData?.gameInvites.orEmpty(),
            introRequests = appData?.introRequests.orEmpty(),
            upgradeRequests = appData?.upgradeRequests.orEmpty()
        )
        // Safe to call on every refresh, because startAnalytics returns early while a heartbeat
        // job is still active.
        startAnalytics(isAdmin = loadedProfile.user_type?.contains("admin", ignoreCase = true) == true)
        if (appData == null) loadAll()
    }

    /**
     * selectedPool changes at once, before the network call. The board that follows is filtered by
     * all pools, not only by the selected one.
     */
    fun selectPool(id: String) = viewModelScope.launch {
        _ui.update { it.copy(selectedPool = id) }
        val appData = runCatching { repo.appData(_ui.value.profile?.id) }.getOrNull()
        if (appData != null) {
            // An empty pool list from the server keeps the pools already in state.
            val nextPools = appData.pools.ifEmpty { _ui.value.pools }
            val board = resolveBoardMatches(appData.matches, nextPools)
            _ui.update {
                it.copy(
                    pools = nextPools,
                    matches = board.boardMatches(nextPools),
                    members = appData.members,
                    events = appData.events,
                    proposals = appData.proposals,
                    availabilityRequests = appData.availabilityRequests,
                    messages = appData.messages,
                    gameInvites = appData.gameInvites,
                    introRequests = appData.introRequests,
                    upgradeRequests = appData.upgradeRequests
                )
            }
        } else {
            // loadMatches launches its own coroutine, so this branch returns without waiting for
            // it.
            loadMatches()
        }
    }

    /**
     * loadMatches runs in its own coroutine, at the same time as the events and proposals fetch
     * below. If either fetch throws, runCatching swallows it and the state is left as it was.
     */
    fun loadAll() = viewModelScope.launch {
        loadMatches()
        runCatching {
            if (!_ui.value.isClubUser) {
                _ui.update { it.copy(members = emptyList(), events = repo.events(), proposals = repo.proposals()) }
            }
        }
    }

    /**
     * Pool ids are read at launch time, but the result is filtered against the pools in state at
     * update time. Failures are dropped silently.
     */
    fun loadMatches() = viewModelScope.launch {
        val poolIds = _ui.value.pools.map { it.id }
        runCatching {
            val matches = repo.matchesForPools(poolIds)
            _ui.update { it.copy(matches = matches.boardMatches(it.pools)) }
        }
    }

    /**
     * There are three outcomes. If the direct fetch throws, the app-data matches are used. If it
     * returns rows, they are merged into the app-data matches. If it returns nothing, the app-data
     * matches are used, or an empty list when both are empty.
     */
    private suspend fun resolveBoardMatches(appDataMatches: List<Match>, pools: List<Pool>): List<Match> {
        val direct = runCatching { repo.matchesForPools(pools.map { it.id }) }.getOrNull()
        return when {
            direct == null -> appDataMatches
            direct.isNotEmpty() -> appDataMatches.mergeMatchJoinData(direct)
            else -> appDataMatches.ifEmpty { direct }
        }
    }

    /**
     * For each shared id, approval_required is taken from the direct copy only when it is
     * non-null, and match_joins is always taken from it, even null. Example: a receiver with ids 1
     * and 2 and other with ids 2 and 3 give 1, a merged 2, then 3. If other repeats an id, the
     * last copy wins in toMap.
     */
    private fun List<Match>.mergeMatchJoinData(other: List<Match>): List<Match> {
        val directById = other.mapNotNull { match -> match.id?.let { id -> id to match } }.toMap()
        val merged = map { match ->
            val direct = match.id?.let(directById::get) ?: return@map match
            match.copy(
                approval_required = direct.approval_required ?: match.approval_required,
                match_joins = direct.match_joins
            )
        }
        // Receiver matches with no id are kept unchanged, and other matches with no id are never
        // added.
        val mergedIds = map { it.id }.filterNotNull().toSet()
        return merged + other.filter { it.id != null && it.id !in mergedIds }
    }

    /**
     * With no pools the board is always empty, even if matches were loaded. Sorting compares the
     * joined "play_date play_time" text as a string, so a null field sorts as the text "null".
     * Ties are ordered by id, highest first.
     */
    private fun List<Match>.boardMatches(pools: List<Pool>): List<Match> {
        val poolIds = pools.map { it.id }.toSet()
        if (poolIds.isEmpty()) return emptyList()
        return filter { it.pool_id in poolIds }
            .sortedWith(compareBy<Match> { "${it.play_date} ${it.play_time}" }.thenByDescending { it.id })
    }

    /**
     * Each of these three only launches the matching suspend Action call in viewModelScope and
     * returns its Job.
     */
    fun postMatch(poolId: String, match: Match) = viewModelScope.launch { postMatchAction(poolId, match) }

    fun updateMatch(matchId: String, poolId: String, match: Match) = viewModelScope.launch { updateMatchAction(matchId, poolId, match) }

    fun deleteMatch(matchId: String) = viewModelScope.launch { deleteMatchAction(matchId) }

    /**
     * Both a match id and a signed-in profile id are needed. The note is trimmed before it is
     * sent.
     */
    fun requestJoinMatch(matchId: String, approvalRequired: Boolean, note: String = "") = viewModelScope.launch {
        val userId = _ui.value.profile?.id.orEmpty()
        if (matchId.isBlank() || userId.isBlank()) {
            _ui.update { it.copy(message = "Could not identify this game just now.") }
            return@launch
        }
        runCatching { repo.requestJoinMatch(matchId, userId, approvalRequired, note.trim()) }
            .onSuccess {
                _ui.update { ui ->
                    ui.copy(message = if (approvalRequired) "Request sent. The host will review." else "You are in.")
                }
                // refresh first sets message to "Refreshing…" and then to null, so this
                // confirmation shows only until the reload finishes. The same happens after the
                // other writes that call refresh.
                refresh()
            }
            .onFailure { err -> _ui.update { it.copy(message = err.message ?: "Could not send this join request.") } }
    }

    fun decideMatchJoin(matchId: String, userId: String, decision: String) = viewModelScope.launch {
        decideMatchJoinAction(matchId, userId, decision)
    }

    /**
     * The note is sent untrimmed. A failure with a null message leaves no message.
     */
    fun requestIntro(id: String, note: String = "") = viewModelScope.launch {
        runCatching { repo.requestIntro(id, note) }
            .onSuccess { refresh() }
            .onFailure { err -> _ui.update { it.copy(message = err.message) } }
    }

    fun sendMessage(id: String, text: String) = viewModelScope.launch { sendMessageAction(id, text) }

    fun invite(id: String, playDate: String, note: String) = viewModelScope.launch { inviteAction(id, playDate, note) }

    fun deleteInboxItems(messageIds: List<String>, introIds: List<String>, inviteIds: List<String>) = viewModelScope.launch { deleteInboxItemsAction(messageIds, introIds, inviteIds) }

    fun submitApplication(
        fullName: String,
        email: String,
        firm: String,
        industry: String,
        roleTitle: String,
        linkedinUrl: String,
        level: String,
        bio: String
    ) = viewModelScope.launch {
        submitApplicationAction(fullName, email, linkedinUrl, firm, industry, roleTitle, level, bio)
    }

    fun updateMyProfile(
        fullName: String,
        firm: String,
        industry: String,
        roleTitle: String,
        linkedinUrl: String,
        photoUrl: String,
        bio: String,
        level: String,
        introPolicy: String,
        summaryOptIn: Boolean
    ) = viewModelScope.launch {
        // With no profile loaded, this returns without any message.
        val current = _ui.value.profile ?: return@launch
        // The text fields are trimmed, while introPolicy and summaryOptIn are stored as given.
        val next = current.copy(
            full_name = fullName.trim(),
            firm = firm.trim(),
            industry = industry.trim(),
            role_title = roleTitle.trim(),
            linkedin_url = linkedinUrl.trim(),
            photo_url = photoUrl.trim(),
            bio = bio.trim(),
            level = level.trim(),
            intro_policy = introPolicy,
            summary_opt_in = summaryOptIn
        )
        runCatching { repo.updateProfile(next) }
            .onSuccess {
                // The edited profile is shown at once, before refresh brings back the server copy.
                _ui.update { it.copy(profile = next, message = "Profile saved.") }
                refresh()
            }
            .onFailure { err -> _ui.update { it.copy(message = err.message ?: "Could not save your profile.") } }
    }

    fun uploadMyProfilePhoto(imageBytes: ByteArray) = viewModelScope.launch {
        val current = _ui.value.profile
        if (current == null) {
            _ui.update { it.copy(message = "Please sign in again before uploading a photo.") } ; return@launch
        }
        _ui.update { it.copy(message = "Uploading and resizing your photo…") }
        // There are two steps. If the upload works but updateProfile throws, the error is shown
        // and the local profile keeps its old photo_url.
        runCatching {
            val url = repo.uploadProfilePhoto(current.id, imageBytes)
            val next = current.copy(photo_url = url)
            repo.updateProfile(next)
            next
        }
            .onSuccess { next ->
                _ui.update { it.copy(profile = next, message = "Photo uploaded.") }
                refresh()
            }
            .onFailure { err -> _ui.update { it.copy(message = err.message ?: "Could not upload your photo.") } }
    }

    fun saveMatchingPreferences(
        autoMatch: Boolean,
        windows: List<String>,
        areas: List<String>,
        formats: List<String>,
        floor: String,
        ceiling: String,
        showMessage: Boolean = true
    ) = viewModelScope.launch {
        // The server is written first. The local preferences are only rebuilt after it succeeds.
        runCatching { repo.saveMatchingPreferences(autoMatch, windows, areas, formats, floor, ceiling) }
            .onSuccess {
                // Mirrors the saved values under fixed keys so the UI can read them without a
                // reload. floor and ceiling are stored as strings.
                val prefs = buildJsonObject {
                    put("auto_match", autoMatch)
                    put("windows", JsonArray(windows.map { JsonPrimitive(it) }))
                    put("areas", JsonArray(areas.map { JsonPrimitive(it) }))
                    put("formats", JsonArray(formats.map { JsonPrimitive(it) }))
                    put("level_floor", floor)
                    put("level_ceiling", ceiling)
                }
                _ui.update {
                    it.copy(
                        profile = it.profile?.copy(preferences = prefs),
                        message = if (showMessage) "Matching preferences saved." else it.message
                    )
                }
                // With showMessage false, the current message is kept and no refresh runs, so a
                // quiet save changes only the profile preferences.
                if (showMessage) refresh()
            }
            .onFailure { err -> _ui.update { it.copy(message = err.message) } }
    }

    fun submitAvailability(poolId: String, from: String, to: String, playersNeeded: Int, notes: String) = viewModelScope.launch {
        submitAvailabilityAction(poolId, from, to, playersNeeded, notes)
    }

    fun updateAvailabilityRequest(request: AvailabilityRequest, poolId: String, from: String, to: String, playersNeeded: Int, notes: String) = viewModelScope.launch {
        updateAvailabilityRequestAction(request, poolId, from, to, playersNeeded, notes)
    }

    fun deleteAvailabilityRequest(request: AvailabilityRequest) = viewModelScope.launch {
        deleteAvailabilityRequestAction(request)
    }

    fun saveClub(club: Club) = viewModelScope.launch {
        runCatching { repo.saveClub(club) }
            .onSuccess {
                _ui.update { it.copy(message = "Club listing saved. It will show after review where required.") }
                refresh()
            }
            .onFailure { err -> _ui.update { it.copy(message = err.message ?: "Could not save club listing.") } }
    }

    /**
     * Unlike most writes, a successful registration does not call refresh.
     */
    fun registerEvent(id: String) = viewModelScope.launch {
        runCatching { repo.registerEvent(id) }
            .onSuccess { _ui.update { it.copy(message = "Registration received.") } }
            .onFailure { err -> _ui.update { it.copy(message = err.message) } }
    }

    fun requestMembershipUpgrade(targetTier: String, note: String) = viewModelScope.launch {
        // A missing profile or a null tier counts as "pool". The comparison is exact, so a tier
        // that differs only in letter case counts as a different tier.
        val current = _ui.value.profile?.membership_tier ?: "pool"
        if (targetTier == current) {
            _ui.update { it.copy(message = "You are already on that membership tier.") } ; return@launch
        }
        runCatching { repo.requestMembershipUpgrade(targetTier, note.trim()) }
            .onSuccess {
                // Only upgradeRequests is re-fetched. A failure or a null result gives an empty
                // list.
                val refreshed = runCatching { repo.appData(_ui.value.profile?.id)?.upgradeRequests.orEmpty() }.getOrDefault(emptyList())
                _ui.update { it.copy(upgradeRequests = refreshed, message = "Upgrade request received. The website admin will get back to you within the next 48 hours.") }
            }
            .onFailure { err ->
                val raw = err.message.orEmpty()
                // Messages that name the upgrade function or mention "schema cache" get a generic
                // text, and a blank message gets the fallback.
                val msg = if (raw.contains("request_membership_upgrade", ignoreCase = true) || raw.contains("schema cache", ignoreCase = true)) {
                    "Upgrade requests are not available right now. Please try again shortly."
                } else {
                    raw.ifBlank { "Could not send the upgrade request." }
                }
                _ui.update { it.copy(message = msg) }
            }
    }

    /**
     * Starts the session once, then sends a heartbeat every 60_000 ms, which is one minute. Errors
     * from either call are swallowed, so the loop keeps going until it is cancelled by signOut or
     * when viewModelScope ends.
     */
    private fun startAnalytics(isAdmin: Boolean = false) {
        // When the job is null, null == true is false, so a new loop starts.
        if (analyticsHeartbeatJob?.isActive == true) return
        analyticsHeartbeatJob = viewModelScope.launch {
            runCatching { api.startAnalyticsSession(isAdmin) }
            while (isActive) {
                delay(60_000)
                runCatching { api.heartbeatAnalyticsSession() }
            }
        }
    }

    fun signOut() = viewModelScope.launch {
        // The heartbeat is cancelled before the client signs out, so no heartbeat is sent after
        // sign-out.
        analyticsHeartbeatJob?.cancel()
        analyticsHeartbeatJob = null
        api.signOut()
        // Resets to the default UiState, dropping the profile, every list and any message.
        _ui.value = UiState()
    }

    /**
     * Ignores modelClass and always builds an AppViewModel. The unchecked cast only holds when the
     * requested class is AppViewModel or one of its supertypes.
     */
    class Factory(private val ctx: Context) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return AppViewModel(ctx) as T
        }
    }
}

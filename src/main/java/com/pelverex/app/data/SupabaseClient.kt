/*
 * Talks to one HTTP backend for sign-in, session upkeep, table reads and writes, server functions,
 * photo upload and analytics sessions, keeping all session state in the given SessionStore. Most
 * requests go through headers(), which adds the api key and JSON content type and, for
 * authenticated calls, asks ensureAccessToken for a bearer token; that call may refresh the
 * session or wipe the store. Each sign-in path (emailed code, opened link) ends in store.save with
 * access token, refresh token, email and user id, and only then do authenticated calls carry a
 * token. Backend failures become user-facing messages from the readable*Error helpers, thrown as
 * IllegalStateException, or become null in the profile and app-data fetchers.
 * startAnalyticsSession stores a session id that the heartbeat and end calls later read.
 */
package com.pelverex.app.data

import android.net.Uri
import android.os.Build
import android.util.Base64
import com.pelverex.app.data.model.AuthResponse
import com.pelverex.app.data.model.MobileAppData
import com.pelverex.app.data.model.Profile
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePatch
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds no session state of its own: tokens, email, user id, device-side expiry and the analytics
 * session id are all read from and written to store.
 */
class SupabaseClient(private val store: SessionStore) {

    // Lenient decoding; nulls and default values are left out of request bodies.
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }

    /**
     * Shares the json settings above, so JsonElement bodies and decoded responses follow the same
     * lenient rules.
     */
    val http: HttpClient = HttpClient(Android) {
        install(ContentNegotiation) { json(this@SupabaseClient.json) }
    }

    // Every request's backend address starts here; the system property points the app at another
    // backend, such as one on this machine.
    val baseUrl: String = System.getProperty("pelverex.backend.url") ?: "https://project.supabase.example"

    /**
     * Suspends because fetching the token may refresh it over the network. With auth true but no
     * usable token, the request still goes out with only the api key. Refresh and sign-in calls
     * pass auth false, since auth true would call ensureAccessToken again from inside a refresh.
     */
    suspend fun headers(builder: HttpRequestBuilder, auth: Boolean = true) {
        builder.header("apikey", "YOUR_SUPABASE_ANON_KEY")
        builder.header(HttpHeaders.ContentType, "application/json")
        if (auth) ensureAccessToken()?.let { builder.header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /** Current `Authorization: Bearer` JWT (refreshed if needed). */
    suspend fun activeAccessToken(): String? = ensureAccessToken()

    // --- token lifecycle ----------------------------------------------------

    private suspend fun ensureAccessToken(): String? {
        // With no stored access token the method returns null and leaves the store untouched.
        val access = store.accessToken() ?: return null

        val nowMs = System.currentTimeMillis()
        // Absolute device-side expiry in milliseconds; zero means none has been stored. Example:
        // stored 1_000, now 1_001, so the store is cleared and null is returned.
        val storedExpiresAt = store.sessionExpiresAtMillis()
        // Hard signout once the device-side absolute expiry is reached.
        if (storedExpiresAt > 0L && nowMs > storedExpiresAt) {
            store.clear(); return null
        }
        // No device-side expiry stored yet: save the session again to backfill it.
        if (storedExpiresAt == 0L) {
            store.save(
                access,
                refreshToken = store.refreshToken(),
                email = store.userEmail(),
                userId = store.userId(),
            )
        }
        // A token whose payload has no readable exp claim is used as is and never refreshed.
        val expMs = jwtExpiresAtMillis(access) ?: return access
        // Refresh 5 minutes before JWT expiry
        if (expMs - nowMs > 300_000L) return access

        // Example: JWT expires at now + 240_000 ms, which is not more than 300_000, so a refresh
        // is tried. runCatching turns network or parsing exceptions into null, the same as a
        // refused refresh.
        val refreshed = runCatching { refreshSession() }.getOrNull()
        if (refreshed != null) return refreshed
        // Refresh failed (refused, or the backend could not be reached): if the cached access
        // token is still valid, keep it.
        if (expMs > System.currentTimeMillis()) return access

        // Token expired and no refresh succeeded, so the whole session is dropped and every later
        // authenticated call goes without a bearer token.
        store.clear()
        return null
    }
    private suspend fun refreshSession(): String? {
        // A missing or blank refresh token returns null without any request.
        val refresh = store.refreshToken()?.takeIf { it.isNotBlank() } ?: return null
        val res = http.post("$baseUrl/auth/v1/token?grant_type=refresh_token") {
            headers(this, auth = false)
            setBody(buildJsonObject {
                put("refresh_token", refresh)
            })
        }
        val raw = res.bodyAsText()
        // Any non-2xx status, an undecodable body or a response without access_token all yield
        // null, and the store is left as it was.
        if (!res.status.isSuccess()) return null
        val parsed = runCatching { json.decodeFromString<AuthResponse>(raw) }.getOrNull()
            ?: return null
        val token = parsed.access_token ?: return null
        // Keeps the old refresh token if the response has none; email and user id fall back to the
        // email and sub claims of the new JWT.
        store.save(
            accessToken = token,
            refreshToken = parsed.refresh_token ?: refresh,
            email = parsed.user?.email ?: emailFromJwt(token),
            userId = parsed.user?.id ?: userIdFromJwt(token),
        )
        return token
    }

    suspend fun sendOtpCode(email: String, target: String = "member") {
        val res = http.post("$baseUrl/functions/v1/mobile-login-code") {
            headers(this, auth = false)
            setBody(
                buildJsonObject {
                    put("action", "send")
                    put("email", email.trim().lowercase())
                    put("target", target.lowercase())
                    put("platform", "android")
                },
            )
        }
        if (res.status.isSuccess()) return
        val raw = res.bodyAsText()
        error(readableAuthError(raw))
    }

    suspend fun sendMagicLink(email: String, target: String = "member") {
        // Sends the same code request as sendOtpCode; there is no separate link request.
        sendOtpCode(email, target)
    }

    // Email one-time code sign-in: posts the code, exchanges the returned token hash
    // for a session and saves that session.
    suspend fun verifyEmailOtp(email: String, token: String, target: String): String {
        // Keeps digits only, so "12 34" becomes "1234"; input with no digits is still sent, as an
        // empty code.
        val code = token.filter { it.isDigit() }
        val verify = http.post("$baseUrl/functions/v1/mobile-login-code") {
            headers(this, auth = false)
            setBody(buildJsonObject {
                put("action", "verify")
                put("email", email.trim().lowercase())
                put("target", target.lowercase())
                put("code", code)
                put("platform", "android")
            })
        }
        val verifyRaw = verify.bodyAsText()
        if (!verify.status.isSuccess()) error(readableVerifyError(verifyRaw))

        // The success body must be a JSON object; otherwise parsing throws and the exception
        // reaches the caller.
        val verifyBody = json.parseToJsonElement(verifyRaw).jsonObject
        val tokenHash = verifyBody["token_hash"]?.jsonPrimitive?.content.orEmpty()
        val tokenType = verifyBody["type"]?.jsonPrimitive?.content ?: "email"
        // A target in the response wins over the caller's, and it is what the method returns.
        val resolvedTarget = verifyBody["target"]?.jsonPrimitive?.content ?: target
        if (tokenHash.isBlank()) {
            error("We could not complete sign-in. Please request a fresh code and try again.")
        }

        // Exchanging the hash throws on failure, so reaching the next line means a 2xx verify
        // response.
        val auth = exchangeTokenHash(tokenHash, tokenType)
        val accessToken = auth.access_token.orEmpty()
        if (accessToken.isBlank()) error(auth.error_description ?: "We could not verify that code. Please request a fresh code and try again.")
        val refreshToken = auth.refresh_token

        // Email falls back to the normalized input email, user id to the JWT sub claim.
        store.save(
            accessToken,
            refreshToken,
            auth.user?.email ?: email.trim().lowercase(),
            auth.user?.id ?: userIdFromJwt(accessToken),
        )
        return resolvedTarget
    }

    /** Verifies a token hash, trying the requested type first and then the email and magiclink types. */
    private suspend fun exchangeTokenHash(tokenHash: String, requestedType: String): AuthResponse {
        // Example: "magiclink" gives [magiclink, email]; " Email " gives [email, magiclink]; a
        // blank type gives [email, magiclink]. The list is never empty, so at least one request is
        // always made.
        val types = listOf(requestedType, "email", "magiclink")
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
            .distinct()
        var lastError = ""
        for (type in types) {
            val res = http.post("$baseUrl/auth/v1/verify") {
                headers(this, auth = false)
                setBody(buildJsonObject { put("type", type); put("token_hash", tokenHash) })
            }
            val raw = res.bodyAsText()
            // The first type that succeeds wins and later types are not tried; a body that fails
            // to decode throws rather than moving on.
            if (res.status.isSuccess()) return json.decodeFromString(AuthResponse.serializer(), raw)
            lastError = raw
        }
        // Only the body of the last failed attempt is mapped to the message.
        throw IllegalStateException(readableVerifyError(lastError))
    }

    /** Fetches the signed-in user's profile from the mobile-login-code function; null when not signed in or on failure. */
    suspend fun profileFallbackByAuthenticatedEmail(): Profile? {
        // Checks only that a token is stored; headers below may still refresh it or clear the
        // session.
        store.accessToken() ?: return null
        val res = http.post("$baseUrl/functions/v1/mobile-login-code") {
            headers(this, auth = true)
            setBody(buildJsonObject { put("action", "profile"); put("platform", "android") })
        }
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) return null
        return runCatching {
            val root = json.parseToJsonElement(raw).jsonObject
            // A missing "profile" key gives null, and a malformed profile is swallowed by
            // runCatching into null.
            root["profile"]?.let { json.decodeFromString(Profile.serializer(), it.toString()) }
        }.getOrNull()
    }

    suspend fun mobileAppData(profileId: String? = null): MobileAppData? {
        val response = http.post("$baseUrl/functions/v1/mobile-login-code") {
            headers(this)
            setBody(buildJsonObject {
                put("action", "app_data")
                put("platform", "android")
                // The profile id is sent only when non-blank, so null and "  " both omit the key.
                if (!profileId.isNullOrBlank()) put("profileId", profileId)
            })
        }
        val text = response.bodyAsText()
        // Returns null on a non-2xx status, on a body without a "data" key, or when decoding
        // fails.
        if (!response.status.isSuccess()) return null
        return runCatching {
            val root = json.parseToJsonElement(text).jsonObject
            root["data"]?.let { json.decodeFromString(MobileAppData.serializer(), it.toString()) }
        }.getOrNull()
    }

    suspend fun mobileAction(action: String, payload: JsonElement = JsonObject(emptyMap())): JsonElement {
        val response = http.post("$baseUrl/functions/v1/mobile-login-code") {
            headers(this)
            setBody(buildJsonObject {
                put("action", action)
                put("platform", "android")
                // The payload is always sent, as an empty object when none is given.
                put("payload", payload)
            })
        }
        val text = response.bodyAsText()
        // root is null whenever the body is not a JSON object, for example an array or plain text.
        val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        if (!response.status.isSuccess()) {
            // Message order: the body's "error" field, then the raw body, then a fixed fallback
            // when the body is blank.
            throw IllegalStateException(root?.get("error")?.jsonPrimitive?.content ?: text.ifBlank { "Request failed." })
        }
        // A successful HTTP status can still carry "ok": false with an error message
        if (root?.get("ok")?.jsonPrimitive?.content == "false") {
            throw IllegalStateException(root["error"]?.jsonPrimitive?.content ?: "Request failed.")
        }
        // When root is null after a 2xx status the body is parsed again as any JSON element; text
        // that is not JSON throws here.
        return root ?: json.parseToJsonElement(text)
    }


    suspend fun uploadProfilePhoto(profileId: String, imageBytes: ByteArray): String {
        // Uses the stored token directly rather than through ensureAccessToken, so no refresh or
        // expiry check happens before the upload.
        val accessToken = store.accessToken() ?: error("Please sign in again before uploading a photo.")
        // profileId is trimmed; a blank id throws before any request.
        val cleanProfileId = profileId.trim().ifBlank { error("Could not identify your profile for photo upload.") }
        // One fixed object name per profile, and x-upsert true below lets each upload replace the
        // previous photo.
        val path = "$cleanProfileId/profile.webp"
        val response = http.post("$baseUrl/storage/v1/object/profile-photos/$path") {
            header("apikey", "")
            header("Authorization", "Bearer $accessToken")
            header("x-upsert", "true")
            header("cache-control", "")
            setBody(ByteArrayContent(imageBytes, ContentType.parse("")))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) error(body.ifBlank { "Could not upload your photo." })
        return "$baseUrl/storage/v1/object/public/profile-photos/$path" + "" + System.currentTimeMillis()
    }

    suspend fun storedUserEmail(): String? = store.userEmail()
    suspend fun storedUserId(): String? = store.userId()

    /**
     * URLEncoder form-encodes spaces as "+", which is then rewritten, so "a b" becomes "a%20b"; a
     * literal "+" has already become "%2B" and is untouched.
     */
    fun encodeQueryValue(value: String): String = java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Takes the second dot-separated JWT segment and decodes it as base64url JSON. Padding
     * example: a 10-character segment gets (4 - 2) % 4 = 2 "=" signs, an 8-character one gets
     * none. Any failure along the way yields null.
     */
    private fun jwtPayload(token: String): JsonObject? = runCatching {
        val payloadPart = token.split('.').getOrNull(1).orEmpty()
        if (payloadPart.isBlank()) return null
        val padding = "=".repeat((4 - payloadPart.length % 4) % 4)
        val decoded = Base64.decode(payloadPart + padding, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        json.parseToJsonElement(String(decoded, Charsets.UTF_8)).jsonObject
    }.getOrNull()

    private fun userIdFromJwt(token: String): String? =
        jwtPayload(token)?.get("sub")?.jsonPrimitive?.content

    /**
     * exp is in seconds, so exp 100 becomes 100_000 ms.
     */
    private fun jwtExpiresAtMillis(token: String): Long? =
        jwtPayload(token)?.get("exp")?.jsonPrimitive?.content?.toLongOrNull()?.times(1000)

    private fun emailFromJwt(token: String): String? =
        jwtPayload(token)?.get("email")?.jsonPrimitive?.content?.trim()?.lowercase()

    /**
     * Branches are checked in order and the first match wins, so a body with both "rate" and "not
     * found" gets the wait message. Any body containing "anon" gets the connection message.
     */
    private fun readableAuthError(raw: String): String = when {
        raw.contains("Invalid API key", ignoreCase = true) || raw.contains("Double check", ignoreCase = true) || raw.contains("anon", ignoreCase = true) ->
            "The app could not connect to Rally Club. Please install the latest APK and try again."
        raw.contains("rate", ignoreCase = true) || raw.contains("wait", ignoreCase = true) || raw.contains("too many", ignoreCase = true) ->
            "We have sent a sign-in code recently. Please wait a minute before requesting another one."
        raw.contains("pending_review", ignoreCase = true) || raw.contains("reviewing your application", ignoreCase = true) ->
            "Hang tight, we are reviewing your application and will get back to you shortly."
        raw.contains("not linked", ignoreCase = true) || raw.contains("not found", ignoreCase = true) || raw.contains("not approved", ignoreCase = true) || raw.contains("wrong portal", ignoreCase = true) ->
            "That email is not linked to this app area. Please use the email you applied with, or contact Rally Club."
        else -> "We could not send the sign-in code just now. Please try again in a moment."
    }

    /**
     * "Invalid API key" is caught by the first branch before the "invalid" test; a body with both
     * "invalid" and "too many" gets the expired-code message.
     */
    private fun readableVerifyError(raw: String): String = when {
        raw.contains("Invalid API key", ignoreCase = true) || raw.contains("Double check", ignoreCase = true) || raw.contains("anon", ignoreCase = true) ->
            "The app could not connect to Rally Club. Please install the latest APK and try again."
        raw.contains("pending_review", ignoreCase = true) || raw.contains("reviewing your application", ignoreCase = true) ->
            "Hang tight, we are reviewing your application and will get back to you shortly."
        raw.contains("expired", ignoreCase = true) || raw.contains("invalid", ignoreCase = true) ->
            "That code is invalid or has expired. Please check the four digits or request a fresh code."
        raw.contains("rate", ignoreCase = true) || raw.contains("too many", ignoreCase = true) || raw.contains("attempt", ignoreCase = true) ->
            "There have been too many attempts. Please request a fresh code in a few minutes."
        else -> "We could not verify that code. Please request a fresh code and try again."
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun exchangeFromLink(uri: String): String {
        val parsedUri = Uri.parse(uri)
        // Fragment pairs are read first, then query parameters, so a key present in both takes the
        // query value. Fragment values are URL-decoded here; query values are decoded by Uri.
        val params = buildMap<String, String> {
            parsedUri.fragment.orEmpty().split('&').filter { it.contains('=') }.forEach {
                val parts = it.split('=', limit = 2)
                put(parts[0], URLDecoder.decode(parts[1], "UTF-8"))
            }
            parsedUri.queryParameterNames.forEach { put(it, parsedUri.getQueryParameter(it).orEmpty()) }
        }
        val requestedTarget = params["target"] ?: "member"
        val directAccessToken = params["access_token"]
        // A link that already carries an access token is saved without contacting the backend; the
        // user id comes only from the JWT.
        if (!directAccessToken.isNullOrBlank()) {
            store.save(
                directAccessToken,
                params["refresh_token"],
                params["email"] ?: emailFromJwt(directAccessToken),
                userIdFromJwt(directAccessToken)
            )
            return requestedTarget
        }
        val tokenHash = params["token_hash"]
        if (tokenHash.isNullOrBlank()) error(
            "This sign-in link could not be opened by the app. Please request a fresh sign-in email and open it on this phone."
        )
        // The link's type is tried first, defaulting to "email", with the fallbacks
        // exchangeTokenHash adds.
        val result = exchangeTokenHash(tokenHash, params["type"] ?: "email")
        val accessToken = result.access_token
        if (accessToken.isNullOrBlank()) error(result.error_description ?: "Could not verify sign-in link")
        store.save(accessToken, result.refresh_token, result.user?.email ?: emailFromJwt(accessToken), result.user?.id ?: userIdFromJwt(accessToken))
        return requestedTarget
    }

    /**
     * Being inline and reified, it decodes into whatever type the caller asks for, and it can only
     * reach public members, which is why http, json, headers and readableBackendError are public.
     * query is appended verbatim after the table name, so it must bring its own leading "?" and
     * encoding.
     */
    suspend inline fun <reified T> select(table: String, query: String = ""): T = http.prepareGet("$baseUrl/rest/v1/$table$query") {
        headers(this)
        header("Prefer", "return=representation")
    }.let { stmt ->
        val res = stmt.execute()
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw IllegalStateException(readableBackendError(raw))
        json.decodeFromString(raw)
    }

    // Maps raw backend error bodies to messages shown to the user.
    fun readableBackendError(raw: String): String {
        // Order matters: a body mentioning both "JWT" and "permission denied" gets the sign-in
        // message.
        return when {
            raw.contains("Invalid API key", ignoreCase = true) || raw.contains("Double check", ignoreCase = true) || raw.contains("anon", ignoreCase = true) ->
                "The app could not connect to Padel Match DXB. Please install the latest APK and try again."
            raw.contains("JWT", ignoreCase = true) || raw.contains("expired", ignoreCase = true) || raw.contains("unauthorized", ignoreCase = true) ->
                "Welcome back – please sign in to keep playing."
            raw.contains("permission denied", ignoreCase = true) || raw.contains("violates row-level security", ignoreCase = true) || raw.contains("42501", ignoreCase = true) ->
                "You do not have permission to do that. Please sign in again or contact Padel Match DXB."
            raw.contains("could not find", ignoreCase = true) || raw.contains("schema cache", ignoreCase = true) || raw.contains("PGRST202", ignoreCase = true) ->
                "This app action is temporarily unavailable. Please update the app or try again shortly."
            else -> "The app could not load your account just now. Please try again."
        }
    }

    /**
     * Returns the raw body on a 2xx status, so callers parse it themselves.
     */
    private suspend fun requireSuccess(res: HttpResponse): String {
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw IllegalStateException(readableBackendError(raw))
        return raw
    }

    suspend fun insert(table: String, body: JsonElement): String {
        val statement = http.preparePost("$baseUrl/rest/v1/$table") {
            headers(this)
            // return=representation asks for the written rows back, and that raw body is what
            // insert returns.
            header("Prefer", "return=representation")
            setBody(body)
        }
        return statement.execute().let { requireSuccess(it) }
    }

    suspend fun patch(table: String, query: String, body: JsonElement): String {
        val statement = http.preparePatch("$baseUrl/rest/v1/$table$query") {
            headers(this)
            header("Prefer", "return=representation")
            setBody(body)
        }
        return statement.execute().let { requireSuccess(it) }
    }

    /**
     * Any 2xx response body is discarded; failures throw with the mapped message.
     */
    suspend fun delete(table: String, query: String) {
        val res = http.delete("$baseUrl/rest/v1/$table$query") {
            headers(this)
        }
        requireSuccess(res)
    }

    /**
     * With no body given, an empty JSON object is posted.
     */
    suspend fun rpc(name: String, body: JsonElement = buildJsonObject {}): String {
        val res = http.post("$baseUrl/rest/v1/rpc/$name") {
            headers(this)
            setBody(body)
        }
        return requireSuccess(res)
    }

    suspend fun function(name: String, body: JsonElement): String {
        val res = http.post("$baseUrl/functions/v1/$name") {
            headers(this)
            setBody(body)
        }
        return requireSuccess(res)
    }

    /**
     * Failures from mobileAction are not caught here and reach the caller.
     */
    suspend fun startAnalyticsSession(isAdmin: Boolean = false): String? {
        val payload = buildJsonObject {
            put("app_surface", if (isAdmin) "android_admin" else "android_member")
            put("platform", "Android ${Build.VERSION.RELEASE}")
            put("device_type", "phone")
            // Capitalizes only the first character, so "samsung" becomes "Samsung".
            put("device_brand", Build.MANUFACTURER.orEmpty().replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() })
            put("device_model", Build.MODEL.orEmpty())
            put("browser_name", "Padel Match DXB Android app")
            put("browser_version", Build.VERSION.SDK_INT.toString())
            put("user_agent", "Android app; manufacturer=${Build.MANUFACTURER}; brand=${Build.BRAND}; model=${Build.MODEL}; sdk=${Build.VERSION.SDK_INT}")
        }
        val data = mobileAction("analytics_start", payload).jsonObject
        val sessionId = data["sessionId"]?.jsonPrimitive?.content.orEmpty()
        // Only a non-blank id is stored; a response without one returns null and leaves the stored
        // id unchanged.
        if (sessionId.isNotBlank()) store.saveAnalyticsSessionId(sessionId)
        return sessionId.takeIf { it.isNotBlank() }
    }


    /** Pings analytics_heartbeat with the cached session id (silent no-op if none). */
    suspend fun heartbeatAnalyticsSession() {
        // Without a stored id no request is made; request failures are thrown from mobileAction,
        // not swallowed.
        val sessionId = store.analyticsSessionId() ?: return
        mobileAction("analytics_heartbeat", buildJsonObject { put("sessionId", sessionId) })
    }

    /** Marks the analytics session ended and clears the cached id. Silent on failure. */
    suspend fun endAnalyticsSession(endedBy: String = "logout") {
        val sessionId = store.analyticsSessionId() ?: return
        runCatching {
            mobileAction(
                "analytics_end",
                buildJsonObject {
                    put("sessionId", sessionId)
                    put("ended_by", endedBy)
                }
            )
        }
        // Runs whether or not the end request succeeded, overwriting the stored id with an empty
        // string.
        store.saveAnalyticsSessionId("")
    }

    suspend fun signOut() {
        // Runs before the store is cleared because ending the session needs the stored analytics
        // id and access token; its failure never stops sign-out.
        runCatching { endAnalyticsSession("logout") }
        store.clear()
    }
}

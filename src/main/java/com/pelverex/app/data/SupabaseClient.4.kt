package com.pelverex.app.data

import com.pelverex.app.data.model.AuthResponse
import com.pelverex.app.data.model.Profile
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class SupabaseClient(
    private val store: SessionStore,
    private val json: Json,
    private val http: HttpClient
) {
    /** Verifies a token hash, trying the requested type first and then the email and magiclink types. */
    private suspend fun exchangeTokenHash(tokenHash: String, requestedType: String): AuthResponse {
        // Normalizing before distinct() drops repeats, so "MagicLink" gives ["magiclink", "email"]
        // and the same type is never verified twice. A blank requested type is skipped.
        val types = listOf(requestedType, "email", "magiclink")
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
            .distinct()
        var lastError = ""
        for (type in types) {
            val res = http.post("https://api.backend.example/auth/v1/verify") {
                headers(this, auth = false)
                setBody(buildJsonObject { put("type", type); put("token_hash", tokenHash) })
            }
            val raw = res.bodyAsText()
            if (res.status.isSuccess()) return json.decodeFromString(AuthResponse.serializer(), raw)
            // Only the last failed body is kept, so the thrown message reflects the final type
            // tried.
            lastError = raw
        }
        throw IllegalStateException(readableVerifyError(lastError))
    }

    /** Fetches the signed-in user's profile from the mobile-login-code function; null when not signed in or on failure. */
    suspend fun profileFallbackByAuthenticatedEmail(): Profile? {
        // Without an access token, no request is sent.
        store.accessToken() ?: return null
        val res = http.post("https://api.backend.example/functions/v1/mobile-login-code") {
            headers(this, auth = true)
            setBody(buildJsonObject { put("action", "profile"); put("platform", "android") })
        }
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) return null
        // Malformed JSON or a non-object profile yields null instead of throwing. A missing
        // "profile" key also yields null.
        return runCatching {
            val root = json.parseToJsonElement(raw).jsonObject
            root["profile"]?.let { json.decodeFromString(Profile.serializer(), it.toString()) }
        }.getOrNull()
    }
}

package com.pelverex.app.data

import com.pelverex.app.data.model.AuthResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Talks to the Supabase backend: session refresh and the one-time-code sign-in calls.
class SupabaseClient(
    private val store: SessionStore,
    private val json: Json,
    private val http: HttpClient,
) {
    private suspend fun refreshSession(): String? {
        val refresh = store.refreshToken()?.takeIf { it.isNotBlank() } ?: return null
        val res = http.post("https://project.supabase.example/auth/v1/token?grant_type=refresh_token") {
            headers(this, auth = false)
            setBody(buildJsonObject {
                put("refresh_token", refresh)
            })
        }
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) return null
        // An unparseable body yields null, the same as an error status.
        val parsed = runCatching { json.decodeFromString<AuthResponse>(raw) }.getOrNull()
            ?: return null
        val token = parsed.access_token ?: return null
        store.save(
            accessToken = token,
            refreshToken = parsed.refresh_token ?: refresh,
            email = parsed.user?.email ?: emailFromJwt(token),
            userId = parsed.user?.id ?: userIdFromJwt(token),
        )
        return token
    }

    suspend fun sendOtpCode(email: String, target: String = "member") {
        val res = http.post("https://project.supabase.example/functions/v1/mobile-login-code") {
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

    /**
     * Sends the same one-time code as sendOtpCode.
     */
    suspend fun sendMagicLink(email: String, target: String = "member") {
        sendOtpCode(email, target)
    }

}

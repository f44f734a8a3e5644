package com.pelverex.app.data

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupabaseClient(context: Context) {

    private val store = SessionStore(context)

    // ignoreUnknownKeys lets the app read server rows that carry extra columns.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val http = HttpClient(CIO)

    // Email one-time code sign-in: posts the code, exchanges the returned token hash
    // for a session and saves that session.
    suspend fun verifyEmailOtp(email: String, token: String, target: String): String {
        // Only digits are sent, so a pasted code like "123 456" or "123-456" becomes "123456".
        val code = token.filter { it.isDigit() }
        val verify = http.post("https://supabase-project.example/functions/v1/mobile-login-code") {
            this@SupabaseClient.headers(this, false)
            setBody(buildJsonObject {
                put("action", "verify")
                put("email", email.trim().lowercase())
                put("target", target.lowercase())
                put("code", code)
                put("platform", "android")
            })
        }
        // The body is read before the status check so a failed response can still supply its error
        // text.
        val verifyRaw = verify.bodyAsText()
        if (!verify.status.isSuccess()) error(readableVerifyError(verifyRaw))

        val verifyBody = json.parseToJsonElement(verifyRaw).jsonObject
        val tokenHash = verifyBody["token_hash"]?.jsonPrimitive?.content.orEmpty()
        // A missing type falls back to "email", and a missing target falls back to the caller's
        // target.
        val tokenType = verifyBody["type"]?.jsonPrimitive?.content ?: "email"
        val resolvedTarget = verifyBody["target"]?.jsonPrimitive?.content ?: target
        if (tokenHash.isBlank()) {
            error("We could not complete sign-in. Please request a fresh code and try again.")
        }

        val auth = exchangeTokenHash(tokenHash, tokenType)
        val accessToken = auth.access_token.orEmpty()
        if (accessToken.isBlank()) error(auth.error_description ?: "We could not verify that code. Please request a fresh code and try again.")
        val refreshToken = auth.refresh_token

        // When the response has no user, the saved email is the trimmed, lowercased input and the
        // id is read from the access token.
        store.save(
            accessToken,
            refreshToken,
            auth.user?.email ?: email.trim().lowercase(),
            auth.user?.id ?: userIdFromJwt(accessToken),
        )
        return resolvedTarget
    }

}

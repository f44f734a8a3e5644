package com.pelverex.app.data

import android.content.Context
import android.net.Uri
import android.util.Base64
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.ByteArrayContent
import io.ktor.serialization.kotlinx.json.json
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SupabaseClient(context: Context) {
    private val store = SessionStore(context)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val http = HttpClient(OkHttp) { install(ContentNegotiation) { json(json) } }

    suspend fun uploadProfilePhoto(profileId: String, imageBytes: ByteArray): String {
        val accessToken = store.accessToken() ?: error("Please sign in again before uploading a photo.")
        val cleanProfileId = profileId.trim().ifBlank { error("Could not identify your profile for photo upload.") }
        val path = "$cleanProfileId/profile.webp"
        val response = http.post("https://project.example/storage/v1/object/profile-photos/$path") {
            header("apikey", "")
            header("Authorization", "Bearer $accessToken")
            header("x-upsert", "true")
            header("cache-control", "")
            setBody(ByteArrayContent(imageBytes, ContentType.parse("")))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) error(body.ifBlank { "Could not upload your photo." })
        return "https://project.example/storage/v1/object/public/profile-photos/$path" + "" + System.currentTimeMillis()
    }

    suspend fun storedUserEmail(): String? = store.userEmail()
    suspend fun storedUserId(): String? = store.userId()

    fun encodeQueryValue(value: String): String = java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun jwtPayload(token: String): JsonObject? = runCatching {
        val payloadPart = token.split('.').getOrNull(1).orEmpty()
        if (payloadPart.isBlank()) return null
        val padding = "=".repeat((4 - payloadPart.length % 4) % 4)
        val decoded = Base64.decode(payloadPart + padding, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        json.parseToJsonElement(String(decoded, Charsets.UTF_8)).jsonObject
    }.getOrNull()

    private fun userIdFromJwt(token: String): String? =
        jwtPayload(token)?.get("sub")?.jsonPrimitive?.content

    private fun jwtExpiresAtMillis(token: String): Long? =
        jwtPayload(token)?.get("exp")?.jsonPrimitive?.content?.toLongOrNull()?.times(1000)

    private fun emailFromJwt(token: String): String? =
        jwtPayload(token)?.get("email")?.jsonPrimitive?.content?.trim()?.lowercase()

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
        val params = buildMap<String, String> {
            parsedUri.fragment.orEmpty().split('&').filter { it.contains('=') }.forEach {
                val parts = it.split('=', limit = 2)
                put(parts[0], URLDecoder.decode(parts[1], "UTF-8"))
            }
            parsedUri.queryParameterNames.forEach { put(it, parsedUri.getQueryParameter(it).orEmpty()) }
        }
        val requestedTarget = params["target"] ?: "member"
        val directAccessToken = params["access_token"]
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
        val result = exchangeTokenHash(tokenHash, params["type"] ?: "email")
        val accessToken = result.access_token
        if (accessToken.isNullOrBlank()) error(result.error_description ?: "Could not verify sign-in link")
        store.save(accessToken, result.refresh_token, result.user?.email ?: emailFromJwt(accessToken), result.user?.id ?: userIdFromJwt(accessToken))
        return requestedTarget
    }

}

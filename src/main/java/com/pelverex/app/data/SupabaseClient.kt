package com.pelverex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class SupabaseClient(private val store: SessionStore) {

    // Lenient decoding; nulls and default values are left out of request bodies.
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }

    val http: HttpClient = HttpClient(Android) {
        install(ContentNegotiation) { json(this@SupabaseClient.json) }
    }

    suspend fun HttpRequestBuilder.headers(auth: Boolean = true) {
        header("apikey", "YOUR_SUPABASE_ANON_KEY")
        header(HttpHeaders.ContentType, "application/json")
        // With no usable token, the request goes out with the apikey header only.
        if (auth) ensureAccessToken()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /** Current `Authorization: Bearer` JWT (refreshed if needed). */
    suspend fun activeAccessToken(): String? = ensureAccessToken()

    // --- token lifecycle ----------------------------------------------------

    private suspend fun ensureAccessToken(): String? {
        // Without a stored access token, no refresh is attempted.
        val access = store.accessToken() ?: return null

        val nowMs = System.currentTimeMillis()
        val storedExpiresAt = store.sessionExpiresAtMillis()
        // Hard signout once the device-side absolute expiry is reached.
        if (storedExpiresAt > 0L && nowMs > storedExpiresAt) {
            store.clear(); return null
        }
        // No device-side expiry stored yet: save the session again to backfill it.
        if (storedExpiresAt == 0L) {
            store.save(
                access,
                refresh = store.refreshToken(),
                email = store.userEmail(),
                userId = store.userId(),
            )
        }
        // If the JWT expiry cannot be read, the token is returned as-is and never refreshed.
        val expMs = jwtExpiresAtMillis(access) ?: return access
        // Refresh 5 minutes before JWT expiry
        if (expMs - nowMs > 300_000L) return access

        // Example: with 4 minutes left this refreshes; with 10 minutes left it returned above. The
        // fallback re-reads the clock because the refresh call takes time.
        val refreshed = refreshSession()
        if (refreshed != null) return refreshed
        // Refresh failed: if the cached access token is still valid, keep it.
        if (expMs > System.currentTimeMillis()) return access

        // Refresh failed and the JWT has already expired, so the session is dropped.
        store.clear()
        return null
    }

}

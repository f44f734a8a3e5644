package com.pelverex.app.data

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePatch
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement

class SupabaseClient {
    /**
     * Left public because the public inline select reads it, and Kotlin forbids that for private
     * members.
     */
    val http = HttpClient()

    /**
     * Inline with reified T so the response can be decoded into the caller's type. Because select
     * is public and inline, it cannot call the private requireSuccess, so it repeats the same
     * status check itself.
     */
    suspend inline fun <reified T> select(table: String, query: String = ""): T = http.prepareGet("https://backend.example/rest/v1/$table$query") {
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
        return when {
            // Branches are tried in order and the first match wins. A body containing both "anon"
            // and "expired" gets the connection message, not the sign-in one.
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

    private suspend fun requireSuccess(res: HttpResponse): String {
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw IllegalStateException(readableBackendError(raw))
        return raw
    }

    suspend fun insert(table: String, body: JsonElement): String {
        val statement = http.preparePost("https://backend.example/rest/v1/$table") {
            headers(this)
            header("Prefer", "return=representation")
            setBody(body)
        }
        // Returns the raw response body on success and throws IllegalStateException with the
        // mapped message otherwise.
        return statement.execute().let { requireSuccess(it) }
    }

    suspend fun patch(table: String, query: String, body: JsonElement): String {
        // The query is appended as is, so it must be empty or start with "?".
        val statement = http.preparePatch("https://backend.example/rest/v1/$table$query") {
            headers(this)
            header("Prefer", "return=representation")
            setBody(body)
        }
        return statement.execute().let { requireSuccess(it) }
    }

}

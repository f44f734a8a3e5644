package com.pelverex.app.data

import android.os.Build
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// This file shows part of the class SupabaseClient: REST table deletes, RPC and
// function calls, and the start of an analytics session. The members below are
// declared in other parts of the class.
//
// suspend fun headers(builder: HttpRequestBuilder, admin: Boolean = false)
// suspend fun mobileAction(action: String, payload: JsonElement): JsonElement
// private suspend fun requireSuccess(res: HttpResponse): String
class SupabaseClient(
    private val store: SessionStore,
    private val http: HttpClient
) {
    suspend fun delete(table: String, query: String) {
        // The query is appended verbatim after the table name, so the caller must supply its own
        // leading "?".
        val res = http.delete("https://project-ref.supabase.example/rest/v1/$table$query") {
            headers(this)
        }
        requireSuccess(res)
    }

    /**
     * The default empty object lets functions without arguments be called with no body.
     */
    suspend fun rpc(name: String, body: JsonElement = buildJsonObject {}): String {
        val res = http.post("https://project-ref.supabase.example/rest/v1/rpc/$name") {
            headers(this)
            setBody(body)
        }
        return requireSuccess(res)
    }

    suspend fun function(name: String, body: JsonElement): String {
        val res = http.post("https://project-ref.supabase.example/functions/v1/$name") {
            headers(this)
            setBody(body)
        }
        return requireSuccess(res)
    }

    suspend fun startAnalyticsSession(isAdmin: Boolean = false): String? {
        val payload = buildJsonObject {
            put("app_surface", if (isAdmin) "android_admin" else "android_member")
            put("platform", "Android ${Build.VERSION.RELEASE}")
            put("device_type", "phone")
            // Only the first letter is title-cased, so "samsung" becomes "Samsung". A null
            // manufacturer becomes an empty string.
            put("device_brand", Build.MANUFACTURER.orEmpty().replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() })
            put("device_model", Build.MODEL.orEmpty())
            put("browser_name", "Padel Match DXB Android app")
            put("browser_version", Build.VERSION.SDK_INT.toString())
            put("user_agent", "Android app; manufacturer=${Build.MANUFACTURER}; brand=${Build.BRAND}; model=${Build.MODEL}; sdk=${Build.VERSION.SDK_INT}")
        }
        // jsonObject throws if the action's result is not a JSON object.
        val data = mobileAction("analytics_start", payload).jsonObject
        val sessionId = data["sessionId"]?.jsonPrimitive?.content.orEmpty()
        // A missing or blank sessionId returns null and leaves the stored id untouched, so an
        // older saved id stays in place.
        if (sessionId.isNotBlank()) store.saveAnalyticsSessionId(sessionId)
        return sessionId.takeIf { it.isNotBlank() }
    }
}

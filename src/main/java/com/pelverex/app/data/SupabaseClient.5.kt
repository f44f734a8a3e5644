package com.pelverex.app.data

import com.pelverex.app.data.model.MobileAppData
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupabaseClient(
    private val json: Json,
    private val http: HttpClient,
) {
    /**
     * Returns null on a non-2xx status, a missing "data" field, or a body that fails to parse or
     * decode. A null or blank profileId is left out of the request.
     */
    suspend fun mobileAppData(profileId: String? = null): MobileAppData? {
        val response = http.post("https://padel-backend.example/functions/v1/mobile-login-code") {
            this@SupabaseClient.headers(this, true)
            setBody(buildJsonObject {
                put("action", "app_data")
                put("platform", "android")
                if (!profileId.isNullOrBlank()) put("profileId", profileId)
            })
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) return null
        // Any parse or decode failure becomes null, the same result as no data.
        return runCatching {
            val root = json.parseToJsonElement(text).jsonObject
            root["data"]?.let { json.decodeFromString(MobileAppData.serializer(), it.toString()) }
        }.getOrNull()
    }

    suspend fun mobileAction(action: String, payload: JsonElement = JsonObject(emptyMap())): JsonElement {
        val response = http.post("https://padel-backend.example/functions/v1/mobile-login-code") {
            this@SupabaseClient.headers(this, true)
            setBody(buildJsonObject {
                put("action", action)
                put("platform", "android")
                put("payload", payload)
            })
        }
        val text = response.bodyAsText()
        // Null when the body is not a JSON object. It is then used only to pick an error message.
        val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        if (!response.status.isSuccess()) {
            // Message order is the "error" field, then the raw body, then "Request failed." for a
            // blank body.
            throw IllegalStateException(root?.get("error")?.jsonPrimitive?.content ?: text.ifBlank { "Request failed." })
        }
        // A successful HTTP status can still carry "ok": false with an error message
        if (root?.get("ok")?.jsonPrimitive?.content == "false") {
            throw IllegalStateException(root["error"]?.jsonPrimitive?.content ?: "Request failed.")
        }
        // A non-object body such as an array is parsed again and returned. Text that is not JSON
        // throws here.
        return root ?: json.parseToJsonElement(text)
    }

}

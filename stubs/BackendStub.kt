/*
 * Stand-in for the app's backend, a Supabase-style server (auth, REST tables, RPC functions, storage and the
 * `mobile-login-code` edge function with its sign-in service), which cannot be had here. It serves exactly the calls
 * the app makes, on in-memory tables loaded from stubs/seed.json, and "emails" sign-in codes and links by printing
 * them. Start it in-process with BackendStub().start(), or on its own with main (it prints its URL); the app reaches
 * it through the system property pelverex.backend.url.
 */
package com.pelverex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class BackendStub(seed: File = File("stubs/seed.json")) {
    private class Fail(val status: Int, val body: JsonObject) : Exception()

    val tables: MutableMap<String, MutableList<JsonObject>> =
        Json.parseToJsonElement(seed.readText()).jsonObject.mapValuesTo(mutableMapOf<String, MutableList<JsonObject>>()) { (_, rows) ->
            rows.jsonArray.mapTo(mutableListOf()) { it.jsonObject }
        }
    val photos = mutableMapOf<String, ByteArray>()

    /** Actions, functions and tables that answer as a backend that has not deployed them yet. */
    val missing = mutableSetOf<String>()

    /** Lifetime of the access tokens it issues. */
    var tokenSeconds = 3600L
    var log: (String) -> Unit = ::println

    private val codes = mutableMapOf<String, String>() // email -> four-digit code
    private val hashes = mutableMapOf<String, Pair<String, String>>() // token hash -> (user id, type)
    private val accessTokens = mutableMapOf<String, String>() // access token -> user id
    private val refreshTokens = mutableMapOf<String, String>() // refresh token -> user id
    private lateinit var server: HttpServer

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(port: Int = 0): BackendStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, out) = try {
            200 to route(ex)
        } catch (f: Fail) {
            f.status to f.body
        } catch (e: Exception) {
            400 to buildJsonObject { put("error", e.toString()); put("message", e.toString()) }
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement {
        val path = ex.requestURI.rawPath
        val raw = ex.requestBody.readBytes()
        // Only the Authorization header is read. Supabase's API gateway also requires an apikey
        // header on every request, which this stub never checks.
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val body = if (path.startsWith("/storage/") || raw.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(String(raw))
        val method = ex.requestMethod
        return when {
            path == "/functions/v1/mobile-login-code" -> loginCode(body.jsonObject, bearer)
            path.startsWith("/functions/v1/") -> fail(404, "error", "Function not found")
            path == "/auth/v1/verify" -> verifyHash(body.jsonObject)
            // The grant_type query parameter is ignored here and any body is treated as a refresh.
            // Supabase's auth server refuses a token request that has no supported grant_type.
            path == "/auth/v1/token" -> refresh(body.jsonObject)
            path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), body.jsonObject, bearer)
            path.startsWith("/rest/v1/") -> rest(method, path.removePrefix("/rest/v1/"), params(ex.requestURI.rawQuery), body, bearer)
            path.startsWith("/storage/v1/object/profile-photos/") -> {
                user(bearer)
                val key = path.removePrefix("/storage/v1/object/")
                // An upload to an existing key silently replaces the stored bytes. Supabase
                // Storage refuses such an upload unless upsert is requested.
                photos[key] = raw
                buildJsonObject { put("Key", key) }
            }
            else -> fail(404, "message", "Not found")
        }
    }

    // --- sign-in -----------------------------------------------------------------------------------

    private fun issueSession(userId: String): JsonObject {
        val email = profile(userId)?.s("email")
        val claims = buildJsonObject {
            put("sub", userId); put("email", email); put("exp", Instant.now().epochSecond + tokenSeconds)
            put("session_id", UUID.randomUUID().toString())
        }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // The token is unsigned, with alg none and a literal stub signature. Supabase signs its
        // access tokens, so only the claims here resemble the real ones.
        val access = "${b64.encodeToString("{\"alg\":\"none\"}".toByteArray())}.${b64.encodeToString(claims.toString().toByteArray())}.stub"
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = userId
        refreshTokens[refresh] = userId
        // Supabase's token response also carries expires_in and expires_at. This one does not, so
        // the app must take expiry from the token's exp claim or keep its own.
        return buildJsonObject {
            put("access_token", access); put("refresh_token", refresh); put("token_type", "bearer")
            put("user", buildJsonObject { put("id", userId); put("email", email) })
        }
    }

    private fun verifyHash(body: JsonObject): JsonElement {
        val hash = body.s("token_hash").orEmpty()
        val entry = hashes[hash]
        if (entry == null || entry.second != body.s("type")) fail(403, "error_description", "Token has expired or is invalid")
        hashes.remove(hash)
        return issueSession(entry.first)
    }

    private fun refresh(body: JsonObject): JsonElement {
        val userId = refreshTokens.remove(body.s("refresh_token").orEmpty())
            ?: fail(400, "error_description", "Invalid Refresh Token: Refresh Token Not Found")
        return issueSession(userId)
    }

    /** The signed-in profile; an unknown or expired token is refused. */
    private fun user(bearer: String?): JsonObject {
        val userId = bearer?.let { accessTokens[it] }
        val exp = if (userId == null) null else bearer.split('.')[1]
            .let { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(it))).jsonObject.s("exp")?.toLong() }
        if (userId == null || exp == null || exp < Instant.now().epochSecond) {
            throw Fail(401, buildJsonObject { put("code", "PGRST301"); put("message", "JWT expired"); put("error", "JWT expired") })
        }
        return profile(userId) ?: fail(401, "error", "JWT expired")
    }

    private fun loginCode(body: JsonObject, bearer: String?): JsonElement {
        val action = body.s("action").orEmpty()
        if (action in missing) fail(400, "error", "Invalid action")
        return when (action) {
            "send" -> {
                val email = body.s("email").orEmpty().trim().lowercase()
                val target = body.s("target") ?: "member"
                val p = rows("profiles").firstOrNull { it.s("email") == email } ?: fail(400, "error", "Email not linked")
                if (!approved(p)) fail(400, "error", "pending_review")
                if ((target == "club") != isClub(p)) fail(400, "error", "wrong portal")
                val code = (1000..9999).random().toString()
                codes[email] = code
                val hash = UUID.randomUUID().toString()
                hashes[hash] = p.s("id")!! to "magiclink"
                log("Sign-in code for $email: $code")
                log("Sign-in link for $email: pelverex://login?token_hash=$hash&type=magiclink&target=$target")
                ok()
            }
            "verify" -> {
                val email = body.s("email").orEmpty().trim().lowercase()
                if (codes[email] == null || codes[email] != body.s("code")) fail(400, "error", "Invalid or expired code")
                codes.remove(email)
                val p = rows("profiles").first { it.s("email") == email }
                val hash = UUID.randomUUID().toString()
                hashes[hash] = p.s("id")!! to "email"
                buildJsonObject { put("token_hash", hash); put("type", "email"); put("target", if (isClub(p)) "club" else "member") }
            }
            "submit_application" -> {
                val a = body["payload"]!!.jsonObject
                val email = a.s("email").orEmpty()
                if (rows("profiles").any { it.s("email") == email }) fail(400, "error", "An application for that email already exists.")
                insert("profiles", JsonObject(a + mapOf("status" to JsonPrimitive("pending"), "user_type" to JsonPrimitive("member"))))
                ok()
            }
            else -> memberAction(action, body["payload"]?.jsonObject ?: JsonObject(emptyMap()), user(bearer))
        }
    }

    // --- the signed-in member's actions ------------------------------------------------------------

    private fun memberAction(action: String, p: JsonObject, me: JsonObject): JsonElement {
        val uid = me.s("id")!!
        when (action) {
            "profile" -> return buildJsonObject { put("profile", me) }
            "app_data" -> return buildJsonObject { put("data", appData(me)) }
            "post_match" -> insert("matches", matchRow(p) + mapOf("poster_id" to JsonPrimitive(uid), "status" to JsonPrimitive("open")))
            "update_match" -> updateOwn("matches", p.s("matchId"), "poster_id", uid, matchRow(p), "Game not found.")
            "delete_match" -> {
                updateOwn("matches", p.s("matchId"), "poster_id", uid, emptyMap(), "Game not found.")
                rows("matches").removeAll { it.s("id") == p.s("matchId") }
                rows("match_joins").removeAll { it.s("match_id") == p.s("matchId") }
            }
            "request_match_join" -> {
                val match = rows("matches").firstOrNull { it.s("id") == p.s("matchId") && it.s("status") == "open" }
                    ?: fail(400, "error", "Game not found.")
                rows("match_joins").removeAll { it.s("match_id") == match.s("id") && it.s("user_id") == uid }
                insert("match_joins", buildJsonObject {
                    put("match_id", match.s("id")); put("user_id", uid); put("message", p.s("message"))
                    put("join_status", if (p.s("approvalRequired") == "false") "approved" else "pending")
                    put("joined_at", Instant.now().toString())
                })
            }
            "decide_match_join" -> {
                updateOwn("matches", p.s("matchId"), "poster_id", uid, emptyMap(), "Game not found.")
                val i = rows("match_joins").indexOfFirst { it.s("match_id") == p.s("matchId") && it.s("user_id") == p.s("userId") }
                if (i < 0) fail(400, "error", "Join request not found.")
                rows("match_joins")[i] = JsonObject(rows("match_joins")[i] + mapOf(
                    "join_status" to p["decision"]!!, "decided_at" to JsonPrimitive(Instant.now().toString()), "decided_by" to JsonPrimitive(uid),
                ))
            }
            "request_intro" -> insert("intro_requests", buildJsonObject {
                put("requester_id", uid); put("requested_id", member(p.s("requestedId"))); put("context_note", p.s("contextNote")); put("status", "pending")
            })
            "send_message" -> insert("member_messages", buildJsonObject {
                put("sender_id", uid); put("recipient_id", member(p.s("recipientId"))); put("body", p.s("body")); put("body_format", "text")
            })
            "send_game_invite" -> insert("member_game_invites", buildJsonObject {
                put("inviter_id", uid); put("invitee_id", member(p.s("inviteeId"))); put("play_date", p.s("playDate")); put("note", p.s("note")); put("status", "pending")
            })
            "delete_inbox_items" -> {
                fun drop(table: String, key: String, a: String, b: String) {
                    val ids = p[key]!!.jsonArray.map { (it as JsonPrimitive).content }.toSet()
                    rows(table).removeAll { it.s("id") in ids && (it.s(a) == uid || it.s(b) == uid) }
                }
                drop("member_messages", "messageIds", "sender_id", "recipient_id")
                drop("intro_requests", "introIds", "requester_id", "requested_id")
                drop("member_game_invites", "inviteIds", "inviter_id", "invitee_id")
            }
            "save_club" -> {
                val current = rows("clubs").firstOrNull { it.s("owner_id") == uid }
                if (current == null) insert("clubs", JsonObject(p + mapOf("owner_id" to JsonPrimitive(uid))))
                else updateOwn("clubs", current.s("id"), "owner_id", uid, p - "id", "Club not found.")
            }
            "update_profile" -> updateOwn("profiles", uid, "id", uid, p, "Profile not found.")
            "save_preferences" -> updateOwn("profiles", uid, "id", uid, mapOf("preferences" to p), "Profile not found.")
            "submit_availability" -> insert("availability_requests", availabilityRow(p) + mapOf("user_id" to JsonPrimitive(uid), "status" to JsonPrimitive("open")))
            "update_availability" -> updateOwn("availability_requests", p.s("requestId"), "user_id", uid, availabilityRow(p), "Match request not found.")
            "delete_availability" -> {
                updateOwn("availability_requests", p.s("requestId"), "user_id", uid, emptyMap(), "Match request not found.")
                rows("availability_requests").removeAll { it.s("id") == p.s("requestId") }
            }
            "analytics_start" -> {
                val row = insert("analytics_sessions", JsonObject(p + mapOf("user_id" to JsonPrimitive(uid), "last_seen_at" to JsonPrimitive(Instant.now().toString()))))
                return buildJsonObject { put("ok", true); put("sessionId", row.s("id")) }
            }
            "analytics_heartbeat" -> updateOwn("analytics_sessions", p.s("sessionId"), "user_id", uid, mapOf("last_seen_at" to JsonPrimitive(Instant.now().toString())), "Session not found.")
            "analytics_end" -> updateOwn("analytics_sessions", p.s("sessionId"), "user_id", uid, mapOf("ended_at" to JsonPrimitive(Instant.now().toString()), "ended_by" to p["ended_by"]!!), "Session not found.")
            else -> fail(400, "error", "Invalid action")
        }
        return ok()
    }

    private fun matchRow(p: JsonObject): Map<String, JsonElement> = mapOf(
        "pool_id" to p["poolId"], "post_type" to p["postType"], "players_needed" to p["playersNeeded"], "title" to p["title"],
        "club_name" to p["clubName"], "area" to p["area"], "play_date" to p["playDate"], "play_time" to p["playTime"],
        "format" to p["format"], "level" to p["level"], "price_per_person" to p["pricePerPerson"], "notes" to p["notes"],
        "approval_required" to p["approvalRequired"],
    ).filterValues { it != null }.mapValues { it.value!! }

    private fun availabilityRow(p: JsonObject): Map<String, JsonElement> = mapOf(
        "pool_id" to p["poolId"]!!, "date_from" to p["dateFrom"]!!, "date_to" to p["dateTo"]!!,
        "needed_players" to p["playersNeeded"]!!, "notes" to p["notes"]!!,
    )

    private fun appData(me: JsonObject): JsonObject {
        val uid = me.s("id")
        val poolIds = me["pool_ids"]?.jsonArray?.map { (it as JsonPrimitive).content }.orEmpty()
        fun mine(table: String, vararg keys: String) = rows(table).filter { row -> keys.any { row.s(it) == uid } }
        fun withPeople(rows: List<JsonObject>, vararg roles: String) =
            JsonArray(rows.map { row -> JsonObject(row + roles.associateWith { profile(row.s("${it}_id")) ?: JsonNull }) })
        return buildJsonObject {
            put("profile", me)
            rows("clubs").firstOrNull { it.s("owner_id") == uid }?.let { put("club", it) }
            put("pools", JsonArray(activePools().filter { it.s("id") in poolIds }))
            put("matches", JsonArray(rows("matches").filter { it.s("pool_id") in poolIds && it.s("status") == "open" }
                .map { JsonObject(it + ("match_joins" to embed("match_joins", it))) }))
            put("members", JsonArray(rows("profiles").filter { p ->
                p.s("id") != uid && approved(p) && p["pool_ids"]?.jsonArray?.any { (it as JsonPrimitive).content in poolIds } == true
            }))
            put("events", JsonArray(rows("events").filter { it.s("is_published") == "true" }))
            put("proposals", JsonArray(mine("match_proposal_players", "user_id").filter { it.s("status") == "pending" }
                .map { JsonObject(it + ("match_proposals" to embed("match_proposals", it))) }))
            put("availabilityRequests", JsonArray(mine("availability_requests", "user_id")))
            put("messages", withPeople(mine("member_messages", "sender_id", "recipient_id"), "sender", "recipient"))
            put("gameInvites", withPeople(mine("member_game_invites", "inviter_id", "invitee_id"), "inviter", "invitee"))
            put("introRequests", withPeople(mine("intro_requests", "requester_id", "requested_id"), "requester", "requested"))
            put("upgradeRequests", JsonArray(mine("upgrade_requests", "user_id")))
        }
    }

    // --- REST tables and RPC -----------------------------------------------------------------------

    private fun rpc(name: String, body: JsonObject, bearer: String?): JsonElement {
        val notFound = "Could not find the function public.$name in the schema cache"
        if (name in missing) throw Fail(404, buildJsonObject { put("code", "PGRST202"); put("message", notFound) })
        val uid = user(bearer).s("id")
        return when (name) {
            "register_event_interest" -> {
                val event = rows("events").firstOrNull { it.s("id") == body.s("p_event_id") } ?: fail(400, "message", "Event not found")
                rows("event_registrations").removeAll { it.s("event_id") == event.s("id") && it.s("user_id") == uid }
                insert("event_registrations", buildJsonObject { put("event_id", event.s("id")); put("user_id", uid); put("status", "interested") })
            }
            "request_membership_upgrade" -> insert("upgrade_requests", buildJsonObject {
                put("user_id", uid); put("requested_tier", body.s("p_requested_tier")); put("note", body.s("p_note")); put("status", "pending")
            })
            else -> throw Fail(404, buildJsonObject { put("code", "PGRST202"); put("message", notFound) })
        }
    }

    private fun rest(method: String, table: String, query: List<Pair<String, String>>, body: JsonElement, bearer: String?): JsonElement {
        val source = when {
            table in missing || (table != "pools_member_view" && table !in tables) ->
                throw Fail(404, buildJsonObject { put("code", "PGRST205"); put("message", "Could not find the table 'public.$table' in the schema cache") })
            table == "pools_member_view" -> if (method == "GET") activePools().toMutableList() else fail(405, "message", "Views are read-only")
            else -> rows(table)
        }
        val uid = if (bearer != null || method != "GET") user(bearer).s("id") else null
        val filters = query.filter { it.first !in setOf("select", "order", "limit") }
        val hits = source.filter { row -> filters.all { (col, cond) -> matches(row, col, cond) } }
        // Every method answers 200 with the affected rows whatever Prefer header is sent.
        // PostgREST by default answers POST with 201 and PATCH or DELETE with 204 and no body
        // unless return=representation is asked for.
        return when (method) {
            "GET" -> {
                var out = hits
                // Only a trailing .desc is recognised. PostgREST also accepts nullsfirst or
                // nullslast after the direction, which here would leave the column sorted
                // ascending.
                query.filter { it.first == "order" }.reversed().forEach { (_, o) ->
                    val col = o.substringBefore('.')
                    val cmp = Comparator<JsonObject> { a, b -> compareCells(a.s(col), b.s(col)) }
                    out = out.sortedWith(if (o.endsWith(".desc")) cmp.reversed() else cmp)
                }
                query.firstOrNull { it.first == "limit" }?.let { out = out.take(it.second.toInt()) }
                val select = query.firstOrNull { it.first == "select" }?.second ?: "*"
                JsonArray(out.map { project(it, select) })
            }
            "POST" -> {
                val items = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
                JsonArray(items.map { insert(table, if ("user_id" in it) it else JsonObject(it + ("user_id" to JsonPrimitive(uid)))) })
            }
            "PATCH" -> JsonArray(hits.map { row ->
                JsonObject(row + body.jsonObject).also { source[source.indexOf(row)] = it }
            })
            "DELETE" -> JsonArray(hits.also { source.removeAll(it) })
            else -> fail(405, "message", "Method not allowed")
        }
    }

    private fun matches(row: JsonObject, col: String, cond: String): Boolean {
        val value = row.s(col)
        // Only eq, in and gte filters are understood and anything else is answered 400. PostgREST
        // supports many more operators, such as neq, lt, like and is.
        return when {
            cond.startsWith("eq.") -> value == cond.removePrefix("eq.")
            cond.startsWith("in.(") -> value in cond.removePrefix("in.(").removeSuffix(")").split(',')
            cond.startsWith("gte.") -> value != null && compareCells(value, cond.removePrefix("gte.")) >= 0
            else -> fail(400, "message", "Unsupported filter $col=$cond")
        }
    }

    // Numbers compare as numbers, other cells as text; nulls sort last.
    private fun compareCells(a: String?, b: String?): Int = when {
        a == null || b == null -> (a == null).compareTo(b == null)
        a.toDoubleOrNull() != null && b.toDoubleOrNull() != null -> a.toDouble().compareTo(b.toDouble())
        else -> a.compareTo(b)
    }

    /** Applies a PostgREST select list such as `*,match_joins(user_id,join_status)`. */
    private fun project(row: JsonObject, select: String): JsonObject {
        val items = Regex("""[^,(]+(\([^)]*\))?""").findAll(select).map { it.value.trim() }
        return buildJsonObject {
            items.forEach { item ->
                when {
                    item == "*" -> row.forEach { (k, v) -> put(k, v) }
                    '(' in item -> {
                        val name = item.substringBefore('(')
                        val cols = item.substringAfter('(').removeSuffix(")")
                        when (val e = embed(name, row)) {
                            is JsonArray -> put(name, JsonArray(e.map { project(it.jsonObject, cols) }))
                            is JsonObject -> put(name, project(e, cols))
                            else -> put(name, e)
                        }
                    }
                    else -> put(item, row[item] ?: JsonNull)
                }
            }
        }
    }

    /**
     * Only these two embeds are known. PostgREST resolves an embed for any table linked by a
     * foreign key.
     */
    private fun embed(name: String, row: JsonObject): JsonElement = when (name) {
        "match_joins" -> JsonArray(rows("match_joins").filter { it.s("match_id") == row.s("id") })
        "match_proposals" -> rows("match_proposals").firstOrNull { it.s("id") == row.s("proposal_id") } ?: JsonNull
        else -> throw Fail(400, buildJsonObject { put("code", "PGRST200"); put("message", "Could not find a relationship for '$name' in the schema cache") })
    }

    // --- helpers -----------------------------------------------------------------------------------

    private fun rows(table: String) = tables.getOrPut(table) { mutableListOf() }

    private fun insert(table: String, row: Map<String, JsonElement>): JsonObject {
        val full = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to JsonPrimitive(Instant.now().toString())) + row)
        rows(table) += full
        return full
    }

    /** Changes the row `id` when its `ownerKey` is the signed-in user; otherwise answers `notFound`. */
    private fun updateOwn(table: String, id: String?, ownerKey: String, uid: String, patch: Map<String, JsonElement>, notFound: String) {
        val i = rows(table).indexOfFirst { it.s("id") == id && it.s(ownerKey) == uid }
        if (i < 0) fail(400, "error", notFound)
        rows(table)[i] = JsonObject(rows(table)[i] + patch)
    }

    private fun member(id: String?): String =
        id?.takeIf { profile(it)?.let(::approved) == true } ?: fail(400, "error", "Member not found.")

    private fun profile(id: String?) = rows("profiles").firstOrNull { it.s("id") == id }
    private fun activePools() = rows("pools").filter { it.s("is_active") == "true" }.sortedBy { it.s("sort_order")?.toIntOrNull() }
    private fun approved(p: JsonObject) = p.s("verified") == "true" || p.s("status") in setOf("verified", "approved", "active")
    private fun isClub(p: JsonObject) = p.s("user_type")?.contains("club") == true
    private fun ok() = buildJsonObject { put("ok", true) }
    private fun fail(status: Int, key: String, message: String): Nothing = throw Fail(status, buildJsonObject { put(key, message) })
    private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun params(raw: String?): List<Pair<String, String>> = raw.orEmpty().split('&').filter { '=' in it }.map {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
}

fun main(args: Array<String>) {
    val stub = BackendStub().start(args.firstOrNull()?.toInt() ?: 54321)
    println("Backend stand-in listening at ${stub.url} (start the app with -Dpelverex.backend.url=${stub.url})")
}

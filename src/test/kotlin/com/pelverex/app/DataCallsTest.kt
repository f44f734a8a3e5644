/*
 * Calls the repository and raw API of a signed-in member directly against the test backend,
 * covering reads, writes, fallbacks and function calls. It also checks that backend failures
 * surface as readable exception messages.
 */
package com.pelverex.app

import com.pelverex.app.data.model.Pool
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataCallsTest : BackendTest() {
    @Test
    fun dataCallsThatNoScreenUsesYet() {
        val vm = signedIn()
        val repo = vm.repo
        val api = vm.api
        runBlocking {
            assertEquals(listOf("pool-1", "pool-2"), repo.pools().map { it.id })
            // After pools_member_view is marked missing, the same ids come back, so pools() still
            // answers from another source.
            stub.missing += "pools_member_view"
            assertEquals(listOf("pool-1", "pool-2"), repo.pools().map { it.id })
            // Same date: the newest post first; past and closed games are left out.
            assertEquals(listOf("m-3", "m-1"), repo.matches("pool-1").map { it.id })
            // Blank pool ids give an empty list.
            assertEquals(emptyList<String>(), repo.matchesForPools(listOf(" ", "")).map { it.id })
            assertEquals(listOf("e-1"), repo.events().map { it.id })
            assertEquals("mp-1", repo.proposals().single().proposal_id)
            // A raw select returns three pool rows, while repo.pools() gives two.
            assertEquals(3, api.select<List<Pool>>("pools", "?select=id").size)
            api.delete("match_joins", "?match_id=eq.m-2")
            assertTrue(rows("match_joins").isEmpty())
            assertTrue("u-member" in api.function("mobile-login-code", buildJsonObject { put("action", "profile") }))
            // A magic-link request for the owner shows up as exactly one sign-in code mail for
            // that address.
            api.sendMagicLink(OWNER, "club")
        }
        assertEquals(1, mails.count { it.startsWith("Sign-in code for $OWNER") })
    }

    @Test
    fun backendErrorsReadAsMessages() {
        val vm = signedIn()
        // Returns the thrown message, or null when the block succeeds.
        val failure = { block: suspend () -> Unit -> runCatching { runBlocking { block() } }.exceptionOrNull()?.message }
        assertEquals(
            "This app action is temporarily unavailable. Please update the app or try again shortly.",
            failure { vm.api.select<List<Pool>>("no_such_table") },
        )
        // This token has not expired on the device but is unknown to the backend, so the call
        // fails with the sign-in-again message.
        prefs().edit().putString("access_token", token(System.currentTimeMillis() / 1000 + 3600)).commit()
        assertEquals("Welcome back – please sign in to keep playing.", failure { vm.api.select<List<Pool>>("pools") })
    }
}

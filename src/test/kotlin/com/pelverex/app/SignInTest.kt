package com.pelverex.app

import android.os.Looper
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : BackendTest() {
    @Test
    fun codeSignsInAndTheSessionRestoresWithAnalytics() {
        val first = signedIn()
        assertEquals("u-member", first.ui.value.profile?.id)
        // This second view model is never signed in itself, so it can only pass by restoring the
        // session that the first one left in preferences.
        val again = vm()
        assertTrue(again.ui.value.signedIn)
        assertEquals(listOf("pool-1", "pool-2"), again.ui.value.pools.map { it.id })
        assertEquals("pool-1", again.ui.value.selectedPool)
        assertEquals(listOf("m-2", "m-1", "m-3"), again.ui.value.matches.map { it.id })
        assertEquals("Sam Partner", again.ui.value.messages.single().sender?.full_name)
        // There is one analytics session per signed-in view model. The stored id must point at the
        // newest row, not the first.
        await("two analytics sessions") {
            rows("analytics_sessions").size == 2 && prefs().getString("analytics_session_id", null) == rows("analytics_sessions").last().s("id")
        }
        val seen = rows("analytics_sessions").last().s("last_seen_at")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        await("a heartbeat") { rows("analytics_sessions").last().s("last_seen_at") != seen }
    }

    @Test
    fun boardKeepsAppDataGamesThatTheDirectReadLeavesOut() {
        // A past open game comes with the app data only; the direct read adds nothing new and drops nothing.
        stub.tables["matches"]!!.replaceAll { if (it.s("id") == "m-old") JsonObject(it + ("status" to JsonPrimitive("open"))) else it }
        assertEquals(listOf("m-old", "m-2", "m-1", "m-3"), signedIn().ui.value.matches.map { it.id })
    }

    @Test
    fun failedAppDataFallsBackToTheSeparateLoads() {
        stub.missing += "app_data"
        val vm = signedIn()
        await("events") { vm.ui.value.events.isNotEmpty() }
        assertEquals(listOf("e-1"), vm.ui.value.events.map { it.id })
        assertEquals("mp-1", vm.ui.value.proposals.single().proposal_id)
    }

    @Test
    fun codeRequestRules() {
        val vm = vm()
        assertEquals("Please enter a valid email address first.", vm.run(vm.requestOtp("not-an-email")).message)
        assertTrue(vm.run(vm.requestOtp("nobody@example.com")).message!!.startsWith("That email is not linked"))
        assertTrue(vm.run(vm.requestOtp(MEMBER, "club")).message!!.startsWith("That email is not linked"))
        assertTrue(vm.run(vm.requestOtp("pending@example.com")).message!!.startsWith("Hang tight"))
        assertFalse(vm.ui.value.otpSent)
        val sent = vm.run(vm.sendMagic(" Member@Example.com "))
        assertTrue(sent.otpSent)
        assertEquals(MEMBER, sent.authEmail)
        assertEquals("We have sent a four-digit sign-in code to $MEMBER. Enter it below to open your member page.", sent.message)
        // A repeat request for the same address is turned away without a second mail, as the count
        // below confirms.
        assertTrue(vm.run(vm.requestOtp(MEMBER)).message!!.startsWith("We have already sent a sign-in code."))
        assertEquals(1, mails.count { it.startsWith("Sign-in code") })
    }

    @Test
    fun codeChecks() {
        val vm = vm()
        assertEquals("Please request a fresh sign-in code first.", vm.run(vm.verifyOtp("1234")).message)
        vm.run(vm.requestOtp(MEMBER))
        assertEquals("Please enter the four-digit code from your email.", vm.run(vm.verifyOtp("12")).message)
        val code = code(MEMBER)
        // Picking whichever of 1111 or 2222 differs from the real code guarantees a wrong code.
        val wrong = if (code == "1111") "2222" else "1111"
        assertEquals(
            "That code is invalid or has expired. Please check the four digits or request a fresh code.",
            vm.run(vm.verifyOtp(wrong)).message,
        )
        assertFalse(vm.ui.value.signedIn)
        assertTrue(vm.run(vm.verifyOtp("${code.take(2)} ${code.drop(2)}")).signedIn)
    }

    @Test
    fun linkSignsInWithTokenHashOrAccessToken() {
        val vm = vm()
        vm.run(vm.requestOtp(MEMBER))
        // The link's hash is a magiclink one: asking for "email" first falls through to magiclink.
        val link = link(MEMBER).replace("type=magiclink", "type=email")
        assertTrue(vm.run(vm.handleDeepLink(link)).signedIn)
        val access = prefs().getString("access_token", null)
        val refresh = prefs().getString("refresh_token", null)
        prefs().edit().clear().commit()

        val other = vm()
        assertTrue(other.run(other.handleDeepLink(link)).message!!.startsWith("That code is invalid or has expired"))
        assertTrue(other.run(other.handleDeepLink("pelverex://login?target=member")).message!!.startsWith("This sign-in link could not be opened"))
        assertTrue(other.run(other.handleDeepLink("pelverex://login#access_token=$access&refresh_token=$refresh")).signedIn)
    }

    @Test
    fun startOverAndSignOut() {
        val vm = vm()
        vm.run(vm.requestOtp(MEMBER))
        vm.resetOtpFlow()
        assertFalse(vm.ui.value.otpSent)
        assertEquals("", vm.ui.value.authEmail)
        // Another address within the minute is sent its own code.
        assertTrue(vm.run(vm.requestOtp(OWNER, "club")).message!!.startsWith("We have sent a four-digit sign-in code to $OWNER."))

        // The view model above never signed in, so the session ended below is the only analytics
        // row.
        val member = signedIn()
        await("the analytics session") { prefs().getString("analytics_session_id", null) != null }
        assertFalse(member.run(member.signOut()).signedIn)
        assertEquals("logout", rows("analytics_sessions").single().s("ended_by"))
        assertNull(prefs().getString("access_token", null))
        assertFalse(vm().ui.value.signedIn)
    }

    @Test
    fun profileRules() {
        val vm = signedIn()
        // me(): stored id first, then stored email, then the profile action for the token's user.
        prefs().edit().putString("user_id", "u-partner").commit()
        // me() order is stored id first, then stored email, then the profile action. These three
        // reads walk it: a known id, an unknown id with a known email, and neither.
        assertEquals("u-partner", runBlocking { vm.repo.me() }?.id)
        prefs().edit().putString("user_id", "nobody").putString("email", "sam@example.com").commit()
        assertEquals("u-partner", runBlocking { vm.repo.me() }?.id)
        prefs().edit().putString("email", "nobody@example.com").commit()
        assertEquals("u-member", runBlocking { vm.repo.me() }?.id)

        // An unapproved profile is signed out with the review message.
        stub.tables["profiles"]!!.replaceAll {
            if (it.s("id") == "u-member") JsonObject(it + mapOf("verified" to JsonPrimitive(false), "status" to JsonPrimitive("pending"))) else it
        }
        val pending = vm()
        assertFalse(pending.ui.value.signedIn)
        assertTrue(pending.ui.value.message!!.startsWith("Hang tight"))
        assertNull(prefs().getString("access_token", null))

        // A token the backend does not know keeps the stored email but loads no profile.
        prefs().edit().putString("access_token", token(Instant.now().epochSecond + 3600)).putString("email", MEMBER).commit()
        val unknown = vm()
        assertFalse(unknown.ui.value.signedIn)
        assertEquals(MEMBER, unknown.ui.value.authEmail)
        assertTrue(unknown.ui.value.message!!.startsWith("Signed in, but the app could not load your member profile."))
    }

    @Test
    fun tokenRefreshAndExpiry() {
        // Tokens issued for only 120 seconds count as close enough to expiry that
        // activeAccessToken trades them for new ones.
        stub.tokenSeconds = 120
        val vm = signedIn()
        await("the analytics start") { prefs().getString("analytics_session_id", null) != null }
        val first = prefs().getString("access_token", null)
        val refreshed = runBlocking { vm.api.activeAccessToken() }
        assertTrue(refreshed != null && refreshed != first)
        assertEquals(refreshed, prefs().getString("access_token", null))

        // Refresh refused: a token with time left is kept, an expired one drops the session.
        val soon = token(Instant.now().epochSecond + 120)
        prefs().edit().putString("access_token", soon).putString("refresh_token", "bogus").commit()
        assertEquals(soon, runBlocking { vm.api.activeAccessToken() })
        // An unreachable backend refuses the refresh the same way.
        stub.stop()
        assertEquals(soon, runBlocking { vm.api.activeAccessToken() })
        // An exp of one second after the epoch is long past, so a refused refresh must now end the
        // session.
        prefs().edit().putString("access_token", token(1)).commit()
        assertNull(runBlocking { vm.api.activeAccessToken() })
        assertNull(prefs().getString("refresh_token", null))

        // No device-side expiry yet: one is written; once it passes, the session is dropped.
        prefs().edit().putString("access_token", "not-a-jwt").remove("expires_at").commit()
        assertEquals("not-a-jwt", runBlocking { vm.api.activeAccessToken() })
        assertTrue(prefs().getLong("expires_at", 0L) > System.currentTimeMillis())
        // An expires_at of 1 ms is already past, so this call must drop the session.
        prefs().edit().putLong("expires_at", 1L).commit()
        assertNull(runBlocking { vm.api.activeAccessToken() })
    }
}

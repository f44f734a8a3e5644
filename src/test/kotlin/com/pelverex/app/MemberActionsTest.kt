/*
 * Exercises each member action of a signed-in AppViewModel against the test backend. After each
 * call it checks the stored table rows, the refreshed ui state, and the message shown for input
 * that fails validation. Some cases mark a backend function or view missing, to show that the app
 * then falls back to writing or reading the table directly. run waits for the action's job and for
 * the refresh it starts before the state is read.
 */
package com.pelverex.app

import com.pelverex.app.data.model.AvailabilityRequest
import com.pelverex.app.data.model.Match
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MemberActionsTest : BackendTest() {
    /**
     * single fails when the pair has no join row or more than one.
     */
    private fun joinOf(match: String, user: String) = rows("match_joins").single { it.s("match_id") == match && it.s("user_id") == user }

    @Test
    fun pickAPool() {
        val vm = signedIn()
        // selectPool's job and the refresh it starts finish before selectedPool is read.
        assertEquals("pool-2", vm.run(vm.selectPool("pool-2")).selectedPool)
        // Without app data the matches are read again from the table.
        stub.missing += "app_data"
        // Removing m-1 from the table proves the board was read again, since only m-2 and m-3 can
        // then appear.
        stub.tables["matches"]!!.removeAll { it.s("id") == "m-1" }
        vm.selectPool("pool-1")
        // There is no run here, so the test waits for the reloaded matches instead.
        await("the reloaded board") { vm.ui.value.matches.map { it.id } == listOf("m-2", "m-3") }
        assertEquals("pool-1", vm.ui.value.selectedPool)
    }

    @Test
    fun postEditAndDeleteAGame() {
        val vm = signedIn()
        // Five players are asked for here.
        vm.run(vm.postMatch("pool-1", Match(title = "Sunday doubles", play_date = "2030-09-01", play_time = "10:00", players_needed = 5)))
        val row = rows("matches").single { it.s("title") == "Sunday doubles" }
        // The stored count is held at 3, and format, approval_required and post_type take their
        // defaults because the Match leaves them unset.
        assertEquals(listOf("3", "mixed", "true", "offer"), listOf("players_needed", "format", "approval_required", "post_type").map { row.s(it) })
        // No price was given, so the row has no price_per_person.
        assertNull(row["price_per_person"])
        val id = row.s("id")!!
        assertTrue(vm.ui.value.matches.any { it.id == id })

        // Zero players is stored as 1, so the posted count stays within 1 to 3.
        vm.run(vm.updateMatch(id, "pool-1", Match(title = "Sunday mixers", play_date = "2030-09-01", play_time = "11:00", players_needed = 0, price_per_person = 90.0)))
        val edited = rows("matches").single { it.s("id") == id }
        assertEquals(listOf("Sunday mixers", "1", "90.0"), listOf("title", "players_needed", "price_per_person").map { edited.s(it) })

        // Deleting removes the row, and the refresh drops the game from the ui state.
        vm.run(vm.deleteMatch(id))
        assertTrue(rows("matches").none { it.s("id") == id })
        assertTrue(vm.ui.value.matches.none { it.id == id })

        // An empty pool id is refused before anything is posted.
        assertEquals("Pick the pool for this game.", vm.run(vm.postMatch("", Match(play_date = "2030-09-01", play_time = "10:00"))).message)
        // A seek post without a date and window is refused.
        assertEquals("Add a date and availability window before posting.", vm.run(vm.postMatch("pool-1", Match(post_type = "seek"))).message)
        // An empty game id is refused before the date check runs.
        assertEquals("Could not identify this game.", vm.run(vm.updateMatch("", "pool-1", Match())).message)
        assertEquals("Add a date and time before saving.", vm.run(vm.updateMatch("m-2", "pool-2", Match(play_date = "2030-09-01"))).message)
        // A blank id is refused just like an empty one.
        assertEquals("Could not identify this game.", vm.run(vm.deleteMatch(" ")).message)
        // A failed delete of m-1 surfaces the backend's message.
        assertEquals("Game not found.", vm.run(vm.deleteMatch("m-1")).message)
    }

    @Test
    fun askToJoinAndDecide() {
        val vm = signedIn()
        // The note is stored trimmed, and an approval-required game leaves the join pending.
        vm.run(vm.requestJoinMatch("m-1", approvalRequired = true, note = " see you "))
        assertEquals(listOf("pending", "see you"), listOf("join_status", "message").map { joinOf("m-1", "u-member").s(it) })
        assertTrue(vm.ui.value.matches.single { it.id == "m-1" }.match_joins.any { it.user_id == "u-member" })
        // An unknown game id reports Game not found.
        assertEquals("Game not found.", vm.run(vm.requestJoinMatch("m-x", true)).message)
        // A backend without the action gets the join row inserted directly.
        stub.missing += "request_match_join"
        // With request_match_join marked missing and no approval required, the join row is
        // inserted directly as approved.
        vm.run(vm.requestJoinMatch("m-3", approvalRequired = false))
        assertEquals("approved", joinOf("m-3", "u-member").s("join_status"))

        // decided_by records the signed-in member.
        vm.run(vm.decideMatchJoin("m-2", "u-partner", "approved"))
        assertEquals(listOf("approved", "u-member"), listOf("join_status", "decided_by").map { joinOf("m-2", "u-partner").s(it) })
        stub.missing += "decide_match_join"
        // "maybe" is sent as a rejection, here through the direct table path because
        // decide_match_join is marked missing.
        vm.run(vm.decideMatchJoin("m-2", "u-partner", "maybe"))
        assertEquals("rejected", joinOf("m-2", "u-partner").s("join_status"))

        // An empty game id gets its own message before any request is made.
        assertEquals("Could not identify this game just now.", vm.run(vm.requestJoinMatch("", true)).message)
        // An empty user id stops the decision before the repository is called.
        assertEquals("Could not identify that request just now.", vm.run(vm.decideMatchJoin("m-2", "", "approved")).message)
    }

    @Test
    fun introMessageInviteAndInbox() {
        val vm = signedIn()
        vm.run(vm.requestIntro("u-partner", "Met at club night"))
        // The message body is stored trimmed.
        vm.run(vm.sendMessage("u-partner", "  Friday at 7?  "))
        // A date with an empty note is enough for an invite.
        vm.run(vm.invite("u-partner", "2030-05-05", ""))
        val intro = rows("intro_requests").single()
        assertEquals(listOf("u-member", "u-partner"), listOf("requester_id", "requested_id").map { intro.s(it) })
        assertEquals("Friday at 7?", rows("member_messages").last().s("body"))
        assertEquals("2030-05-05", rows("member_game_invites").single().s("play_date"))
        val ui = vm.ui.value
        // The refreshed state holds two messages after this one is sent.
        assertEquals(2, ui.messages.size)
        // The intro request carries the requested member's profile, including the full name.
        assertEquals("Sam Partner", ui.introRequests.single().requested?.full_name)

        // One call removes the messages, the intro and the invites, each from its own table.
        vm.run(vm.deleteInboxItems(ui.messages.mapNotNull { it.id }, listOf(intro.s("id")!!), ui.gameInvites.mapNotNull { it.id }))
        assertTrue(rows("member_messages").isEmpty() && rows("intro_requests").isEmpty() && rows("member_game_invites").isEmpty())

        // An unknown member id gives Member not found.
        assertEquals("Member not found.", vm.run(vm.requestIntro("nobody")).message)
        // A whitespace-only message is refused.
        assertEquals("Write a message first.", vm.run(vm.sendMessage("u-partner", "   ")).message)
        // An invite needs a date or a note; a blank date and an empty note are refused.
        assertEquals("Add either a proposed date or a note.", vm.run(vm.invite("u-partner", " ", "")).message)
        // Three empty id lists never reach the repository.
        assertEquals("Select one or more inbox items first.", vm.run(vm.deleteInboxItems(emptyList(), emptyList(), emptyList())).message)
    }

    @Test
    fun editProfilePhotoAndPreferences() {
        // Without a session, the photo upload is refused with a sign-in message.
        assertEquals("Please sign in again before uploading a photo.", vm().let { it.run(it.uploadMyProfilePhoto(byteArrayOf(1))) }.message)
        val vm = signedIn()
        // The name is stored trimmed, and false is stored as the boolean false.
        vm.run(vm.updateMyProfile(" Maya M ", "Harbour", "Finance", "Analyst", "https://linkedin.example/maya", "", "Lefty", "advanced", "open", false))
        val me = rows("profiles").single { it.s("id") == "u-member" }
        assertEquals(listOf("Maya M", "open", "false"), listOf("full_name", "intro_policy", "summary_opt_in").map { me.s(it) })

        vm.run(vm.uploadMyProfilePhoto(byteArrayOf(1, 2, 3)))
        // The photo bytes land at profile-photos/<user id>/profile.webp.
        assertArrayEquals(byteArrayOf(1, 2, 3), stub.photos["profile-photos/u-member/profile.webp"])
        val photo = rows("profiles").single { it.s("id") == "u-member" }.s("photo_url")!!
        // startsWith lets the stored URL carry anything after the public object path.
        assertTrue(photo.startsWith("${stub.url}/storage/v1/object/public/profile-photos/u-member/profile.webp"))

        vm.run(vm.saveMatchingPreferences(true, listOf("mornings"), listOf("Marina"), listOf("mixed"), "intermediate", "advanced"))
        // The preferences are stored as one JSON object with keys in this order.
        assertEquals("""{"auto_match":true,"windows":["mornings"],"areas":["Marina"],"formats":["mixed"],"level_floor":"intermediate","level_ceiling":"advanced"}""",
            rows("profiles").single { it.s("id") == "u-member" }["preferences"].toString())
        // The refreshed profile carries the saved preferences.
        assertTrue("Marina" in vm.ui.value.profile?.preferences.toString())
    }

    @Test
    fun askForAMatch() {
        val vm = signedIn()
        // Nine players is stored as 3.
        vm.run(vm.submitAvailability("pool-1", "2030-05-01", "2030-05-07", 9, "weekday evenings"))
        assertEquals("3", rows("availability_requests").single().s("needed_players"))
        val request = vm.ui.value.availabilityRequests.single()
        // Zero players is stored as 1, and the pool and notes are replaced.
        vm.run(vm.updateAvailabilityRequest(request, "pool-2", "2030-05-02", "2030-05-08", 0, "any time"))
        assertEquals(listOf("pool-2", "1", "any time"), listOf("pool_id", "needed_players", "notes").map { rows("availability_requests").single().s(it) })
        vm.run(vm.deleteAvailabilityRequest(request))
        assertTrue(rows("availability_requests").isEmpty())

        // An empty pool is refused before the request is sent.
        assertEquals("Choose a pool and date range first.", vm.run(vm.submitAvailability("", "2030-05-01", "2030-05-07", 1, "")).message)
        // Dates that are not dates are refused.
        assertEquals("Choose a pool and valid date range first.", vm.run(vm.updateAvailabilityRequest(AvailabilityRequest(), "pool-1", "a", "b", 1, "")).message)
        // A request with no id never reaches the repository.
        assertEquals("Could not identify this request.", vm.run(vm.deleteAvailabilityRequest(AvailabilityRequest())).message)
    }

    @Test
    fun registerForAnEvent() {
        val vm = signedIn()
        // The registration row records the signed-in member.
        assertEquals("Registration received.", vm.run(vm.registerEvent("e-1")).message)
        assertEquals("u-member", rows("event_registrations").single().s("user_id"))
        // Without the RPC the registration is inserted directly.
        stub.missing += "register_event_interest"
        vm.run(vm.registerEvent("e-2"))
        // The direct insert stores the status "interested".
        assertEquals(listOf("e-2", "interested", "u-member"), listOf("event_id", "status", "user_id").map { rows("event_registrations").last().s(it) })
    }

    @Test
    fun askForAMembershipUpgrade() {
        val vm = signedIn()
        // Asking for the "pool" tier reports that the member is already on it.
        assertEquals("You are already on that membership tier.", vm.run(vm.requestMembershipUpgrade("pool", "")).message)
        // A whitespace-only note is stored as null, and the request shows in the refreshed ui
        // state.
        val ui = vm.run(vm.requestMembershipUpgrade("premium", "  "))
        assertTrue(ui.message!!.startsWith("Upgrade request received."))
        assertEquals("premium", ui.upgradeRequests.single().requested_tier)
        assertNull(rows("upgrade_requests").single().s("note"))
        stub.missing += "request_membership_upgrade"
        // Without the backend function, the upgrade fails with the unavailable-action message.
        assertTrue(vm.run(vm.requestMembershipUpgrade("premium", "")).message!!.startsWith("This app action is temporarily unavailable."))
    }
}

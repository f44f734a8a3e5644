package com.pelverex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : BackendTest() {
    @Test
    fun codeSignsInAndTheSessionRestores() {
        val first = signedIn()
        assertEquals("u-member", first.ui.value.profile?.id)
        assertEquals(listOf("pool-1", "pool-2"), first.ui.value.pools.map { it.id })
        val again = vm()
        assertTrue(again.ui.value.signedIn)
        assertEquals(listOf("m-2", "m-1", "m-3"), again.ui.value.matches.map { it.id })
    }
}

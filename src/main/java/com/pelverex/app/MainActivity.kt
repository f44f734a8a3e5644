/*
 * Builds the app's only screen in Compose from AppViewModel's ui state, and hands a sign-in link
 * from the launching intent to the view model on first creation. Each new state value recomposes
 * the column, which shows the sign-in card, the club owner's shell or the member board. The member
 * board groups the loaded matches under each loaded pool, and a Sign out button appears under any
 * signed-in screen.
 */
package com.pelverex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.pelverex.app.ui.AppViewModel
import com.pelverex.app.ui.BoardMatchGroup
import com.pelverex.app.ui.BoardMatchesDateComparator
import com.pelverex.app.ui.BoardMatchesThenByDescending
import com.pelverex.app.ui.ClubShell
import com.pelverex.app.ui.LoginCard
import com.pelverex.app.ui.MessageCard
import com.pelverex.app.ui.UiState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider returns the same AppViewModel while the activity is recreated, so the
        // factory builds the view model only when this activity has none yet.
        val vm = ViewModelProvider(this, AppViewModel.Factory(applicationContext))[AppViewModel::class.java]
        // A sign-in link opens the app once; a recreated activity does not use it again.
        if (savedInstanceState == null && intent?.action == Intent.ACTION_VIEW) intent.data?.let { vm.handleDeepLink(it.toString()) }
        setContent {
            MaterialTheme {
                // collectAsState turns the view model's state flow into Compose state, so each new
                // ui value recomposes everything below.
                val ui by vm.ui.collectAsState()
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The signed-in check comes first, so a signed-out club user sees the
                        // sign-in card and not the club shell.
                        when {
                            !ui.signedIn -> LoginCard(vm, ui)
                            ui.isClubUser -> ClubShell(vm, ui)
                            else -> Board(ui)
                        }
                        // The button sits outside the when, so it shows under both the club shell
                        // and the board.
                        if (ui.signedIn) OutlinedButton(onClick = { vm.signOut() }) { Text("Sign out") }
                    }
                }
            }
        }
    }
}

// The member's board: each pool's games, earliest date first, newest post first within a date.
@Composable
private fun Board(ui: UiState) {
    // The current message is drawn above the pool groups.
    ui.message?.let { MessageCard(it) }
    // Groups follow ui.pools, so a pool with no matches still shows its title, and a match whose
    // pool_id names no loaded pool is not drawn; a pool with no name shows its id.
    ui.pools.map { pool ->
        BoardMatchGroup(
            pool.id,
            pool.name ?: pool.id,
            ui.matches.filter { it.pool_id == pool.id }.sortedWith(BoardMatchesThenByDescending(BoardMatchesDateComparator())),
        )
    }.forEach { group ->
        Text(group.poolName, style = MaterialTheme.typography.titleMedium)
        // listOfNotNull drops missing parts, so a match with no time shows only its date and
        // label, joined by two spaces; the label falls back to club_name when the title is null.
        group.matches.forEach { m -> Text(listOfNotNull(m.play_date, m.play_time, m.title ?: m.club_name).joinToString("  ")) }
    }
}

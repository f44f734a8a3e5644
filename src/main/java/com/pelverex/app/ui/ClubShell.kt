package com.pelverex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelverex.app.data.model.Club

// Keeps digits and the first decimal point of typed text.
internal fun String.decimalInput(): String {
    val kept = filter { it.isDigit() || it == '.' }
    val point = kept.indexOf('.')
    return if (point < 0) kept else kept.substring(0, point + 1) + kept.substring(point + 1).replace(".", "")
}

// A field state seeded from the loaded club, seeded again when another club listing loads.
@Composable
private fun clubField(club: Club?, value: (Club) -> Any?): MutableState<String> =
    remember(club) { mutableStateOf(club?.let(value)?.toString().orEmpty()) }

// The club owner's screen: the listing editor and the current message.
@Composable
fun ClubShell(vm: AppViewModel, ui: UiState) {
    val club = ui.club
    Card(modifier = Modifier.fillMaxWidth()) {
        Content(
            vm, ui,
            clubField(club) { it.name }, clubField(club) { it.area }, clubField(club) { it.address },
            clubField(club) { it.description }, clubField(club) { it.court_count }, clubField(club) { it.court_type },
            clubField(club) { it.amenities }, clubField(club) { it.peak_rate }, clubField(club) { it.off_peak_rate },
            clubField(club) { it.member_rate }, clubField(club) { it.booking_link }, clubField(club) { it.whatsapp },
            clubField(club) { it.current_offer }, clubField(club) { it.held_slots_notes }, clubField(club) { it.photo_url },
        )
        ui.message?.let { MessageCard(it, modifier = Modifier.padding(16.dp)) }
    }
}

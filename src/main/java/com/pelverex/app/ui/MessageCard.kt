/*
 * Draws one message string in a full-width card with 14 dp inner padding.
 */
package com.pelverex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The card that shows the app's current message to the user.
@Composable
fun MessageCard(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before fillMaxWidth, so any padding the caller passes stays
    // outside the card.
    Card(modifier = modifier.fillMaxWidth()) {
        Text(text, modifier = Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/*
 * Shows either the passwordless sign-in content or the membership application inside one card,
 * switching on a remembered flag. The card owns the typed email and code states and passes them
 * down. It also passes lambdas that forward OTP requests, verification and resets to AppViewModel,
 * so the content composable never sees the view model. The apply form receives the same flag so
 * its back button can switch the card back.
 */
package com.pelverex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelverex.app.ui.theme.padelGreen
import com.pelverex.app.ui.theme.padelInk

// The sign-in card; it owns the typed email and code, and swaps to the apply form on request.
@Composable
fun LoginCard(vm: AppViewModel, ui: UiState) {
    // Seeded again whenever the app sets the address, such as the stored email it prefills.
    val emailState = remember(ui.authEmail) { mutableStateOf(ui.authEmail) }
    // Plain remember is kept across recompositions but not across activity recreation, so a typed
    // code is lost then.
    val codeState = remember { mutableStateOf("") }
    // It starts false, so the sign-in content is always shown first.
    val showApplyState = remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        if (showApplyState.value) {
            // The form gets the flag itself and sets it back to false from its back button.
            ApplyForm(vm, ui, showApplyState)
        } else {
            // The lambdas take their inputs from the content, so only that composable decides when
            // a code is requested or verified.
            LoginCardContent(
                ui,
                emailState,
                { email, target -> vm.requestOtp(email, target) },
                codeState,
                { code -> vm.verifyOtp(code) },
                showApplyState,
                { vm.resetOtpFlow() },
            )
        }
    }
}

// The membership application, in the order submitApplication takes its fields.
@Composable
private fun ApplyForm(vm: AppViewModel, ui: UiState, showApplyState: MutableState<Boolean>) {
    // remember is called inside map and keyed by call position, so this list must keep the same
    // length and order on every recomposition, or the states would move to other labels.
    val fields = listOf("Full name", "Email", "Firm", "Industry", "Role", "LinkedIn URL", "Level", "Bio")
        .map { label -> label to remember { mutableStateOf("") } }
    Column(modifier = Modifier.padding(18.dp)) {
        Text("Apply for membership", style = MaterialTheme.typography.headlineMedium)
        fields.forEach { (label, state) ->
            OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
        }
        Button(
            onClick = {
                val v = fields.map { it.second.value }
                vm.submitApplication(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7])
            },
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = padelGreen, contentColor = padelInk)
        ) { Text("Send application") }
        // Hiding the form removes it from composition, which drops its remembered fields, so
        // reopening it starts with every field empty.
        TextButton(onClick = { showApplyState.value = false }, modifier = Modifier.fillMaxWidth()) { Text("Back to sign-in") }
        // The form shows the same current message as the rest of the app, such as a validation
        // result after sending.
        ui.message?.let { MessageCard(it, modifier = Modifier.padding(top = 14.dp)) }
    }
}

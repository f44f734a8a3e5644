/*
 * Renders a sign-in card that shows either an email-entry step or a code-entry step, depending
 * only on ui.otpSent, which this function never changes itself. The text fields write straight
 * into caller-owned MutableState holders, and the buttons pass those values, or values held in ui,
 * to onSendCode or onVerifyCode. The apply link only sets showApplyState, and going back to email
 * entry is left to onReset. Send and verify buttons are disabled while ui.authSending or
 * ui.authVerifying is true, so a request in progress cannot be started again from them.
 */
package com.pelverex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelverex.app.ui.theme.padelGreen
import com.pelverex.app.ui.theme.padelInk

// Content of the sign-in card: email entry first, then the one-time code once it was sent.
@Composable
internal fun ColumnScope.LoginCardContent(
    ui: UiState,
    emailState: MutableState<String>,
    onSendCode: (String, String) -> Unit,
    codeState: MutableState<String>,
    onVerifyCode: (String) -> Unit,
    showApplyState: MutableState<Boolean>,
    onReset: () -> Unit
) {
    Column(modifier = Modifier.padding(18.dp)) {
        // The headline and the subtitle below both switch on ui.otpSent, so the wording always
        // matches the step being shown.
        Text(
            if (ui.otpSent) "Enter your one-time code" else "Sign in without a password",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineMedium
        )
        Spacer(Modifier.height(8.dp))
        // In the code step the address comes from ui.authEmail, not from emailState, so it shows
        // the address as held in ui.
        Text(
            if (ui.otpSent) "We sent a four-digit code to ${ui.authEmail}. It is single-use and expires automatically." else "Enter your email and we will send a four-digit sign-in code. No password needed.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(18.dp))
        if (!ui.otpSent) {
            // The email is stored exactly as typed, with no trimming or format check before it
            // reaches onSendCode.
            OutlinedTextField(
                value = emailState.value,
                onValueChange = { emailState.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                label = { Text("Email address") },
                placeholder = { Text("you@example.com") }
            )
            Spacer(Modifier.height(14.dp))
            // The second argument is the sign-in intent.
            Button(
                onClick = { onSendCode(emailState.value, "member") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.authSending,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = padelGreen, contentColor = padelInk)
            ) { Text("Email me a sign-in code") }
            // This button uses the same send path and the same email as the button above and
            // differs only in the second argument; both are disabled together while ui.authSending
            // is true.
            OutlinedButton(
                onClick = { onSendCode(emailState.value, "club") },
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                enabled = !ui.authSending,
                shape = RoundedCornerShape(18.dp)
            ) { Text("Club or court owner? Register to host a tournament") }
            // This only sets showApplyState to true and sends no request; anything it opens
            // depends on the caller reading that state.
            TextButton(onClick = { showApplyState.value = true }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Text("Club or court owner? Apply to host a tournament")
            }
        } else {
            OutlinedTextField(
                value = codeState.value,
                onValueChange = { value -> codeState.value = value.filter { it.isDigit() }.take(4) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                label = { Text("Four-digit code") },
                placeholder = { Text("1234") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            Spacer(Modifier.height(14.dp))
            // The code is passed on as it stands, even if it has fewer than four digits; the
            // button checks only ui.authVerifying.
            Button(
                onClick = { onVerifyCode(codeState.value) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.authVerifying,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = padelGreen, contentColor = padelInk)
            ) { Text(if (ui.authVerifying) "Signing you in." else "Continue to match hub") }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The resend button reuses ui.authEmail and passes ui.deepLinkTarget as the second
                // argument, instead of emailState or a fixed string, so it repeats the request
                // with values held in ui.
                TextButton(
                    onClick = { onSendCode(ui.authEmail, ui.deepLinkTarget) },
                    enabled = !ui.authSending
                ) { Text("Send another code") }
                // No flag guards onReset, so this button stays enabled even while a code is being
                // sent or verified.
                TextButton(onClick = onReset) { Text("Use a different email address") }
            }
        }
        // This message card appears in both steps whenever ui.message is non-null, and nothing is
        // drawn when it is null.
        ui.message?.let { MessageCard(it, modifier = Modifier.padding(top = 14.dp)) }
    }
}

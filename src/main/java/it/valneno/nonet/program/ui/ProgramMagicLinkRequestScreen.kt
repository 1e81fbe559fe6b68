/*
 * Lets the user ask for an access link by email, and shows a confirmation once it has been sent.
 * The screen reads `magicLinkState` from the view model and keeps only the typed email locally.
 * The Sending, Sent and Error states choose between a form, a busy button, a confirmation panel
 * and an error line. The screen changes state only through `sendMagicLink` and
 * `resetMagicLinkState`, and relies on the view model to move the flow between states.
 */
package it.valneno.nonet.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.program.ui.ProgramViewModel.MagicLinkState
import kotlinx.coroutines.delay

/**
 * Recovery screen: the user enters the purchase email and requests a magic link.
 * Once the link is sent, a confirmation panel replaces the form.
 */
@Composable
fun ProgramMagicLinkRequestScreen(
    viewModel: ProgramViewModel,
    onBack: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the screen.
    val state by viewModel.magicLinkState.collectAsStateWithLifecycle()
    // Plain `remember` keeps the text only while this composable stays in composition, so it is
    // not saved across configuration changes.
    var email by remember { mutableStateOf("") }

    val emailIsValid = remember(email) {
        val trimmed = email.trim()
        trimmed.contains("@") && trimmed.contains(".") && trimmed.length >= 6
    }

    // All three flags are derived from the same state value, so at most one of them is true at a
    // time.
    val sent = state is MagicLinkState.Sent
    val sending = state is MagicLinkState.Sending
    // Holds the message only in the Error state and is null otherwise.
    val errorMessage: String? = (state as? MagicLinkState.Error)?.message

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("Recupera il tuo accesso", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "Hai cambiato telefono o disinstallato l'app? Inserisci l'email che hai usato " +
                "per l'acquisto e ti mandiamo un link per rientrare. Il link è valido 15 minuti.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )

        // Once the state is Sent, the field and button are removed entirely. The typed email stays
        // in `email`, but the user can no longer edit it here.
        if (!sent) {
            // Email field
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    if (errorMessage != null) viewModel.resetMagicLinkState()
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                placeholder = { Text("L'email usata per il pagamento") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )

            // Send button
            Button(
                onClick = { viewModel.sendMagicLink(email) },
                enabled = emailIsValid && !sending,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Black,
                    contentColor = Color.White,
                ),
            ) {
                // During Sending, the button is disabled and shows a spinner, so a second tap
                // cannot call `sendMagicLink` again while the first request is pending.
                if (sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        strokeWidth = 2.5.dp,
                        color = Color.White,
                    )
                } else {
                    Text("Invia link di accesso", fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // Sent confirmation
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x1A34A853))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The panel background uses the same green as this text, at a low alpha.
                Text("✓ Email in arrivo", color = Color(0xFF34A853), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The wording does not say whether the email is registered, so it reads the same
                // either way.
                Text(
                    text = "Se l'email è registrata, riceverai un link entro pochi minuti. " +
                        "Apri il link sul telefono dove vuoi accedere — l'app NONET si aprirà e ti farà rientrare automaticamente.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                Text(
                    text = "Il link scade in 15 minuti.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }

        // Sits outside the form branch, so the error shows below whichever panel is visible. Any
        // edit to the field while an error is shown calls `resetMagicLinkState`, which clears the
        // message on the first keystroke.
        if (errorMessage != null) {
            Text(errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }

        Spacer(Modifier.height(8.dp))
        HorizontalDivider()
        // The back action is always available and calls `onBack` without resetting the link state.
        TextButton(
            onClick = onBack,
            contentPadding = PaddingValues(0.dp),
        ) { Text("← Torna indietro") }
    }

    // Waits 4 s after the link is sent; the user stays on this screen.
    LaunchedEffect(sent) {
        // The effect restarts whenever `sent` changes. If the state leaves Sent during the delay,
        // the running wait is cancelled.
        if (sent) {
            delay(4_000)
        }
    }
}

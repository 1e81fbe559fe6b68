package it.valneno.nonet.program.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.program.ui.ProgramViewModel.ActivationState

/**
 * Form di attivazione: il codice a 6 cifre ricevuto dopo l'acquisto. Chi non ha il codice può
 * farsi mandare un magic link all'email.
 */
@Composable
fun ProgramActivationScreen(
    model: ProgramViewModel,
    onActivated: () -> Unit,
    onNavigateToMagicLinkRequest: () -> Unit = {},
) {
    val state by model.activationState.collectAsStateWithLifecycle()
    var code by remember { mutableStateOf("") }
    val inFlight = state is ActivationState.InFlight
    val errorMessage = (state as? ActivationState.Error)?.message

    LaunchedEffect(state) {
        if (state is ActivationState.Success) onActivated()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("Programma Senza Speranza", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "Inserisci il codice di 6 cifre che hai ricevuto via email dopo l'acquisto.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        OutlinedTextField(
            value = code,
            onValueChange = {
                code = it.take(12)
                if (errorMessage != null) model.dismissActivationError()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Codice di attivazione") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Button(
            onClick = { model.activate(code) },
            enabled = !inFlight,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White),
        ) {
            if (inFlight) {
                CircularProgressIndicator(modifier = Modifier.height(20.dp), strokeWidth = 2.5.dp, color = Color.White)
            } else {
                Text("Attiva", fontWeight = FontWeight.SemiBold)
            }
        }
        if (errorMessage != null) {
            Text(errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        TextButton(onClick = onNavigateToMagicLinkRequest, contentPadding = PaddingValues(0.dp)) {
            Text("Non hai il codice? Ricevi un link di accesso →")
        }
    }
}

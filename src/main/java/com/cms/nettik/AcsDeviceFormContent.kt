/*
 * Renders a scrollable form that edits a Wi-Fi network's SSID, security mode, password and WLAN
 * index through MutableState holders passed in by the caller. Every field reads its value from one
 * of these holders and writes each edit straight back, so the caller's holders always hold the
 * current input. The security mode chosen decides whether the password field is composed at all.
 * WLAN index choices come from the detected integer indices, shown as strings, and the chosen one
 * is stored as a string.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AcsDeviceFormContent(
    newSsid: MutableState<String>,
    secMode: MutableState<String>,
    passwordField: MutableState<String>,
    wlanIndicesDetected: List<Int>,
    selectedWlan: MutableState<String>
) {
    // The scroll state is remembered, so the scroll position survives the recompositions that each
    // keystroke triggers.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .heightIn(max = 520.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "SSID",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
            // Typing updates newSsid, and the field reads newSsid.value back, so the caller's
            // state is the only copy of the text.
            OutlinedTextField(
                value = newSsid.value,
                onValueChange = { 
                    newSsid.value = it
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                textStyle = inputTextStyle(),
                label = { Text("SSID") },
                shape = RoundedCornerShape(10.dp),
                colors = outlinedColorsForField()
            )
        }
        
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "Security Mode",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
            // These exact strings are both shown and stored in secMode, and the check below
            // compares against the literal "None".
            val secModes = listOf("WPA2PSK", "WPAPSK", "WPA2PSKWPAPSK", "None")
            DropdownMenuBox("Security Mode", secModes, secMode.value) { secMode.value = it }
        }
        
        // With "None" the field is only left out of composition: passwordField keeps whatever text
        // it held before.
        if (secMode.value != "None") {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = "Password",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                    fontSize = 12.sp
                )
                OutlinedTextField(
                    value = passwordField.value,
                    onValueChange = { passwordField.value = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    textStyle = inputTextStyle(),
                    label = { Text("Password") },
                    shape = RoundedCornerShape(10.dp),
                    colors = outlinedColorsForField()
                )
            }
        }

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "WLAN Index",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
            // For example, detected indices [1, 5] become options "1" and "5". An empty list gives
            // a dropdown with no options.
            val wlanOptions = wlanIndicesDetected.map { it.toString() }
            DropdownMenuBox("WLAN Index", wlanOptions, selectedWlan.value) { selectedWlan.value = it }
        }
    }
}

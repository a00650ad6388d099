/*
 * Renders a scrollable form that edits four string states owned by the caller: SSID, security
 * mode, password and WLAN index. Each field reads its state's value and writes every edit straight
 * back, so the caller sees changes at once and Compose redraws from the new value. The password
 * field appears only while the security mode is anything other than "None". The column is limited
 * to 520.dp in height and puts 8.dp between the field groups.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns all four states and reads them back to submit; this composable never validates,
 * trims or clears them.
 */
@Composable
fun AcsDeviceScreenFields(
    newSsid: MutableState<String>,
    secMode: MutableState<String>,
    passwordField: MutableState<String>,
    wlanIndex: MutableState<String>
) {
    // rememberScrollState keeps the scroll position across recompositions, so typing does not jump
    // the form back to the top.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .heightIn(max = 520.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column {
            androidx.compose.material3.Text(
                "SSID",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f)
            )
            // Every keystroke is assigned unchanged, so leading or trailing spaces stay in the
            // SSID.
            androidx.compose.material3.OutlinedTextField(
                value = newSsid.value,
                onValueChange = { newSsid.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
                textStyle = inputTextStyle(),
                label = { Text("SSID") },
                shape = RoundedCornerShape(10.dp),
                colors = outlinedColorsForField()
            )
        }
        Column {
            androidx.compose.material3.Text(
                "Security Mode",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f)
            )
            // The chosen option string is stored as is, and the check below compares it against
            // the literal "None", so renaming that option changes when the password field shows.
            DropdownMenuBox(
                label = "Security Mode",
                options = listOf("WPA2PSK", "WPAPSK", "WPA2PSKWPAPSK", "None"),
                selected = secMode.value,
                onSelected = { secMode.value = it }
            )
        }
        // When "None" is chosen the field is removed, but passwordField keeps its old text because
        // nothing here clears it.
        if (secMode.value != "None") {
            Column {
                androidx.compose.material3.Text(
                    "Password",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f)
                )
                androidx.compose.material3.OutlinedTextField(
                    value = passwordField.value,
                    onValueChange = { passwordField.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    textStyle = inputTextStyle(),
                    label = { Text("Password") },
                    shape = RoundedCornerShape(10.dp),
                    colors = outlinedColorsForField()
                )
            }
        }
        Column {
            androidx.compose.material3.Text(
                "WLAN Index",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f)
            )
            // The filter drops non-digits, so typing "1a2" stores "12" and pasting "-3" stores
            // "3". An empty value is allowed, and there is no upper limit on the number.
            androidx.compose.material3.OutlinedTextField(
                value = wlanIndex.value,
                // Only digits are kept in the index field
                onValueChange = { wlanIndex.value = it.filter { ch -> ch.isDigit() } },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
                textStyle = inputTextStyle(),
                label = { Text("WLAN Index") },
                shape = RoundedCornerShape(10.dp),
                colors = outlinedColorsForField()
            )
        }
    }
}

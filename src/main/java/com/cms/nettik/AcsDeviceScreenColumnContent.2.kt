package com.cms.nettik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders the SSID edit form. Every field writes straight into caller-owned MutableState, so the
 * caller reads the final values when it submits.
 */
internal class AcsDeviceScreenColumnContent(
    private val wlanIndicesDetected: List<Int>,
    private val newSsid: MutableState<String>,
    private val secMode: MutableState<String>,
    private val passwordField: MutableState<String>,
    private val selectedWlanAdd: MutableState<String>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Height is capped at 520dp and anything taller scrolls within the column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(max = 520.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            TextField(value = newSsid.value, onValueChange = { newSsid.value = it }, label = { Text("Add/Update SSID") }, modifier = Modifier.fillMaxWidth())

            val securityOptions = listOf("WPA2PSK", "WPAPSK", "WPA2PSKWPAPSK", "None")
            DropdownMenuBox(label = "Security Mode", options = securityOptions, selected = secMode.value, onSelect = { secMode.value = it })

            // The password field is hidden when "None" is chosen, but passwordField keeps whatever
            // was typed earlier.
            if (secMode.value != "None") {
                TextField(value = passwordField.value, onValueChange = { passwordField.value = it }, label = { Text("Password (if secured)") }, modifier = Modifier.fillMaxWidth())
            }

            // Indices are offered as strings, so selectedWlanAdd holds text that callers must
            // parse back to an Int.
            val wlanOptions = wlanIndicesDetected.map { it.toString() }
            DropdownMenuBox(label = "WLAN Index", options = wlanOptions, selected = selectedWlanAdd.value, onSelect = { selectedWlanAdd.value = it })
        }
    }
}

/*
 * Builds two Compose pieces for a device screen: a row that shows one SSID with edit and refresh
 * buttons, and a scrollable form for entering an SSID, a security mode, a password and a WLAN
 * index. The row passes edit taps to onEditSsid with the shared editSsid state, and refresh taps
 * to launchSummon with the scope, view model, id and context. The form keeps no state of its own.
 * It reads and writes the MutableState holders given to its constructor, so the caller owns every
 * value and recomposition follows each write.
 */
package com.cms.nettik

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope


/**
 * Declared on ColumnScope, so it can only be called inside a Column; each call adds one row
 * showing ssid with edit and refresh buttons.
 */
@Composable
fun ColumnScope.SsidRow (
    ssid: String,
    topScope : CoroutineScope,
    viewModel : MikroTikViewModel,
    id: String,
    ctx: Context,
    editSsid : MutableState<Pair<String,String>?>
) {

    // The text column comes first with weight(1f), so it takes all leftover width and pushes both
    // buttons to the row's end.
    Row(
        modifier = Modifier
            .padding(8.dp)
        ,
        horizontalArrangement =  Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
        {
            Text(ssid)
        }
        // Only forwards ssid and the shared editSsid state; this row never writes editSsid itself.
        IconButton(
            onClick = {
                onEditSsid(ssid, editSsid)
            }
        ) {
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = "Edit",
                tint = Color.Blue,
                modifier = Modifier
                    .padding(4.dp)
            )
        }
        // Nothing here disables or debounces the button, so each tap calls launchSummon again.
        IconButton(
            onClick = {
                launchSummon(topScope, viewModel, id, ctx)
            }
        ) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Refresh",
                tint = Color.Blue,
                modifier = Modifier
                    .padding(4.dp)
            )
        }
    }
}


internal class AcsDeviceScreenColumnContent(
    private val wlanIndicesDetected: List<Int>,
    private val newSsid: MutableState<String>,
    private val secMode: MutableState<String>,
    private val passwordField: MutableState<String>,
    private val selectedWlanAdd: MutableState<String>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Height is capped at 520.dp, and the column scrolls when its fields need more room than
        // that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(max = 520.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            TextField(value = newSsid.value, onValueChange = { newSsid.value = it }, label = { Text("Add/Update SSID") }, modifier = Modifier.fillMaxWidth())

            // These strings are the exact values written to secMode. The literal "None" must match
            // the check below, or the password field would show for it.
            val securityOptions = listOf("WPA2PSK", "WPAPSK", "WPA2PSKWPAPSK", "None")
            DropdownMenuBox(label = "Security Mode", options = securityOptions, selected = secMode.value, onSelect = { secMode.value = it })

            // Hiding the field does not clear passwordField.value, so a typed password stays in
            // the caller's state after switching to "None".
            if (secMode.value != "None") {
                TextField(value = passwordField.value, onValueChange = { passwordField.value = it }, label = { Text("Password (if secured)") }, modifier = Modifier.fillMaxWidth())
            }

            // Indices become strings, and selectedWlanAdd holds the chosen string. For example,
            // [1, 5] gives the options "1" and "5". An empty list gives the dropdown no options.
            val wlanOptions = wlanIndicesDetected.map { it.toString() }
            DropdownMenuBox(label = "WLAN Index", options = wlanOptions, selected = selectedWlanAdd.value, onSelect = { selectedWlanAdd.value = it })
        }
    }
}

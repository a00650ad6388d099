/*
 * Renders the Add button of an add-SSID dialog. A click hides the dialog, then, in a coroutine on
 * the given scope, sends the entered SSID, password and security mode for the chosen WLAN index
 * through the view model. It shows the outcome in a toast and refetches the device's raw ACS data.
 * Dialog fields live in MutableState holders shared with the caller and are read at click time.
 */
package com.cms.nettik

import android.widget.Toast
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

internal class AddSsidButton(
    private val topScope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: MikroTikViewModel,
    private val id: String,
    private val ctx: android.content.Context,
    private val showAddSsid: androidx.compose.runtime.MutableState<Boolean>,
    private val wlanIndex: androidx.compose.runtime.MutableState<String>,
    private val newSsid: androidx.compose.runtime.MutableState<String>,
    private val passwordField: androidx.compose.runtime.MutableState<String>,
    private val secMode: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                showAddSsid.value = false
                val wl = wlanIndex.value.toIntOrNull() ?: 1
                topScope.launch {
                    try {
                        // A blank password is passed as null, not as an empty string.
                        val (ok, resp) = viewModel.updateWifiConfig(
                            id,
                            newSsid.value,
                            if (passwordField.value.isBlank()) null else passwordField.value,
                            wl,
                            secMode.value
                        )
                        if (ok) Toast.makeText(ctx, "SSID add submitted", Toast.LENGTH_SHORT).show() else Toast.makeText(ctx, "Add failed: $resp", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // Showing the toast is also guarded, so a failure there cannot escape the
                        // coroutine.
                        try { Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
                        // After an exception the refresh below is skipped, but a false result
                        // still refreshes.
                        return@launch
                    }

                    // Refresh the ACS device data to pick up the change
                    try {
                        // Refresh errors are ignored, so the submit toast stands either way.
                        viewModel.fetchAcsDeviceRaw(id)
                    } catch (_: Exception) {}
                }
            },
            shape = RoundedCornerShape(12.dp),
            content = { Text("Add") }
        )
    }
}

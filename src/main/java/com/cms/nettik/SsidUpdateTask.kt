/*
 * Applies a Wi-Fi SSID change to one device and reports each outcome as a toast. It parses the raw
 * device data as JSON, requires an SSID parameter to be found in it, submits the new settings
 * through the view model, and then reloads the device data.
 */
package com.cms.nettik

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class SsidUpdateTask(
    private val raw: String,
    private val viewModel: MikroTikViewModel,
    private val ctx: Context,
    private val id: String,
    private val orig: String,
    private val selectedWlan: MutableState<String>,
    private val newSsid: MutableState<String>,
    private val passwordField: MutableState<String>,
    private val secMode: MutableState<String>
) {
    suspend fun run() {

        try {
            // Tries a JSON array first, then an object; null if neither parses.
            val parsed = try { JSONArray(raw) } catch (_: Exception) { try { JSONObject(raw) } catch (_: Exception) { null } }
            val flat = viewModel.flattenJsonValues(parsed)
            // locate the SSID parameter path in the flattened device data
            val paramPath = flat.keys.firstOrNull { flat[it] == orig && it.contains("SSID", ignoreCase = true) } ?: flat.keys.firstOrNull { it.contains("VirtualParameters.SSID") }
            // Only a key containing "SSID" whose value equals orig, or else any key containing
            // "VirtualParameters.SSID", lets the update proceed.
            if (paramPath == null) {
                Toast.makeText(ctx, "Unable to determine SSID parameter path", Toast.LENGTH_SHORT).show()
                return
            }
            // An empty or non-numeric selection falls back to WLAN 1, e.g. "abc" gives 1.
            val wlanIdx = selectedWlan.value.toIntOrNull() ?: 1
            // A blank password is sent as null.
            val pwd = if (passwordField.value.isBlank()) null else passwordField.value
            // submit update
            val (ok, resp) = viewModel.updateWifiConfig(id, newSsid.value, pwd, wlanIdx, secMode.value)
            // The data reload after this toast runs whether or not the update succeeded.
            if (ok) Toast.makeText(ctx, "SSID update submitted", Toast.LENGTH_SHORT).show() else Toast.makeText(ctx, "Update failed: $resp", Toast.LENGTH_SHORT).show()
            // refresh device data
            try { viewModel.fetchAcsDeviceRaw(id) } catch (e: Exception) {}
        } catch (e: Exception) {
            Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

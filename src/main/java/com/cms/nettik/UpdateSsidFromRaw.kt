/*
 * Updates an existing SSID using the device's raw ACS JSON. The text is tried as an array, then as
 * an object, and flattened by the view model. The result is searched for an SSID parameter path,
 * and the new values are submitted only when one is found. A refetch follows unless a path was
 * missing or an exception was thrown.
 */
package com.cms.nettik

import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun updateSsidFromRaw(
    raw: String,
    viewModel: MikroTikViewModel,
    ctx: android.content.Context,
    id: String,
    orig: String,
    selectedWlan: androidx.compose.runtime.MutableState<String>,
    newSsid: androidx.compose.runtime.MutableState<String>,
    passwordField: androidx.compose.runtime.MutableState<String>,
    secMode: androidx.compose.runtime.MutableState<String>
) {
    try {
        // If neither parse succeeds, null is handed to the flattening step.
        val arr: Any? = try { JSONArray(raw) } catch (_: Exception) { try { JSONObject(raw) } catch (_: Exception) { null } }
        val flat = viewModel.flattenJsonValues(arr)
        // Locate the parameter path holding the current SSID
        val key = flat.keys.firstOrNull { flat[it] == orig && it.contains("SSID", true) } ?: flat.keys.firstOrNull { it.contains("VirtualParameters.SSID") }
        // With no path found, nothing is submitted or refetched.
        if (key == null) { Toast.makeText(ctx, "Unable to determine SSID parameter path", Toast.LENGTH_SHORT).show(); return }
    val wlIdx = selectedWlan.value.toIntOrNull() ?: 1
    val (ok, resp) = viewModel.updateWifiConfig(id, newSsid.value, if (passwordField.value.isBlank()) null else passwordField.value, wlIdx, secMode.value)
    if (ok) Toast.makeText(ctx, "SSID update submitted", Toast.LENGTH_SHORT).show() else Toast.makeText(ctx, "Update failed: $resp", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) { try { Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}; return }
    // This also runs after a false result.
    try { viewModel.fetchAcsDeviceRaw(id) } catch (_: Exception) {}
}
